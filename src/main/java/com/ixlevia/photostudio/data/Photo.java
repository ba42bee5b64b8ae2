package com.ixlevia.photostudio.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.FaceDetectionManager;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.HackBitmapFactory;
import com.ixlevia.photostudio.utils.EffectConstants;
import com.ixlevia.photostudio.utils.MediaPathResolver;
import com.ixlevia.photostudio.utils.PathUtils;
import com.ixlevia.photostudio.utils.Logger;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class Photo implements FaceDetectionManager.FaceDetectionListener {
    private float scale = 0.5f;

    private int originalWidth;

    private int originalHeight;

    private PhotoPath path;

    private Vector<Operation> operations = new Vector<>();

    private String filePath;

    private String uriString;

    private int width;

    private int height;

    private Bitmap bitmap;

    private boolean modified;

    private boolean locked;

    private int orientation;

    private int detectedOrientation;

    private float viewWidth = -1;

    private float viewHeight = -1;

    private SparseArray<Face> faces;

    private SparseArray<Pair<PointF, PointF>> facePoints = new SparseArray<>();

    private ContentResolver contentResolver;

    /**
     * This method decodes the file provided by file name ({@code filePath}) or uri provided by
     * {@code uri}. If the uri or asset can't be decoded, the file path is decoded instead.
     *
     * @param filePath file name to decode
     * @param uri <code>Uri</code> for file that allow to decode
     * @param contentResolver <code>ContentResolver<code>
     * @param options decoding options
     * @return new <code>Bitmap<code> processed by <code>BitmapFactory</code>
     */
    public static Bitmap decodeBitmap(String filePath, String uri, ContentResolver contentResolver, Options options) {
        // A non-empty uri takes priority; if opening or decoding it fails, the method falls
        // through to decoding filePath, which must then be non-null.
        if (!TextUtils.isEmpty(uri)) {
            InputStream bufferedInput = null;
            try {
                bufferedInput = contentResolver.openInputStream(Uri.parse(uri));
                return BitmapFactory.decodeStream(bufferedInput, null, options);
            } catch (Exception e) {
                if (EffectConstants.enabled) {
                    e.printStackTrace();
                }
            } finally {
                FileIOTools.close(bufferedInput);
            }
        } else {
            if (filePath.startsWith("file:///android_asset/")) {
                InputStream bufferedInput = null;
                try {
                    bufferedInput = ServiceLocator.getContext()
                            .getAssets().open(filePath.substring("file:///android_asset/".length()));
                    return BitmapFactory.decodeStream(bufferedInput, null, options);
                } catch (Exception e) {
                    if (EffectConstants.enabled) {
                        e.printStackTrace();
                    }
                } finally {
                    FileIOTools.close(bufferedInput);
                }
            }
        }

        // Also reached after a failed uri or asset decode; with inJustDecodeBounds set this
        // returns null and only fills the options' out fields.
        return BitmapFactory.decodeFile(filePath, options);
    }

    private Photo(String path, String uri, ContentResolver contentResolver) {
        filePath = path;
        uriString = uri;
        this.contentResolver = contentResolver;
        readImageBounds();
        readExifOrientation();
    }

    /**
     * Falls back to 1, the EXIF value for no rotation, when the stream cannot be opened or the tag
     * is missing or unreadable.
     */
    private int readOrientation(Uri uri) {

        android.support.media.ExifInterface photoExif = null;

        int orientation = 1;
        InputStream in = null;
        try {
            in = contentResolver.openInputStream(uri);
            if (in == null)
                return orientation;

            photoExif = new android.support.media.ExifInterface(in);
            orientation = photoExif.getAttributeInt("Orientation", 1);
        } catch (Exception e) {
        } finally {
            FileIOTools.close(in);
        }
        return orientation;
    }

    /**
     * This method create Photo object from data provided in args
     *
     * @param filePath name to decode
     * @param uri to decode
     * @param contentResolver <code>ContentResolver</code>
     * @return new Photo object
     */
    public static Photo create(String filePath, String uri, ContentResolver contentResolver) {
        return new Photo(filePath, uri, contentResolver);
    }

    /**
     * This method check the file is valid image
     *
     * @param fileName to check
     * @return <code>true</code> if file is image, otherwise - <code>false</code>
     */
    public static boolean isValidImage(String fileName) {
        Options opts = new Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, opts);
        return (opts.outWidth > 0) && (opts.outHeight > 0);
    }

    /**
     * Reads only the header, so no pixel memory is allocated; if decoding fails, outWidth and
     * outHeight keep their default of 0 (BitmapFactory reports -1 on error), and width and height
     * start equal to the original size.
     */
    private void readImageBounds() {
        Options options = new Options();
        options.inJustDecodeBounds = true;

        decodeBitmap(filePath, uriString, contentResolver, options);

        width = originalWidth = options.outWidth;
        height = originalHeight = options.outHeight;
    }

    /**
     * This method loads the bitmap of the image file scaled to the given size and keeps it in this photo
     *
     * @param w width of new bitmap
     * @param h height of new bitmap
     * @return new bitmap
     * @throws Exception
     */
    public Bitmap loadBitmap(int w, int h) throws Exception {
        // The previous bitmap is freed before decoding so the old and new pixels are not held at
        // the same time.
        HackBitmapFactory.free(bitmap);
        bitmap = null;
        bitmap = decodeScaled(w, h);
        HackBitmapFactory.hackBitmap(bitmap);
        return bitmap;
    }

    public Vector<Operation> getOperations() {
        return operations;
    }

    @Override
    public void onFacesDetected(float width, float height, SparseArray<Face> faces) {
        viewWidth = width;
        viewHeight = height;
        this.faces = faces;
        if (faces != null && faces.size() > 0) {
            for (int i = 0; i < faces.size(); i++) {
                // positions of the landmarks with types 4 and 10, (-1, -1) if absent
                PointF p1 = new PointF(-1, -1);
                PointF p2 = new PointF(-1, -1);
                Face face = faces.valueAt(i);
                List<Landmark> landmarks = face.getLandmarks();
                for (Landmark landmark : landmarks) {
                    if (landmark.getType() == 4) {
                        p1 = landmark.getPosition();
                        continue;
                    }
                    if (landmark.getType() == 10) {
                        p2 = landmark.getPosition();
                    }
                }
                // append assumes keys arrive in increasing order; a second callback with the same
                // indices appends again instead of replacing earlier entries.
                facePoints.append(i, new Pair<>(p1, p2));
            }
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setBitmap(Bitmap bitmap, int[] pixels) {
        updateBitmap(bitmap, pixels, true);
    }

    /**
     * This method set bitmap to the {@code Photo}
     *
     * @param newBitmap - bitmap to set for the {@code Photo}
     * @param pixels - pixel data
     * @param decodeFaces - detect faces at bitmap or not
     */
    public void updateBitmap(Bitmap newBitmap, int[] pixels, boolean decodeFaces) {
        // Nothing happens, not even marking the photo modified, when either bitmap is null or both
        // are the same object.
        if (bitmap != null && newBitmap != null && bitmap != newBitmap) {
            // a mutable bitmap of the same size is updated in place, otherwise it is replaced by a copy
            if (bitmap.isMutable() && bitmap.getWidth() == newBitmap.getWidth() && bitmap.getHeight() == newBitmap.getHeight()) {
                int w = newBitmap.getWidth();
                int h = newBitmap.getHeight();
                // The caller's buffer is reused only if it can hold every pixel; for example a
                // 100x50 bitmap needs at least 5000 ints.
                if (pixels == null || pixels.length < w * h) {
                    pixels = new int[w * h];
                }
                newBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            } else {
                HackBitmapFactory.free(bitmap);
                // A mutable copy is kept so the photo never holds on to the caller's bitmap, which
                // the caller may recycle, as rotateBitmap does.
                bitmap = newBitmap.copy(newBitmap.getConfig(), true);
                HackBitmapFactory.hackBitmap(bitmap);
            }

            // if we set newBitmap, we need to keep hasAlpha
            if (newBitmap.hasAlpha()) {
                bitmap.setHasAlpha(true);
            }

            modified = true;
            if (decodeFaces)
                registerBitmap();
        }
    }

    public void setPath(PhotoPath path) {
        this.path = path;
    }

    /**
     * Elements are copied into the existing vector, so references to it obtained from
     * getOperations stay valid; passing the same vector clears it before copying, leaving it
     * empty.
     */
    public void setOperations(Vector<Operation> operations) {
        this.operations.clear();

        for (int i = 0; i < operations.size(); i++) {
            this.operations.addElement(operations.elementAt(i));
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * This method decode bitmap from file provided by {@code filePath} or {@code uri}
     *
     * @param w width of bitmap to decode
     * @param h height of bitmap to decode
     * @return new decoded bitmap
     * @throws Exception with error description
     */
    public Bitmap decodeScaled(int w, int h) throws Exception {
        Bitmap b;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Integer division, so the sample size is a whole factor; for example 4000 / 1000 gives 4.
        // BitmapFactory treats values below 1 as 1 and may round others down to a power of two, so
        // the exact size is reached by the scaling step below.
        opts.inSampleSize = getOriginalWidth() / w;
        opts.inDither = false; // Disable Dithering mode
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPurgeable = true;
        opts.inPreferQualityOverSpeed = true;
        opts.inMutable = true;

        b = decodeBitmap(filePath, uriString, contentResolver, opts);

        if (b == null) {
            throw new Exception("Can't open file, path: " + filePath + " " + uriString);
        }

        Bitmap b2;
        // Scaling uses filtering, and the intermediate bitmap is freed at once so that only the
        // final one stays in memory.
        if ((b.getWidth() != w) || (b.getHeight() != h)) {
            HackBitmapFactory.hackBitmap(b);
            b2 = Bitmap.createScaledBitmap(b, w, h, true);
            HackBitmapFactory.free(b);

            if (b2 == null) {
                throw new Exception("Can't create scaled bitmap path: " + filePath + " w = " + w + " h = " + h);
            }

            b = b2;
        }

        return b;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void resetOrientation() {
        orientation = 1;
    }

    /**
     * This method read EXIF orientation of image located at {@code filePath} or {@code uriString}
     * @return <code>int</code> with orientation of image
     */
    public int readExifOrientation() {
        // 1 is the EXIF value for normal orientation and is used whenever no tag can be read.
        int orientation = 1;
        if (!TextUtils.isEmpty(filePath)) {
            // Only paths ending in "jpg" (any case) are read; ".jpeg" and other extensions keep
            // orientation 1.
            int mimeBegin = filePath.lastIndexOf(".");
            String mime = filePath.substring(mimeBegin + 1, filePath.length());
            if (mime.equalsIgnoreCase("jpg")) {
                try {
                    android.support.media.ExifInterface exif = new android.support.media.ExifInterface(filePath);
                    orientation = exif.getAttributeInt("Orientation", 1);
                } catch (Exception e) {

                }
            }
        } else if (!TextUtils.isEmpty(uriString)) {
            // Content uris are read through the ContentResolver because there is no file path to
            // open directly.
            orientation = readOrientation(Uri.parse(uriString));
        }

        detectedOrientation = orientation;
        this.orientation = orientation;

        return orientation;
    }

    /**
     * Handles EXIF values 8, 6 and 3 as rotations by 270, 90 and 180 degrees; any other value,
     * including mirrored ones, leaves the bitmap as is.
     */
    public void rotateBitmap() {
        Matrix matrix = null;
        Bitmap rotatedBitmap = null;
        if (orientation == 8) {
            matrix = new Matrix();
            matrix.postRotate(270f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            setBitmap(rotatedBitmap, null);
        } else if (orientation == 6) {
            matrix = new Matrix();
            matrix.postRotate(90f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            setBitmap(rotatedBitmap, null);
        } else if (orientation == 3) {
            matrix = new Matrix();
            matrix.postRotate(180f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            setBitmap(rotatedBitmap, null);
        }
        // This is safe because setBitmap has already copied or pixel-copied the rotated result
        // into this photo's own bitmap.
        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
        }
    }

    /**
     * This method removes the face detection listener and frees the bitmap
     */
    public void release() {
        // The listener is removed before the bitmap is freed, so that a later detection result is
        // not delivered to this released photo.
        FaceDetectionManager.getInstance().removeListener(this);
        synchronized (this) {
            if (bitmap != null) {
                HackBitmapFactory.free(bitmap);
                bitmap = null;
            }
        }
    }


    /**
     * @return The original width of the image
     */
    public int getOriginalWidth() {
        return originalWidth;
    }

    /**
     * @return The original height of the image
     */
    public int getOriginalHeight() {
        return originalHeight;
    }

    /**
     * @return file path of this photo
     */
    @SuppressWarnings("unused")
    public String getPath() {
        return filePath;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * This method return name of file where this photo placed
     *
     * @return name of file, if file path is empty, trying to restore file path from uri string
     */
    public String getFileName() {
        // As a side effect, a path resolved from the uri is stored in filePath and used by later
        // calls.
        if (!TextUtils.isEmpty(filePath)) {
            return PathUtils.getFileName(filePath);
        }
        if (!TextUtils.isEmpty(uriString)) {
            Context context = ServiceLocator.getContext();
            Uri uri = Uri.parse(uriString);
            String path = MediaPathResolver.resolveRealPath(context, uri, false);
            if (!TextUtils.isEmpty(path)) {
                filePath = path;
                return PathUtils.getFileName(path);
            }
        }
        // Reached only when no path can be found; the failure is logged and a newly generated name
        // is returned instead of null.
        Logger.log("path", (TextUtils.isEmpty(filePath)? "empty path; " : filePath));
        Logger.log("uri", (TextUtils.isEmpty(uriString)? "empty uri; " : uriString));
        Logger.logException(new Exception("Photo.getFileName()"));
        return FileIOTools.getNewFileName();
    }

    /**
     * This method return name of directory where Photo file placed
     * @return directory path, if directory path is empty, trying to restore file path from uri string
     */
    public String getPathWithoutFileName() {
        if (!TextUtils.isEmpty(filePath)) {
            return PathUtils.getPathWithoutFileName(filePath);
        }
        if (!TextUtils.isEmpty(uriString)) {
            Context context = ServiceLocator.getContext();
            Uri uri = Uri.parse(uriString);
            String path = MediaPathResolver.resolveRealPath(context, uri, false);
            if (!TextUtils.isEmpty(path)) {
                filePath = path;
                return PathUtils.getPathWithoutFileName(path);
            }
        }
        Logger.log("path", (TextUtils.isEmpty(filePath)? "empty path; " : filePath));
        Logger.log("uri", (TextUtils.isEmpty(uriString)? "empty uri; " : uriString));
        Logger.logException(new Exception("Photo.getPathWithoutFileName()"));
        // Falls back to the configured save directory when no real path can be resolved.
        return ServiceLocator.getResourceLoader().getCached("SAVE_FILE_PATH");
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUriString() {
        return uriString;
    }

    public boolean isLocked() {
        return locked;
    }

    /*
     * This method send bitmap to face detection util and register listener for that
     */
    public void registerBitmap() {
        // Nothing is registered when there is no bitmap; detection runs asynchronously and reports
        // through onFacesDetected.
        if (bitmap != null) {
            FaceDetectionManager.getInstance().addListener(this);
            FaceDetectionManager.getInstance().detectFacesAsync(bitmap);
        }
    }
}
