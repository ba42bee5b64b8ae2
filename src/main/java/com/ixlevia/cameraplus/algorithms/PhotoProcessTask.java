/*
 * Turns one captured photo into the final saved image: it takes a decoded bitmap or JPEG bytes,
 * crops it to a requested size, rotates it, mirrors front-camera shots, runs the chosen filter,
 * stamps the user's sticker or text template, hands the result to a callback and can write it as a
 * JPEG with EXIF tags to the gallery. run() prepares the bitmap and then calls processBitmap,
 * which applies filter, template, callback and save in that order. The setters only store flags
 * that run() and processBitmap read later, so they must be called before start2() or runNow(). The
 * location array and the gallery output stream are static and shared by all instances, so
 * writeExif and the media store update use the location of the most recently constructed task.
 */
package com.ixlevia.cameraplus.algorithms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.cameraplus.data.FilterPackRepository;
import com.ixlevia.cameraplus.data.StickerCookieExt;
import com.ixlevia.cameraplus.data.TemplateCookie;
import com.ixlevia.cameraplus.data.TextCookieExt;
import com.ixlevia.cameraplus.utils.CustomFontManager;
import com.ixlevia.cameraplus.utils.CameraCompat;
import com.ixlevia.cameraplus.utils.GpsFormatter;
import com.ixlevia.cameraplus.utils.ImageFileUtils;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.components.CameraViewfinder;
import com.ixlevia.cameraplus.visual.components.CollageTemplate;
import com.ixlevia.cameraplus.visual.components.CollageTemplateSelector;
import com.ixlevia.cameraplus.visual.components.DateStylePickerDialog;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.algorithm.TextCookieRenderer;
import com.ixlevia.photostudio.data.CustomFont;
import com.ixlevia.photostudio.data.SvgBubble;
import com.ixlevia.photostudio.utils.BubbleStore;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.Logger;
import com.ixlevia.photostudio.utils.settings.SettingsStore;
import com.ixlevia.photostudio.visual.components.PathTextLayout;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

/**
 * Фоновый процесс обработки изображения
 *
 */
@SuppressLint("NewApi")
public class PhotoProcessTask implements Runnable {
    /**
     * Log tag for the size messages written in run().
     */
    private static final String TAG = "c";

    /**
     * Encoded image bytes, decoded in run() only when no bitmap was passed in.
     */
    private byte[] imageData;
    /**
     * Working image; run() replaces it with cropped, rotated, mirrored or copied versions before
     * processing.
     */
    private Bitmap bitmap;
    private Context context;

    private FilterCallback callback;
    /**
     * Set together with collageMode; when true, run() saves the result to the gallery and passes
     * the saved path to callback.setSource.
     */
    private boolean reportResult;
    /**
     * JPEG quality handed to Bitmap.compress when saving.
     */
    private int quality;
    private int filterId;
    /**
     * Capture rotation in degrees, used by the rotation step in run() and by the failure log; the
     * template and the save use the ROATATE_ANGLE preference instead.
     */
    private int orientation;
    /**
     * Filter adjustment values passed to FilterFactory; any non-zero entry counts as tuning in the
     * usage log.
     */
    private int[] tuneValues;

    private boolean filterEnabled;

    /**
     * Target size for the centred crop in run(); null skips cropping.
     */
    private Pair<Integer, Integer> requiredSize;

    private boolean applyTemplate;
    private boolean rotationEnabled;

    private boolean collageMode;

    /**
     * URI the shared descriptor was last opened for; saveToGallery compares against it and clears
     * it after each save.
     */
    private static Uri externalUri;
    private static ParcelFileDescriptor externalDescriptor;
    private static OutputStream externalOutputStream;
    /**
     * Latitude at index 0 and longitude at index 1; each constructor overwrites this shared value.
     */
    private static double[] location;

    /**
     * Passed unchanged to the callback's applyFilter.
     */
    private boolean keepSize;

    /**
     * Builds a task around an already decoded bitmap; width and height are accepted but not
     * stored.
     */
    public PhotoProcessTask(Context context, Bitmap bitmap, int width, int height, int filterId, int[] tuneValues, int quality,
                            FilterCallback callback, int orientation, double[] location) {
        this.bitmap = bitmap;
        this.context = context;
        this.filterId = filterId;
        this.quality = quality;
        this.callback = callback;
        this.orientation = orientation;
        this.tuneValues = tuneValues;
        PhotoProcessTask.location = location;
    }

    /**
     * Builds a task around encoded bytes, which run() decodes on whatever thread runs the task.
     */
    public PhotoProcessTask(byte[] imageData, int width, int height, Context context, int filterId, int[] tuneValues, int quality, FilterCallback
            callback, int orientation, double[] location) {
        this.imageData = imageData;
        this.context = context;
        this.filterId = filterId;
        this.quality = quality;
        this.callback = callback;
        this.orientation = orientation;
        this.tuneValues = tuneValues;
        PhotoProcessTask.location = location;
    }

    /**
     * Rotates without recycling the source, so the caller still owns the original bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, Matrix matrix) {
        return rotateBitmap(bitmap, degrees, matrix, false);
    }

    /**
     * Rotates about the bitmap centre; createBitmap sizes the result to the rotated bounds, so a
     * 4000x3000 image turned 90 degrees comes back 3000x4000. A passed-in matrix gets the rotation
     * appended and is changed. With zero degrees or a null bitmap, or on OutOfMemoryError, the
     * input is returned unrotated; the source is recycled only when asked and a different bitmap
     * was produced.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, Matrix matrix, boolean recycle) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = (matrix == null) ? new Matrix() : matrix;
            m.postRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

                if (recycle && bitmap != b2) {
                    bitmap.recycle();
                }

                return b2;
            } catch (OutOfMemoryError ex) {
                return bitmap;
            }
        }
        return bitmap;
    }

    /**
     * Places a width by height box at the bottom-right corner of the frame as seen after the
     * canvas has been rotated about its centre, keeping the given padding from both edges; for
     * sideways angles the visible frame's width and height swap. Example: a 1000x800 canvas at
     * angle 0 with a 100x50 box and padding 10 starts at (500,400) and is offset by (390,340),
     * giving left 890, top 740, right 990, bottom 790.
     */
    private static Rect layoutRect(Canvas canvas, int orientation, int width, int height, int paddingX, int paddingY) {
        Rect rect = new Rect(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 + width, canvas.getHeight() / 2 + height);
        rect.offset(
                (isSideways(orientation) ? canvas.getHeight() : canvas.getWidth()) / 2 - width - paddingX,
                (isSideways(orientation) ? canvas.getWidth() : canvas.getHeight()) / 2 - height - paddingY
        );

        return rect;
    }

    /**
     * Returns DCIM/Camera/<name>.jpg; the directories are created if needed but the file itself is
     * only created when a stream is opened on it.
     */
    private static File createOutputFile(String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        dir = new File(dir + "/Camera/");
        dir.mkdirs();
        fileName += ".jpg";
        return new File(dir, fileName);
    }

    /**
     * The output stream and descriptor are static. They are closed after every save, so each save
     * to a content URI in EXTERNAL_PATH opens it again and writes the image from the start.
     */
    private static String saveToGallery(Bitmap bitmap, Context context, int orientation, int quality) throws FileNotFoundException {
        String path = null;
        SettingsStore preferences = CameraApplication.getInstance().getPreferences();

        try {
            // An empty EXTERNAL_PATH preference means a new timestamped file under DCIM/Camera;
            // otherwise the preference holds a media URI that is written over.
            if (preferences.getCached("EXTERNAL_PATH").equals("")) {
                String fileName = String.valueOf("img_" + System.currentTimeMillis());

                File file = createOutputFile(fileName);
                path = file.getAbsolutePath();
                externalOutputStream = new FileOutputStream(file);
            } else {
                String uriString = preferences.getCached("EXTERNAL_PATH");

                // A stored value without the media scheme is turned into a content URI before
                // parsing.
                if (!uriString.contains("content://media")) {
                    uriString = "content://media" + uriString;
                }
                path = uriString;
                Uri uri = Uri.parse(uriString);

                try {
                    // externalUri is cleared after every save, so the descriptor is opened anew.
                    if (externalUri == null || !TextUtils.equals(uri.toString(), externalUri.toString())) {
                        externalUri = uri;
                        // Close previously opened streams
                        ImageFileUtils.closeQuietly(externalOutputStream);
                        ImageFileUtils.closeQuietly(externalDescriptor);

                        externalDescriptor = context.getContentResolver().openFileDescriptor(uri, "w");

                        if (externalDescriptor != null) {
                            externalOutputStream = new FileOutputStream(externalDescriptor.getFileDescriptor());
                            // The preference is rewritten with the parsed URI so later saves read
                            // the prefixed form.
                            preferences.putString("EXTERNAL_PATH", uri.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    externalUri = null;
                    // Any failure to open the URI is rethrown as the FileNotFoundException this
                    // method declares, keeping the original as its cause.
                    FileNotFoundException notOpened = new FileNotFoundException(String.valueOf(e.getMessage()));
                    notOpened.initCause(e);
                    throw notOpened;
                }
            }

            // The JPEG is written first; the EXIF tags below are then added to the finished file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, externalOutputStream);

            if (preferences.getCached("EXTERNAL_PATH").equals("")) {
                // The orientation is negated for EXIF, so a value of 90 becomes -90 and is stored
                // by writeExif as ROTATE_270.
                writeExif(path, -orientation);
                CameraApplication.updateMediaStore(path, System.currentTimeMillis(), -orientation, location);
            } else {
                // EXIF editing needs a file path, so the content URI is resolved to one first.
                writeExif(CameraApplication.getRealPathFromUri(context, Uri.parse(path)), -orientation);
                CameraApplication.touchMediaFile(Uri.parse(path));
            }
        } finally {
            // A stream left open would take the next image after this one in the same file.
            externalUri = null;
            ImageFileUtils.closeQuietly(externalOutputStream);
            ImageFileUtils.closeQuietly(externalDescriptor);
        }

        return path;
    }

    /**
     * Picks the template to stamp: a random one when RANDOM_UNIQUE_ID is true, otherwise the one
     * stored under TEMPLATE_UNIQUE_ID. An id that is not a valid UUID is removed from storage so
     * later calls stop failing on it. Nothing is drawn when no template is found; stickers and
     * text templates are drawn in place on the given bitmap, which must be mutable, and other
     * template types are ignored.
     */
    public static void applyTemplate(Context context, Bitmap bitmap, boolean collage, int orientation) {
        TemplateCookie cookie = null;

        if (ServiceLocator.getResourceLoader().isCachedTrue("RANDOM_UNIQUE_ID")) {
            cookie = TemplateCookieStore.getInstance().randomCookie();
        } else {
            try {
                if (ServiceLocator.getResourceLoader().contains("TEMPLATE_UNIQUE_ID")) {
                    UUID id = UUID.fromString(ServiceLocator.getResourceLoader().getCached("TEMPLATE_UNIQUE_ID"));
                    cookie = TemplateCookieStore.getInstance().getCookie(id);
                }
            } catch (IllegalArgumentException e) {
                ServiceLocator.getResourceLoader().remove("TEMPLATE_UNIQUE_ID");
            }
        }

        if (cookie == null) {
            return;
        }

        if (cookie.getType() == TemplateCookie.Type.STICKER) {
            StickerCookieExt ext = (StickerCookieExt) cookie;

            if (ext.isPng) {
                drawPngSticker(context, ext, bitmap, collage, orientation);
            } else {
                drawSvgSticker(context, ext, bitmap, collage, orientation);
            }
        } else {
            if (cookie.getType() == TemplateCookie.Type.TEXT) {
                drawText((TextCookieExt) cookie, bitmap, collage, orientation);
            }
        }
    }

    /**
     * Decodes the sticker from a resource when its id is positive, else from its file, and scales
     * it so its height is a sixth of the canvas height, or of the width in collage mode. Example:
     * a 3000 px tall canvas and a 200 px tall sticker give scale 500/200 = 2.5, so the sticker is
     * drawn 500 px tall with 100 px padding. Collage mode forces angle 0 so the sticker is not
     * rotated. Any exception is printed and the bitmap keeps whatever was already drawn.
     */
    private static void drawPngSticker(Context context, StickerCookieExt sticker, Bitmap bitmap, boolean collage, int orientation) {
        try {
            Bitmap canvasBitmap = sticker.getResId() > 0 ? BitmapFactory.decodeResource(context.getResources(), sticker.getResId()) :
                    BitmapFactory.decodeFile(sticker.getFilePath());
            Canvas canvas = new Canvas(bitmap);

            float width = canvasBitmap.getWidth();
            float height = canvasBitmap.getHeight();
            float scale = canvas.getHeight() / 6 / height;

            if (collage) {
                scale = (canvas.getWidth() / 6) / height;
            }

            int newWidth = (int) (width * scale);
            int newHeight = (int) (height * scale);

            float padding = 40 * scale;

            if (collage) {
                orientation = 0;
            }

            int paddingX = (int) padding;
            int paddingY = (int) padding;

            // The canvas is rotated before layoutRect so the box lands in the corner of the
            // rotated view.
            canvas.rotate(orientation, canvas.getWidth() / 2, canvas.getHeight() / 2);

            Rect rect = layoutRect(canvas, orientation, newWidth, newHeight, paddingX, paddingY);
            // Mirroring scales by -1 about the box centre, so a flipped sticker stays in the same
            // box.
            canvas.scale(sticker.isFlipHorizontal() ? -1 : 1, sticker.isFlipVertical() ? -1 : 1, rect.centerX(), rect.centerY());
            canvas.drawBitmap(canvasBitmap, null, rect, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the template text at one twentieth of the bitmap's shorter side, so a 3000x4000
     * photo uses 150 px text, falling back to the default font when the cookie's font is not
     * found. The setters below act on the TextCookieExt built from text, never on text itself.
     * Position, width and font size are stored as fractions of the bitmap size, which the
     * TextCookieRenderer is given together with the cookie. Any exception is printed and drawing
     * stops.
     */
    private static void drawText(TextCookieExt text, Bitmap bitmap, boolean collage, int orientation) {
        try {
            String s = text.getText();
            float growSize = 0;

            int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int fontSize = minSize / 20;

            Canvas canvas = new Canvas(bitmap);
            TextCookieExt cookie = new TextCookieExt(text);

            TextPaint paint = new TextPaint();
            paint.setColor(Color.BLUE);
            paint.setTextSize(fontSize);
            CustomFont font = ServiceLocator.getStartup().getFont(cookie.getFontId());

            if (font == null) {
                font = ServiceLocator.getStartup().getFont(CustomFontManager.defaultCount);
            }

            paint.setTypeface(font.getTypeface());
            String[] strings = s.split("\n");
            float width = 0;

            // The layout width is taken from the widest line, measured with the chosen typeface.
            for (String str : strings) {
                float len = paint.measureText(str);

                if (len > width) {
                    width = len;
                }
            }

            // Padding is five device-independent pixels in pixel units.
            int padding = CameraApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.one_dp) * 5;

            TextPathDetails textPathDetails = new TextPathDetails(cookie.getTextPathCookie());
            PathTextLayout layoutPath = new PathTextLayout(s, paint, padding * 2 + (int) width, TextCookieRenderer.flipAlignment(Layout.Alignment.ALIGN_NORMAL,
                    cookie.isFlipHorizontal()), cookie.getLineSpacingMultiplier(), 0, false, textPathDetails, false);

            // The box starts as the widest line by the laid-out text height and is then grown to
            // fit the background: an SVG bubble, a shape, or plain padding.
            RectF rect = new RectF(0, 0, width, layoutPath.getHeight());

            if (cookie.getDrawType() == DrawFigureBgHelper.DrawType.SVG) {
                SvgBubble bubble = BubbleStore.getInstance().getBubble(cookie.getBubbleId());

                if (bubble != null) {
                    com.larvalabs.svgandroid.SvgRenderer svgRenderer = com.larvalabs.svgandroid.d.a(ServiceLocator.getContext().getResources(), bubble.getHeight());
                    rect = DrawFigureBgHelper.mapSvgRect(rect, svgRenderer);
                    // Shrinks the font by four paddings relative to the layout height; for example
                    // padding 15 and layout height 300 reduce it by 0.2, which the int cast
                    // truncates.
                    fontSize = (int) (fontSize - 4 * padding / (float) layoutPath.getHeight());
                    cookie.setBackgroundPadding(0);
                    // The offsets are the negated box origin as fractions of the bitmap, so a box
                    // starting at -30 on a 3000 px wide bitmap gives cx 0.01.
                    cookie.setCx(-rect.left / bitmap.getWidth());
                    cookie.setCy(-rect.top / bitmap.getHeight());
                    rect.inset(-padding, 0);
                }
            } else if (cookie.getShapeType() != DrawFigureBgHelper.ShapeType.NONE) {
                rect.inset(-padding, -padding);
                rect = DrawFigureBgHelper.getShapeBounds(cookie.getShapeType(), rect, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), growSize,
                        rect.centerX(), rect.centerY(), cookie.isVertical());
                cookie.setCx(-rect.left / bitmap.getWidth());
                cookie.setCy(-rect.top / bitmap.getHeight());
                rect.inset(-padding, 0);
            } else {
                // Without a background the box grows by two paddings on each side horizontally and
                // one vertically.
                rect.inset(-(2 * padding), -padding);
                cookie.setCx(-rect.left / bitmap.getWidth());
                cookie.setCy(-rect.top / bitmap.getHeight());
            }

            cookie.setWidth((float) layoutPath.getWidth() / bitmap.getWidth());
            cookie.setFontSize((float) fontSize / bitmap.getHeight());

            if (collage) {
                orientation = 0;
            }

            canvas.rotate(orientation, canvas.getWidth() / 2, canvas.getHeight() / 2);

            layoutRect(canvas, orientation, (int) rect.width(), (int) rect.height(), 0, 0);

            // Moves the origin so the box's bottom-right corner meets the rotated frame's
            // bottom-right corner; a 1000x800 canvas at angle 0 with a 300x100 box gives dx 700
            // and dy 700.
            float dx = canvas.getWidth() / 2 + (isSideways(orientation) ? canvas.getHeight() : canvas.getWidth()) / 2 - rect.width();
            float dy = canvas.getHeight() / 2 + (isSideways(orientation) ? canvas.getWidth() : canvas.getHeight()) / 2 - rect.height();
            canvas.translate(dx, dy);

            TextCookieRenderer renderer = new TextCookieRenderer(null, null, bitmap.getWidth(), bitmap.getHeight(), cookie);
            renderer.drawTextCookie(canvas);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the current date and time, the orientation and, when the GEOTAGGING preference is on,
     * the GPS position into an existing JPEG. Every exception is swallowed, so a file that cannot
     * be edited is left without these tags and the save still succeeds.
     */
    private static void writeExif(String file, int orientation) {
        try {
            ExifInterface exif = new ExifInterface(file);
            String dateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(new Date(System.currentTimeMillis()));

            // If the formatted text has any multi-byte character in the default charset, it is
            // formatted again in the US locale.
            if (dateTime.length() != dateTime.getBytes().length) {
                dateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, Locale.US).format(new Date(System.currentTimeMillis()));
            }
            exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);

            // Brings the angle into 0..359 for inputs from -360 to 719; for example -90 becomes
            // 270.
            if (orientation < 0) {
                orientation += 360;
            }

            if (orientation >= 360) {
                orientation -= 360;
            }

            // Only 0, 90, 180 and 270 set the tag; any other angle leaves the existing orientation
            // tag unchanged.
            if (orientation == 90) {
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            } else {
                if (Math.abs(orientation) == 180) {
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                } else {
                    if ((orientation == -90) || (orientation == 270)) {
                        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                    } else {
                        if (orientation == 0) {
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                        }
                    }
                }
            }

            if (CameraApplication.getInstance().getPreferences().isCachedTrue("GEOTAGGING")) {
                if ((location != null) && (location.length > 0)) {
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, GpsFormatter.toExifCoordinate(location[0]));
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, GpsFormatter.getLatitudeRef(location[0]));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, GpsFormatter.toExifCoordinate(location[1]));
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, GpsFormatter.getLongitudeRef(location[1]));
                }
            }

            exif.saveAttributes();
        } catch (Exception ex) {
        }
    }

    /**
     * Treats any angle that is not a multiple of 180 as sideways: 90 and 270 are, 180 is not, and
     * 45 also counts as sideways.
     */
    private static boolean isSideways(float orientation) {
        return orientation / 90.0F % 2.0F != 0.0F;
    }

    /**
     * Loads the SVG from a resource when the sticker has one, else from its file, passes the
     * sticker's glow and border settings to the renderer and draws the resulting Picture in the
     * bottom-right corner. Scaling, collage handling and mirroring match the PNG sticker. Any
     * exception is printed and the bitmap keeps what was already drawn.
     */
    private static void drawSvgSticker(Context context, StickerCookieExt sticker, Bitmap bitmap, boolean collage, int orientation) {
        try {
            com.larvalabs.svgandroid.SvgRenderer svgRenderer;

            if (sticker.getResId() != 0) {
                svgRenderer = com.larvalabs.svgandroid.d.a(context.getResources(), sticker.getResId());
            } else {
                svgRenderer = com.larvalabs.svgandroid.d.a(new FileInputStream(sticker.getFilePath()));
            }
            svgRenderer.renderCookies(sticker);
            svgRenderer.renderWithShadow(sticker.getGlowAlpha());
            svgRenderer.renderWithBorder(sticker.getGlowColor());
            svgRenderer.renderScaled(sticker.getGlowSize());
            svgRenderer.renderFixed(sticker.getBorderColor(), sticker.getBorderSize());
            Picture svgBitmap = svgRenderer.renderCurrent();
            Canvas canvas = new Canvas(bitmap);

            float width = svgBitmap.getWidth();
            float height = svgBitmap.getHeight();

            float scale = canvas.getHeight() / 6 / height;

            if (collage) {
                scale = (canvas.getWidth() / 6) / height;
            }

            int newWidth = (int) (width * scale);
            int newHeight = (int) (height * scale);
            int clipY = (int) svgRenderer.getClipBounds().bottom;

            float padding = 40 * scale;
            // Vertical padding is reduced by the scaled height below the clip bottom so the
            // visible art, not the picture box, sits the padding above the edge. Example: scale
            // 2.5, height 500, clip bottom 180 gives 500 - 450 = 50, so padding 100 becomes 50.
            int paddingY = (int) (padding - (newHeight - clipY * scale));

            if (collage) {
                orientation = 0;
            }

            int paddingX = (int) padding;

            canvas.rotate(orientation, canvas.getWidth() / 2, canvas.getHeight() / 2);

            Rect rect = layoutRect(canvas, orientation, newWidth, newHeight, paddingX, paddingY);
            canvas.scale(sticker.isFlipHorizontal() ? -1 : 1, sticker.isFlipVertical() ? -1 : 1, rect.centerX(), rect.centerY());
            canvas.drawPicture(svgBitmap, rect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any adjustment value is non-zero; an empty array counts as untouched.
     */
    private boolean isTuneUsed() {
        for (int i = 0; i < tuneValues.length; i++) {
            if (tuneValues[i] != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Applies the filter when enableFilter was called, then an optional label, the template, the
     * callback and the save, in that order. Returns the saved path only when saveToGallery is
     * true, and null otherwise. The filter's process() call sits in finally, so it runs even when
     * saving throws. When a callback is set, context must be a CameraActivity because of the cast.
     */
    public String processBitmap(Bitmap bitmap, boolean landscape, boolean saveToGallery, int orientation) throws FileNotFoundException {
        RenderScriptFilter filter = null;

        try {
            if (filterEnabled) {
                System.currentTimeMillis();
                filter = FilterFactory.createBitmapFilter(filterId, tuneValues, bitmap, context);

                if (filter == null) {
                    throw new IllegalArgumentException("Filter is null");
                }

                filter.apply2();
            }

            // The label is the filter id drawn twice, black offset 5 px up-left and then white,
            // which gives the text a shadow.
            if (landscape) {
                Canvas canvas = new Canvas(bitmap);
                Paint textPaint = new Paint();
                textPaint.setTextSize(100);
                textPaint.setColor(Color.BLACK);
                canvas.drawText(String.valueOf(filterId), 95, 95, textPaint);
                textPaint.setColor(Color.WHITE);
                canvas.drawText(String.valueOf(filterId), 100, 100, textPaint);
            }

            if (applyTemplate) {
                applyTemplate(context, bitmap, false, orientation);
            }

            if (callback != null) {
                CollageTemplate collageTemplate = ((CameraActivity) context).getCollageManager().getCurrentTemplate();
                // The last argument tells the callback whether the current collage template has a
                // single frame.
                callback.applyFilter(bitmap, keepSize, collageMode, collageTemplate.getFrameCount() == 1);
            }

            if (saveToGallery) {
                System.currentTimeMillis();
                String path = saveToGallery(bitmap, context, orientation, quality);
                return path;
            }
        } finally {
            if (filter != null) {
                try {
                    filter.process();
                } catch (Exception ex) {
                }
            }
        }

        return null;
    }

    /**
     * Without this call processBitmap skips filtering entirely.
     */
    public void enableFilter() {
        this.filterEnabled = true;
    }

    public void setRequiredSize(Pair<Integer, Integer> requiredSize) {
        this.requiredSize = requiredSize;
    }

    public void setApplyTemplate(boolean value) {
        this.applyTemplate = value;
    }

    public void enableRotation() {
        this.rotationEnabled = true;
    }

    /**
     * Collage mode also turns on reportResult, so collage results are saved and their path is
     * reported to the callback.
     */
    public void setCollageMode(boolean collageMode) {
        this.collageMode = collageMode;
        this.reportResult = collageMode;
    }

    /**
     * Runs the task on a new thread; runNow() runs it on the calling thread instead.
     */
    public void start2() {
        new Thread(this).start();
    }

    /**
     * When true, the angle for the template and the saved EXIF comes from the ROATATE_ANGLE
     * preference; when false it is 0.
     */
    private boolean useRotateAngle = true;

    public void setUseRotateAngle(boolean useRotateAngle) {
        this.useRotateAngle = useRotateAngle;
    }

    public void runNow() {
        run();
    }

    public void setKeepSize(boolean keepSize) {
        this.keepSize = keepSize;
    }

    @Override
    public void run() {
        SettingsStore preferences = CameraApplication.getInstance().getPreferences();

        try {
            // The front camera is the one stored as "1" in ACTIVE_CAMERA.
            boolean isFrontCamera = CameraApplication.getInstance().getPreferences().getCached("ACTIVE_CAMERA").equals("1");

            if (bitmap == null) {
                ByteArrayInputStream is = new ByteArrayInputStream(imageData);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // making bitmap mutable
                opts.inMutable = true;

                // Filter id 50 decodes with a sample size of 2, which halves both width and
                // height.
                if (filterId == 50) {
                    opts.inSampleSize = 2;
                }

                bitmap = BitmapFactory.decodeStream(is, null, opts);
            }

            // A failed decode lands here, and the catch block below logs it.
            if (bitmap == null) {
                throw new IllegalArgumentException("Bitmap is null");
            }

            Log.d(TAG, "taken photo size : " + bitmap.getWidth() + " " + bitmap.getHeight());

            // A request larger than the photo is replaced by a size computed from the current
            // collage template. A centred window is then cut, with first measured against the
            // height and second against the width, each clamped to the bitmap. Example: a
            // 4000x3000 bitmap and requiredSize (2400, 3200) give a 3200x2400 copy starting at x
            // 400, y 300. No copy is made when the window covers the whole bitmap.
            if (requiredSize != null) {
                if ((requiredSize.first > bitmap.getWidth()) ||
                        (requiredSize.second > bitmap.getHeight())) {
                    requiredSize = CameraViewfinder.calculatePictureSize(((CameraActivity) context).getCollageManager().getCurrentTemplate(), bitmap.getHeight(),
                            bitmap.getWidth(), true);
                }

                Rect fullSize = new Rect(0, 0, bitmap.getHeight(), bitmap.getWidth());
                int top = Math.max(0, (bitmap.getHeight() - requiredSize.first) / 2);
                int left = Math.max(0, (bitmap.getWidth() - requiredSize.second) / 2);
                int bottom = Math.min(bitmap.getHeight(), (bitmap.getHeight() + requiredSize.first) / 2);
                int right = Math.min(bitmap.getWidth(), (bitmap.getWidth() + requiredSize.second) / 2);
                Rect croppedSize = new Rect(top, left, bottom, right);
                if (!croppedSize.equals(fullSize)) {
                    Bitmap b = Bitmap.createBitmap(bitmap, croppedSize.top, croppedSize.left, croppedSize.height(), croppedSize.width());
                    if (this.bitmap != b) {
                        this.bitmap.recycle();
                        this.bitmap = b;
                    }
                }
                Log.d(TAG, "required size : " + requiredSize.first + " " + requiredSize.second);
            }

            // The capture angle is brought into 0..359 and applied only when rotation is enabled;
            // the previous bitmap is not recycled here.
            int o = orientation;

            if (rotationEnabled) {
                if (o < 0) {
                    o += 360;
                }

                if (o >= 360) {
                    o -= 360;
                }

                if (o != 0) {
                    bitmap = rotateBitmap(bitmap, o, null);
                }
            }

            // Mirrors front-camera shots; which preference controls which axis depends on whether
            // the preview is active. An axis is mirrored when its x flag is false or its y flag is
            // true, so with both preferences off and no active preview the image is mirrored
            // horizontally only.
            if (isFrontCamera && rotationEnabled) {
                boolean flipHorizontally = preferences.isCachedTrue("FLIP_HORIZONTALY");
                boolean flipVertically = preferences.isCachedTrue("FLIP_VERTICALY");

                boolean flipX = CameraApplication.isPreviewActive() ? flipVertically : flipHorizontally;
                boolean flipY = !CameraApplication.isPreviewActive() ? flipVertically : flipHorizontally;

                Matrix matrix = new Matrix();
                //noinspection SuspiciousNameCombination
                matrix.preScale(flipX ? 1.0f : -1.0f, !flipY ? 1.0f : -1.0f);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // making bitmap mutable and ARGB_8888 if needed
            HackBitmapFactory.hackBitmap(bitmap);
            // A copy is made when the bitmap cannot be drawn on in this mode: it must be mutable
            // when isEnabled() is false and ARGB_8888 when it is true. The old bitmap is released
            // once copied.
            if ((!CameraApplication.isEnabled() && !bitmap.isMutable()) || (CameraApplication.isEnabled() && bitmap.getConfig() != Bitmap.Config.ARGB_8888)) {
                Bitmap b = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                HackBitmapFactory.free(bitmap);
                bitmap = b;
                HackBitmapFactory.hackBitmap(bitmap);
            }

            long startTime = System.currentTimeMillis();

            // This local angle hides the orientation field for the rest of the method.
            int orientation = useRotateAngle ? CameraApplication.getInstance().getPreferences().getIntOrZero("ROATATE_ANGLE") : 0;
            // reportResult is used as the save flag, so only collage-mode tasks write to the
            // gallery.
            String s = processBitmap(bitmap, false, reportResult, orientation);

            if ((callback != null) && reportResult) {
                callback.setSource(s);
            }

            // The measured time covers filtering, templating, callback and saving.
            long time = System.currentTimeMillis() - startTime;

            // log
            if (collageMode) {
                CollageTemplate collageTemplate = CollageTemplateSelector.getTemplate(preferences.getIntOrZero("COLLAGE_TEMPLATE_INDEX"));
                Hashtable<String, String> params = new Hashtable<>();
                params.put("id", String.valueOf(filterId));
                params.put("tune_used", String.valueOf(isTuneUsed()));
                // Time is logged in whole seconds by integer division, so 1999 ms logs as 1.
                params.put("time", String.valueOf(time / 1000));
                // A collage is logged as one when the template has more than one frame.
                params.put("collage", String.valueOf(collageTemplate.getFrameCount() > 1));
                params.put("unlocked_packs", String.valueOf(((FilterPackRepository) ServiceLocator.getStoreRegistry()).countUnpaid()));
                params.put("date_style_id", String.valueOf(DateStylePickerDialog.getDateStyle()));
                params.put("useCamera2", (CameraCompat.isCamera2Enabled() ? "1" : "0"));
                ServiceLocator.logEvent("ApplyResultDone", params);
            }
            // end log
        } catch(Throwable t) {
            Logger.log("orientation", this.orientation);
            if (this.bitmap != null) {
                Logger.log("width", this.bitmap.getWidth());
                Logger.log("heihgt", this.bitmap.getHeight());
            }
            Logger.log("is_rs_enabled", CameraApplication.isEnabled());
            Logger.log("filterId", this.filterId);
            Logger.logException(t);
            HackBitmapFactory.free(bitmap);
        }
    }
}
