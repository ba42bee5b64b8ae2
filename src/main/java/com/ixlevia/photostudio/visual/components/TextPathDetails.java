/*
 * Holds the settings for drawing text along the shape of a TextPath: the path, flips, vertical
 * alignment, left offset, a text-size multiplier and optional per-character colors. drawText
 * builds a copy of the source path scaled to the view and flipped, and caches it together with the
 * view size. It then sizes the text to fit the path length and draws it along the path. Setters
 * that change the geometry clear that cache so the next draw rebuilds it. TextPathCookie snapshots
 * the settings for Parcel, Java serialization or JSON through TextPathDeSerializer. applyTo
 * restores them, looking the path up by id in TextPathManager.
 */
package com.ixlevia.photostudio.visual.components;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixlevia.photostudio.data.TextPath;
import com.ixlevia.photostudio.utils.TextPathManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Contains information about text layout on path. Also is used to store text style on text path.
 */
public class TextPathDetails {
    private TextPath textPath;
    private boolean flipHorizontal;
    private final Paint paint;
    /**
     * This is multiplied by half the text size to give drawTextOnPath's vOffset. The default 0.5
     * puts text a quarter of its size below the path.
     */
    private float verticalAlign = 0.5f;
    /**
     * This is a fraction of the spare path length used by computeStartOffset. 0 starts the text at
     * deltaX and larger values push it toward the end.
     */
    private float leftOffset = 0f;
    private boolean flipVertical;
    private float textSizeMultiplier = 1f;
    /**
     * This is a scratch rectangle reused by every bounds computation, so its contents are valid
     * only right after each computeBounds call.
     */
    private RectF bounds = new RectF();
    private final PathMeasure pathMeasure = new PathMeasure();
    /**
     * width and height are the view size the cached path was built for. updatePath compares them
     * to decide whether to rebuild.
     */
    private int width;
    private int height;
    /**
     * This is the scaled and flipped copy of textPath's path, or null until built. Clearing it
     * forces updatePath to rebuild.
     */
    private Path path;
    /**
     * Maps a character index in the drawn text to an RGB color. The paint's alpha replaces the
     * color's own alpha.
     */
    private HashMap<Integer, Integer> charColors;
    private Uri textPathUri;

    /**
     * The JSON form holds the same seven values as the Parcel form. The Uri goes through the
     * context, so a Uri adapter must be registered with the Gson instance.
     */
    public static class TextPathDeSerializer implements JsonSerializer<TextPathCookie>, JsonDeserializer<TextPathCookie> {
        @Override
        public JsonElement serialize(TextPathCookie src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.add("textPathUri", context.serialize(src.textPathUri, Uri.class));
            json.addProperty("textPathId", src.textPathId);
            json.addProperty("verticalAlign", src.verticalAlign);
            json.addProperty("leftOffset", src.leftOffset);
            json.addProperty("textSizeMultiplier", src.textSizeMultiplier);
            json.addProperty("flipHorizontal", src.flipHorizontal);
            json.addProperty("flipVertical", src.flipVertical);
            return json;
        }

        @Override
        public TextPathCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
            // Every key except textPathUri is read with get(...).getAsX(). A missing key makes get
            // return null and the conversion fails.
            JsonObject jsonObject = json.getAsJsonObject();
            int textPathId = jsonObject.get("textPathId").getAsInt();
            Uri textPathUri = context.deserialize(jsonObject.get("textPathUri"), Uri.class);
            float verticalAlign = jsonObject.get("verticalAlign").getAsFloat();
            float leftOffset = jsonObject.get("leftOffset").getAsFloat();
            float textSizeMultiplier = jsonObject.get("textSizeMultiplier").getAsFloat();
            boolean flipHorizontal = jsonObject.get("flipHorizontal").getAsBoolean();
            boolean flipVertical = jsonObject.get("flipVertical").getAsBoolean();
            return new TextPathCookie(textPathId, verticalAlign, leftOffset, textSizeMultiplier, flipHorizontal, flipVertical, textPathUri);
        }
    }
    
    /**
     * All fields except textSizeMultiplier are final, so a cookie is a fixed snapshot that can be
     * compared with equals and restored into a new TextPathDetails.
     */
    public static class TextPathCookie implements Parcelable, Serializable {
        private static final long serialVersionUID = 5239449809682649782L;
        
        /**
         * Stored as the id when the details have no TextPath.
         */
        private static final int UNDEFINED = -1;

        public final static Parcelable.Creator<TextPathCookie> CREATOR = new Parcelable.Creator<TextPathCookie>() {
            @Override
            public TextPathCookie createFromParcel(Parcel source) {
                return new TextPathCookie(source);
            }

            @Override
            public TextPathCookie[] newArray(int size) {
                return new TextPathCookie[size];
            }
        };

        /**
         * This is transient because Uri is not Serializable. writeObject and readObject carry it
         * as a string after the default fields.
         */
        private transient Uri textPathUri;
        private final boolean flipHorizontal;
        private final int textPathId;
        private final float verticalAlign;
        private final float leftOffset;
        private final boolean flipVertical;
        private float textSizeMultiplier;

        public TextPathCookie(TextPathCookie from) {
            this(from.textPathId, from.verticalAlign, from.leftOffset, from.textSizeMultiplier,
                    from.flipHorizontal, from.flipVertical, from.textPathUri);
        }

        /**
         * Reads the details' fields directly, so the snapshot holds the current multiplier,
         * offsets and flips.
         */
        private TextPathCookie(TextPathDetails details) {
            this (details.getTextPath() != null ? details.getTextPath().getItemId() : UNDEFINED, 
                    details.verticalAlign, details.leftOffset,
                    details.textSizeMultiplier, details.isFlipHorizontal(), details.isFlipVertical(), details.textPathUri);

        }

        /**
         * The reads must follow writeToParcel's order exactly: the id, three floats, two ints used
         * as booleans (1 means true), then the Uri.
         */
        protected TextPathCookie(Parcel source) {
            this (source.readInt(), source.readFloat(), source.readFloat(), source.readFloat(),
                    source.readInt() == 1, source.readInt() == 1, (Uri) source.readParcelable(Uri.class.getClassLoader()));
        }

        /**
         * Only the id is stored, so the TextPath comes back from TextPathManager. The cached path
         * is not touched; it is still null when this runs from the constructor.
         */
        private void applyTo(TextPathDetails details) {
            TextPathManager pathManager = TextPathManager.getInstance();
            details.textPath = pathManager.getTextPath(textPathId);
            details.verticalAlign = verticalAlign;
            details.leftOffset = leftOffset;
            details.textSizeMultiplier = textSizeMultiplier;
            details.flipHorizontal = flipHorizontal;
            details.flipVertical = flipVertical;
            details.textPathUri = textPathUri;
        }

        private TextPathCookie(int textPathId, float verticalAlign, float leftOffset, float textSizeMultiplier,
                               boolean flipHorizontal, boolean flipVertical, Uri textPathUri) {
            this.textPathId = textPathId;
            this.verticalAlign = verticalAlign;
            this.leftOffset = leftOffset;
            this.textSizeMultiplier = textSizeMultiplier;
            this.flipHorizontal = flipHorizontal;
            this.flipVertical = flipVertical;
            this.textPathUri = textPathUri;
        }

        public int getTextPathId() {
            return textPathId;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            // The Uri is written as its string form, or null, right after the default fields.
            out.writeObject(textPathUri != null ? textPathUri.toString() : null);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            try {
                String uri = (String) in.readObject();
                textPathUri = uri != null ? Uri.parse(uri) : null;
            } catch (OptionalDataException e) {
                // The stream holds no object after the default fields here, so the Uri is left
                // null.
                textPathUri = null;
            }
        }

        public void setTextSizeMultiplier(float textSizeMultiplier) {
            this.textSizeMultiplier = textSizeMultiplier;
        }

        public float getVerticalAlign() {
            return verticalAlign;
        }

        public float getLeftOffset() {
            return leftOffset;
        }

        public float getTextSizeMultiplier() {
            return textSizeMultiplier;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(textPathId);
            dest.writeFloat(verticalAlign);
            dest.writeFloat(leftOffset);
            dest.writeFloat(textSizeMultiplier);
            dest.writeInt(flipHorizontal ? 1 : 0);
            dest.writeInt(flipVertical ? 1 : 0);
            dest.writeParcelable(textPathUri, 0);
        }

        public boolean isFlipHorizontal() {
            return flipHorizontal;
        }

        /**
         * textPathUri is not compared. Floats use Float.compare, so NaN equals NaN while 0.0 and
         * -0.0 differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TextPathCookie that = (TextPathCookie) o;

            if (textPathId != that.textPathId) return false;
            if (Float.compare(that.verticalAlign, verticalAlign) != 0) return false;
            if (Float.compare(that.leftOffset, leftOffset) != 0) return false;
            if (that.flipHorizontal != flipHorizontal) return false;
            if (that.flipVertical != flipVertical) return false;
            return !(Float.compare(that.textSizeMultiplier, textSizeMultiplier) != 0);
        }

        public boolean isFlipVertical() {
            return flipVertical;
        }

        public Uri getTextPathUri() {
            return textPathUri;
        }

        /**
         * Only the id and the three floats feed the hash. That is a subset of what equals
         * compares, so equal cookies always hash alike. 0.0 and -0.0 both add 0.
         */
        @Override
        public int hashCode() {
            int result = textPathId;
            result = 31 * result + (verticalAlign != +0.0f ? Float.floatToIntBits(verticalAlign) : 0);
            result = 31 * result + (leftOffset != +0.0f ? Float.floatToIntBits(leftOffset) : 0);
            result = 31 * result + (textSizeMultiplier != +0.0f ? Float.floatToIntBits(textSizeMultiplier) : 0);
            return result;
        }
    }

    /**
     * With no cookie, every setting keeps its field default and there is no path until setTextPath
     * is called.
     */
    public TextPathDetails(Paint paint) {
        this(paint, null);
    }

    /**
     * The paint is null here, so drawText never draws the path line for details built this way.
     */
    public TextPathDetails(TextPathCookie cookie) {
        this(null, cookie);
    }

    /**
     * paint is used only to draw the path line; the public cookie constructor leaves it null, so no
     * line is drawn then.
     */
    TextPathDetails(Paint paint, TextPathCookie cookie) {
        this.paint = paint;
        if (cookie != null) {
            cookie.applyTo(this);
        }
    }

    /**
     * The paint's current size is scaled by the path length over the measured text width plus
     * deltaX of padding on each side, then capped at 0.75 × pathLength. For example, size 40, path
     * 600, text 200 and deltaX 50 give 40·600/300 = 80. Empty text with deltaX 0 divides by zero,
     * giving infinity, so the cap applies.
     */
    private float computeTextSize(String text, TextPaint paint, int deltaX) {
        pathMeasure.setPath(path, false);
        final float pathLength = pathMeasure.getLength();
        final float textLength = paint.measureText(text);
        return Math.min(paint.getTextSize() * pathLength / (textLength + deltaX * 2), 0.75f * pathLength);
    }

    /**
     * Keeps the RGB bytes of color and puts alpha, expected in 0..255, in the top byte. For
     * example, alpha 0x80 with color 0xFF00FF00 gives 0x8000FF00.
     */
    private int withAlpha(int alpha, int color) {
        return  (alpha << 24) | (((color >> 16) & 0xFF) << 16) | (((color >> 8) & 0xFF) << 8) | (color & 0xFF);
    }

    private void updatePath(int viewWidth, int viewHeight, TextPaint paint) {
        // The path is built on the first draw once the view has a size and a source path exists.
        // After that it is rebuilt only when the view size changes. Flip and path setters clear
        // this.path to force the first branch.
        if ((viewWidth > 0 && viewHeight > 0 && getPath() != null && this.path == null) || (this.path != null && (this.width != viewWidth || this.height != viewHeight))) {
            Path path = new Path();
            // The source path is copied so the shared TextPath is never transformed.
            path.addPath(getPath());
            path.computeBounds(bounds, false);

            Matrix m = new Matrix();
            // The smaller ratio keeps the aspect ratio and fits the path inside the view. For
            // example, bounds of 200×100 in a 400×400 view give scale 2, and the path becomes
            // 400×200 at the origin.
            float scale = Math.min(viewWidth / bounds.width(), viewHeight / bounds.height());
            m.postTranslate(-bounds.left, -bounds.top);
            m.postScale(scale, scale, 0, 0);
            path.transform(m);

            // The flip is applied about the scaled path's own center, so the path stays in place.
            // This is why flip changes must invalidate the cache.
            m = new Matrix();
            path.computeBounds(bounds, false);
            m.postScale(
                flipHorizontal ? -1 : 1, flipVertical ? -1 : 1,
                bounds.centerX(), bounds.centerY());
            path.transform(m);

            this.path = path;
            this.width = viewWidth;
            this.height = viewHeight;
        }
    }

    /**
     * deltaX plus leftOffset times the spare length, never below 0. For example, path 600, text
     * 300, deltaX 20 and leftOffset 0.5 give 0.5·280 + 20 = 160. The text is measured at whatever
     * size the paint holds, which in drawText is the fitted size.
     */
    private float computeStartOffset(String text, TextPaint paint, int deltaX) {
        PathMeasure pathMeasure = new PathMeasure(path, false);
        final float pathLength = pathMeasure.getLength();
        final float textLength = paint.measureText(text);
        return Math.max(leftOffset * (pathLength - textLength - deltaX) + deltaX, 0);
    }

    private Path getPath() {
        return textPath != null ? textPath.getPath() : null;
    }

    /**
     * Keeps the source path's aspect ratio. For example, bounds of 200×100 with width 400 give
     * 200. It returns 0 when there is no path.
     */
    int getScaledHeight(int width) {
        if (getPath() == null) return 0;
        getPath().computeBounds(bounds, false);
        return (int) (bounds.height() * width / bounds.width());
    }

    public TextPathCookie toCookie() {
        return new TextPathCookie(this);
    }

    public void setTextSizeMultiplier(float textSizeMultiplier) {
        this.textSizeMultiplier = textSizeMultiplier;
    }

    /**
     * The caller's paint is borrowed. Its size is changed for the draw and put back afterwards,
     * and a per-character color loop also restores its color.
     */
    void drawText(Canvas canvas, String text, int viewWidth, int viewHeight, TextPaint paint, boolean drawBackground, int deltaX) {
        updatePath(viewWidth, viewHeight, paint);
        if (path != null) {
            float textSize = paint.getTextSize();
            // The fitted size is computed from the paint's current size before it is overwritten,
            // then scaled by the user multiplier.
            paint.setTextSize(computeTextSize(text, paint, deltaX) * textSizeMultiplier);

            canvas.save();
            path.computeBounds(bounds, false);

            // The path line is drawn only for details created with a paint and when the caller
            // asks for the background.
            if (this.paint != null && drawBackground) {
                canvas.drawPath(path, this.paint);
            }

            if (!TextUtils.isEmpty(text)) {
                float vOffset = paint.getTextSize() * verticalAlign / 2;
                float hOffset = computeStartOffset(text, paint, deltaX);

                // With per-character colors, each character is drawn on its own and hOffset
                // advances by that character's width. This keeps the spacing of a single
                // drawTextOnPath call while allowing a different color per index.
                if (charColors != null) {
                    int color = paint.getColor();

                    char[] c = text.toCharArray();
                    for (int i = 0; i < text.length(); i++) {
                        if (charColors.get(i) != null) {
                            // A mapped index takes its RGB from the map but keeps the paint's
                            // alpha. Unmapped indices fall back to the original color.
                            paint.setColor(withAlpha(paint.getAlpha(), charColors.get(i)));
                        } else {
                            paint.setColor(color);
                        }

                        canvas.drawTextOnPath(c, i, 1, path, hOffset, vOffset, paint);
                        hOffset += paint.measureText(c, i, 1);
                    }

                    paint.setColor(color);
                } else {
                    canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
                }
            }

            canvas.restore();
            // Restores the size read before the fitted size was applied, so the caller's paint
            // leaves unchanged.
            paint.setTextSize(textSize);
        }
    }

    /**
     * The Uri is taken from the new path, and the cache is cleared so the next draw rebuilds from
     * it.
     */
    void setTextPath(TextPath textPath) {
        this.textPath = textPath;
        this.textPathUri = textPath == null ? null : textPath.getResourceUri();
        this.path = null;
    }

    /**
     * The map is stored as given, so changes made to it later show on the next draw.
     */
    public void setCharColors(HashMap<Integer, Integer> charColors) {
        this.charColors = charColors;
    }

    /**
     * The flip is baked into the cached path, so the cache is cleared.
     */
    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
        this.path = null;
    }

    public float getTextSizeMultiplier() {
        return textSizeMultiplier;
    }

    /**
     * Unlike flips, this and verticalAlign are applied at draw time, so no cache reset is needed.
     */
    public void setLeftOffset(float leftOffset) {
        this.leftOffset = leftOffset;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
        this.path = null;
    }

    public TextPath getTextPath() {
        return textPath;
    }

    public void setVerticalAlign(float verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }
}
