/*
 * Stores the placement and styling of one sticker (offsets, position, scale, angle, flips, colors,
 * border, glow, texture, alpha, source path, Uri or resource id, and a random UUID) and moves it
 * between forms. makeJSON and readParamsFromJSON convert it to and from a JSONObject, copyFrom and
 * the copy constructor duplicate it, and writeToParcel with the Parcel constructor carry it
 * through Android Parcels. rotateRight and rotateLeft change angle, offsets and scale together and
 * keep one flag per direction, so repeating a call does nothing. equals and hashCode cover every
 * field, so the UUID keeps separately created cookies distinct.
 */
package com.ixlevia.photostudio.data.cookies;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixlevia.photostudio.app.ServiceLocator;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SvgCookies implements Parcelable, Serializable {
    /**
     * Java serialization checks this value against the stream, so changing it makes instances
     * serialized with the old value unreadable.
     */
    private static final long serialVersionUID = -92186203686566070L;

    /**
     * Numeric id supplied by the caller, the JSON or the parcel; unlike uniqueId it is never
     * generated here, and equals compares it.
     */
    private int id;
    /**
     * Random UUID made by the int constructor; copyFrom, the JSON reader and the parcel reader
     * carry it over, so a copy shares it with its source.
     */
    private UUID uniqueId;

    /**
     * Scale is set to 1 here because the scale fields have no initializer and would otherwise stay
     * 0; the other starting values, such as alpha 255 and textureId -1, come from the field
     * initializers.
     */
    public SvgCookies(int id) {
        mScaleX = 1.0f;
        mScaleY = 1.0f;
        this.id = id;
        uniqueId = UUID.randomUUID();
    }

    /**
     * Records a replacement of oldColor by newColor and starts the glow in the new color.
     */
    public SvgCookies(int id, int oldColor, int newColor) {
        this(id);
        replacedColor = oldColor;
        this.newColor = newColor;
        mGlowColor = newColor;
    }

    private float topOffset;
    private float leftOffset;
    private float mScaleX;
    private float mScaleY;
    private float mAngle;
    private int replacedColor;
    private int newColor;
    private int textureId = -1;
    private int alpha = 255;
    public boolean isRotateRight = false;
    public boolean isRotateLeft = false;
    public boolean isFlipHorizontal;
    public boolean isFlipVertical;
    private int borderColor;
    private int borderSize;
    public boolean isPng;
    public boolean isDecor;
    public boolean isColored;
    private String filePath;
    private int resId;
    private float mX;
    private float mY;
    private Uri uri;
    public boolean isReplaceColor;
    private float diff = 1.0f;
    private int mGlowAlpha = -1;
    private float mGlowSize = -1;
    private int mGlowColor;
    private MaskAlgorithmCookie maskAlgorithmCookie;
    private int xfermodeIndex = -1;

    /**
     * copyFrom never sets id, so it is taken here first; the new object also shares the source's
     * uniqueId.
     */
    public SvgCookies(SvgCookies cookies) {
        id = cookies.getId();
        copyFrom(cookies);
    }

    /**
     * Only building the JSONObject can throw here, since readParamsFromJSON uses opt lookups; on
     * malformed text the fields keep their initializer values, so mScaleX and mScaleY stay 0
     * because only the int constructor sets them to 1.
     */
    public SvgCookies(String cookies){
        try{
            readParamsFromJSON(new JSONObject(cookies));
        } catch (JSONException e) {
            //not svg sticker param
        }
    }

    /**
     * No defaults are applied first; each field readParamsFromJSON reads is overwritten from the
     * object or from its opt fallback.
     */
    public SvgCookies(JSONObject jsonObject){
        readParamsFromJSON(jsonObject);
    }

    /**
     * Overwrites this object's fields with the source's values through its getters and public
     * flags, leaving id as it is; a null source throws NullPointerException at the first getter.
     */
    public void copyFrom(SvgCookies cookies){
        topOffset = cookies.getTopOffset();
        leftOffset = cookies.getLeftOffset();
        mScaleX = cookies.getScaleX();
        mScaleY = cookies.getScaleY();
        mAngle = cookies.getAngle();
        replacedColor = cookies.getReplacedColor();
        newColor = cookies.getNewColor();
        textureId = cookies.getTextureId();
        alpha = cookies.getAlpha();
        isRotateRight = cookies.isRotateRight;
        isRotateLeft = cookies.isRotateLeft;
        isFlipHorizontal = cookies.isFlipHorizontal();
        isFlipVertical = cookies.isFlipVertical();
        borderColor = cookies.getBorderColor();
        borderSize = cookies.getBorderSize();
        isPng = cookies.isPng;
        isDecor = cookies.isDecor;
        isColored = cookies.isColored;
        isReplaceColor = cookies.isReplaceColor;
        filePath = cookies.getFilePath();
        uri = cookies.getUri();
        resId = cookies.getResId();
        mX = cookies.getX();
        mY = cookies.getY();
        diff = cookies.getDiff();
        mGlowAlpha = cookies.getGlowAlpha();
        mGlowSize = cookies.getGlowSize();
        mGlowColor = cookies.getGlowColor();
        uniqueId = cookies.getUniqueId();
    }

    public float getTopOffset() {
        return topOffset;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getAngle() {
        return mAngle;
    }
    
    public float getLeftOffset() {
        return leftOffset;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        isFlipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(boolean flipVertical) {
        isFlipVertical = flipVertical;
    }

    /**
     * Toggles rather than sets, so two calls restore the original flip.
     */
    public void flipHorizontal() {
        isFlipHorizontal = !isFlipHorizontal;
    }

    public void flipVertical() {
        isFlipVertical = !isFlipVertical;
    }

    public boolean isFlipHorizontal() {
        return isFlipHorizontal;
    }

    public boolean isFlipVertical() {
        return isFlipVertical;
    }

    public int getReplacedColor() {
        return replacedColor;
    }

    /**
     * Sets both colors at once; the separate isReplaceColor flag is left unchanged.
     */
    public void setReplaceColor(int replacedColor, int newColor) {
        this.replacedColor = replacedColor;
        this.newColor = newColor;
    }

    public int getNewColor() {
        return newColor;
    }

    public void setScaleY(float scaleY) {
        mScaleY = scaleY;
    }

    public void setLeftOffset(float leftOffset) {
        this.leftOffset = leftOffset;
    }

    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    public void setScaleX(float scaleX) {
        this.mScaleX = scaleX;
    }

    public void setTopOffset(float topOffset) {
        this.topOffset = topOffset;
    }

    public void setNewColor(int newColor) {
        this.newColor = newColor;
    }
    
    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Turns a quarter turn clockwise when the flag becomes true, and undoes it when the flag
     * becomes false. The offset pair turns with the angle, so the undo restores the start.
     * Example: top 10, left 4 becomes top 4, left -10 at +90 degrees; going back gives top -(-10)
     * = 10, left 4 at the original angle.
     */
    public void rotateRight(boolean isRotateRight) {
        // Calling with the current state does nothing, so repeated calls never stack extra quarter
        // turns.
        if (this.isRotateRight == isRotateRight) {
            return;
        }

        this.isRotateRight = isRotateRight;
        float temp;
        if (this.isRotateRight) {
            mAngle += 90;
            temp = topOffset;
            topOffset = leftOffset;
            leftOffset = temp * -1;
        }else {
            mAngle -= 90;
            temp = topOffset;
            topOffset = leftOffset * -1;
            leftOffset = temp;
        }

        // Width and height scales trade places in both directions, since a quarter turn either way
        // exchanges the axes.
        temp = mScaleX;
        mScaleX = mScaleY;
        mScaleY = temp;
    }

    /**
     * Uses the same toggle pattern as rotateRight but toward a negative angle.
     */
    public void rotateLeft(boolean isRotateLeft) {
        if (this.isRotateLeft == isRotateLeft) {
            return;
        }
        
        float temp;
        this.isRotateLeft = isRotateLeft;
        
        if (this.isRotateLeft) {
            mAngle -= 90;
        }else {
            mAngle += 90;
        }

        // The offsets swap without a sign change, so top 10, left 4 becomes top 4, left 10, and
        // the opposite toggle swaps them back.
        temp = topOffset;
        topOffset = leftOffset;
        leftOffset = temp;

        temp = mScaleX;
        mScaleX = mScaleY;
        mScaleY = temp;
    }

    public void setBorder(int color, int size) {
        borderColor = color;
        borderSize = size;
    }

    /**
     * A zero or negative size means no border, whatever borderColor holds.
     */
    public boolean withBorder() {
        return borderSize > 0;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderSize() {
        return borderSize;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    /**
     * Builds one key per field that readParamsFromJSON reads back, plus a cookie_type marker. uri
     * and uniqueId are stored as objects and become text only when the JSON is turned into a
     * string. A null filePath or uri leaves its key out, because JSONObject.put removes the key
     * for a null value.
     */
    public JSONObject makeJSON() {
        JSONObject cookies = new JSONObject();

        try {
            // readParamsFromJSON does not check this marker; it is there for code that reads the
            // stored JSON.
            cookies.put("cookie_type", "sticker");
            cookies.put("topOffset", topOffset);
            cookies.put("leftOffset", leftOffset);
            cookies.put("mScaleX", mScaleX);
            cookies.put("mScaleY", mScaleY);
            cookies.put("mAngle", mAngle);
            cookies.put("replacedColor", replacedColor);
            cookies.put("newColor", newColor);
            cookies.put("textureId", textureId);
            cookies.put("alpha", alpha);
            cookies.put("isRotateRight", isRotateRight);
            cookies.put("isRotateLeft", isRotateLeft);
            cookies.put("isFlipHorizontal", isFlipHorizontal);
            cookies.put("isFlipVertical", isFlipVertical);
            cookies.put("borderColor", borderColor);
            cookies.put("borderSize", borderSize);
            cookies.put("filePath", filePath);
            cookies.put("resId", resId);
            cookies.put("id", id);
            cookies.put("mX", mX);
            cookies.put("mY", mY);
            cookies.put("mGlowAlpha", mGlowAlpha);
            cookies.put("mGlowSize", mGlowSize);
            cookies.put("uri", uri);
            cookies.put("mGlowColor", mGlowColor);
            cookies.put("isPng", isPng);
            cookies.put("isDecor", isDecor);
            cookies.put("isColored", isColored);
            cookies.put("isReplaceColor", isReplaceColor);
            cookies.put("diff", diff);
            cookies.put("uniqueId", uniqueId);
        } catch (JSONException ignored) {}

        return cookies;
    }
    
    /**
     * Overwrites every field except maskAlgorithmCookie and xfermodeIndex. optInt without a
     * fallback gives 0 for a missing or non-numeric key, and optBoolean gives false, so an object
     * lacking alpha reads back with alpha 0.
     */
    public void readParamsFromJSON(JSONObject cookies) {
        topOffset = (float) cookies.optDouble("topOffset", 0.0);
        leftOffset = (float) cookies.optDouble("leftOffset", 0.0);
        mScaleX = (float) cookies.optDouble("mScaleX", 1.0);
        mScaleY = (float) cookies.optDouble("mScaleY", 1.0);
        mAngle = (float) cookies.optDouble("mAngle", 0.0);
        replacedColor = cookies.optInt("replacedColor");
        newColor = cookies.optInt("newColor");
        textureId = cookies.optInt("textureId");
        alpha = cookies.optInt("alpha");
        isRotateRight = cookies.optBoolean("isRotateRight");
        isRotateLeft = cookies.optBoolean("isRotateLeft");
        isFlipHorizontal = cookies.optBoolean("isFlipHorizontal");
        isFlipVertical = cookies.optBoolean("isFlipVertical");
        borderColor = cookies.optInt("borderColor");
        borderSize = cookies.optInt("borderSize");
        // A missing path becomes an empty string rather than null, and equals treats these two as
        // different.
        filePath = cookies.optString("filePath", "");
        resId = cookies.optInt("resId");
        id = cookies.optInt("id");
        mX = (float) cookies.optDouble("mX", 0.0);
        mY = (float) cookies.optDouble("mY", 0.0);
        mGlowAlpha = cookies.optInt("mGlowAlpha");
        mGlowSize = (float) cookies.optDouble("mGlowSize", 0.0);
        mGlowColor = cookies.optInt("mGlowColor");

        // makeJSON leaves the key out for a null uri, and optString then gives an empty string.
        String uriStr = cookies.optString("uri");
        uri = !uriStr.isEmpty() ? Uri.parse(uriStr) : null;
        isPng = cookies.optBoolean("isPng");
        isDecor = cookies.optBoolean("isDecor");
        isColored = cookies.optBoolean("isColored");
        isReplaceColor = cookies.optBoolean("isReplaceColor");
        // Android's optDouble without a fallback returns NaN when the key is missing.
        diff = (float) cookies.optDouble("diff");
        // after a round trip through a JSON string the id comes back as text
        Object uniqueIdValue = cookies.opt("uniqueId");
        // A missing key makes opt return null, so uniqueId becomes null. A string that is not a
        // valid UUID makes UUID.fromString throw IllegalArgumentException, which is not caught
        // here.
        uniqueId = uniqueIdValue instanceof String ? UUID.fromString((String) uniqueIdValue) : (UUID) uniqueIdValue;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setX(float x) {
        this.mX = x;
    }

    public void setY(float y) {
        this.mY = y;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public float getDiff() {
        return diff;
    }

    public void setDiff(float diff) {
        this.diff = diff;
    }

    public int getGlowAlpha() {
        return mGlowAlpha;
    }

    public float getGlowSize() {
        return mGlowSize;
    }

    public void setGlowAlpha(int alpha) {
        mGlowAlpha = alpha;
    }

    public void setGlowSize(float glowSize) {
        this.mGlowSize = glowSize;
    }

    public int getGlowColor() {
        return mGlowColor;
    }

    public void setGlowColor(int glowColor) {
        this.mGlowColor = glowColor;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Writes all 32 fields in a fixed order that the Parcel constructor reads back one for one.
     * Adding or moving a field means changing both in the same position, or every later value is
     * read from the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(topOffset);
        dest.writeFloat(leftOffset);
        dest.writeFloat(mScaleX);
        dest.writeFloat(mScaleY);
        dest.writeFloat(mAngle);
        dest.writeInt(replacedColor);
        dest.writeInt(newColor);
        dest.writeInt(textureId);
        dest.writeInt(alpha);
        // Booleans go out as a single byte, 1 or 0, and the reader treats only 1 as true.
        dest.writeByte(isRotateRight ? (byte)1 : (byte)0);
        dest.writeByte(isRotateLeft ? (byte)1 : (byte)0);
        dest.writeByte(isFlipHorizontal ? (byte)1 : (byte)0);
        dest.writeByte(isFlipVertical ? (byte)1 : (byte)0);
        dest.writeInt(borderColor);
        dest.writeInt(borderSize);
        dest.writeString(filePath);
        dest.writeInt(resId);
        dest.writeInt(id);
        dest.writeFloat(mX);
        dest.writeFloat(mY);
        dest.writeInt(mGlowAlpha);
        dest.writeFloat(mGlowSize);
        // writeParcelable also handles a null uri, which reads back as null.
        dest.writeParcelable(uri, flags);
        dest.writeInt(mGlowColor);
        dest.writeByte(isPng ? (byte)1 : (byte)0);
        dest.writeByte(isDecor ? (byte)1 : (byte)0);
        dest.writeByte(isColored ? (byte)1 : (byte)0);
        dest.writeByte(isReplaceColor ? (byte)1 : (byte)0);
        dest.writeFloat(diff);
        // Both serializable fields may be null, and each then reads back as null.
        dest.writeSerializable(maskAlgorithmCookie);
        dest.writeInt(xfermodeIndex);
        dest.writeSerializable(uniqueId);
    }

    /**
     * Reads fields in the order writeToParcel wrote them.
     */
    public SvgCookies(Parcel ds)
    {
        topOffset = ds.readFloat();
        leftOffset = ds.readFloat();
        mScaleX = ds.readFloat();
        mScaleY = ds.readFloat();
        mAngle = ds.readFloat();
        replacedColor = ds.readInt();
        newColor = ds.readInt();
        textureId = ds.readInt();
        alpha = ds.readInt();
        isRotateRight = ds.readByte() == 1;
        isRotateLeft = ds.readByte() == 1;
        isFlipHorizontal = ds.readByte() == 1;
        isFlipVertical = ds.readByte() == 1;
        borderColor = ds.readInt();
        borderSize = ds.readInt();
        filePath = ds.readString();
        resId = ds.readInt();
        id = ds.readInt();
        mX = ds.readFloat();
        mY = ds.readFloat();
        mGlowAlpha = ds.readInt();
        mGlowSize = ds.readFloat();
        // ServiceLocator.getContext() must return a context when the parcel is read, because its
        // class loader is used to load the Uri class named in the parcel.
        uri = ds.readParcelable(ServiceLocator.getContext().getClassLoader());
        mGlowColor = ds.readInt();
        isPng = ds.readByte() == 1;
        isDecor = ds.readByte() == 1;
        isColored = ds.readByte() == 1;
        isReplaceColor = ds.readByte() == 1;
        diff = ds.readFloat();
        maskAlgorithmCookie = (MaskAlgorithmCookie) ds.readSerializable();
        xfermodeIndex = ds.readInt();
        uniqueId = (UUID) ds.readSerializable();
    }

    /**
     * Zero, because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires a static field with exactly this name; Android looks it up reflectively
     * to rebuild single instances and arrays.
     */
    public static final Parcelable.Creator<SvgCookies> CREATOR = new Parcelable.Creator<SvgCookies>()
    {
        @Override
        public SvgCookies[] newArray(int paramAnonymousInt)
        {
            return createCookiesArray(paramAnonymousInt);
        }

        @Override
        public SvgCookies createFromParcel(Parcel paramAnonymousParcel)
        {
            return createCookies(paramAnonymousParcel);
        }

        public SvgCookies createCookies(Parcel ds)
        {
            return new SvgCookies(ds);
        }

        public SvgCookies[] createCookiesArray(int size)
        {
            return new SvgCookies[size];
        }
    };

    public MaskAlgorithmCookie getMaskAlgorithmCookie() {
        return maskAlgorithmCookie;
    }

    public void setMaskAlgorithmCookie(MaskAlgorithmCookie maskAlgorithmCookie) {
        this.maskAlgorithmCookie = maskAlgorithmCookie;
    }

    public int getXfermodeIndex() {
        return xfermodeIndex;
    }

    public void setXfermodeIndex(int xfermodeIndex) {
        this.xfermodeIndex = xfermodeIndex;
    }

    /**
     * Compares every field, including uniqueId, so two cookies built separately with identical
     * settings are unequal unless their UUIDs match. Floats use Float.compare, so NaN equals NaN
     * while 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so an instance of a subclass never equals a plain
        // SvgCookies.
        if (o == null || getClass() != o.getClass()) return false;

        SvgCookies that = (SvgCookies) o;

        if (Float.compare(that.getTopOffset(), getTopOffset()) != 0) return false;
        if (Float.compare(that.getLeftOffset(), getLeftOffset()) != 0) return false;
        if (Float.compare(that.mScaleX, mScaleX) != 0) return false;
        if (Float.compare(that.mScaleY, mScaleY) != 0) return false;
        if (Float.compare(that.mAngle, mAngle) != 0) return false;
        if (getReplacedColor() != that.getReplacedColor()) return false;
        if (getNewColor() != that.getNewColor()) return false;
        if (getTextureId() != that.getTextureId()) return false;
        if (getAlpha() != that.getAlpha()) return false;
        if (isRotateRight != that.isRotateRight) return false;
        if (isRotateLeft != that.isRotateLeft) return false;
        if (isFlipHorizontal() != that.isFlipHorizontal()) return false;
        if (isFlipVertical() != that.isFlipVertical()) return false;
        if (getBorderColor() != that.getBorderColor()) return false;
        if (getBorderSize() != that.getBorderSize()) return false;
        if (isPng != that.isPng) return false;
        if (isDecor != that.isDecor) return false;
        if (isColored != that.isColored) return false;
        if (isReplaceColor != that.isReplaceColor) return false;
        if (getResId() != that.getResId()) return false;
        if (getId() != that.getId()) return false;
        if (Float.compare(that.mX, mX) != 0) return false;
        if (Float.compare(that.mY, mY) != 0) return false;
        if (Float.compare(that.getDiff(), getDiff()) != 0) return false;
        if (mGlowAlpha != that.mGlowAlpha) return false;
        if (Float.compare(that.mGlowSize, mGlowSize) != 0) return false;
        if (mGlowColor != that.mGlowColor) return false;
        if (getXfermodeIndex() != that.getXfermodeIndex()) return false;
        if (getFilePath() != null ? !getFilePath().equals(that.getFilePath()) : that.getFilePath() != null)
            return false;
        if (getUri() != null ? !getUri().equals(that.getUri()) : that.getUri() != null)
            return false;
        if (getUniqueId() != null ? !getUniqueId().equals(that.getUniqueId()) : that.getUniqueId() != null)
            return false;
        return getMaskAlgorithmCookie() != null ? getMaskAlgorithmCookie().equals(that.getMaskAlgorithmCookie()) : that.getMaskAlgorithmCookie() == null;
    }

    /**
     * Combines every field that equals compares, multiplying by 31 at each step and wrapping on
     * int overflow. A float that compares equal to +0.0f, including -0.0f, contributes 0. That
     * stays consistent with equals, which only needs equal objects to share a hash.
     */
    @Override
    public int hashCode() {
        int result;
        result = (getTopOffset() != +0.0f ? Float.floatToIntBits(getTopOffset()) : 0);
        result = 31 * result + (getLeftOffset() != +0.0f ? Float.floatToIntBits(getLeftOffset()) : 0);
        result = 31 * result + (mScaleX != +0.0f ? Float.floatToIntBits(mScaleX) : 0);
        result = 31 * result + (mScaleY != +0.0f ? Float.floatToIntBits(mScaleY) : 0);
        result = 31 * result + (mAngle != +0.0f ? Float.floatToIntBits(mAngle) : 0);
        result = 31 * result + getReplacedColor();
        result = 31 * result + getNewColor();
        result = 31 * result + getTextureId();
        result = 31 * result + getAlpha();
        result = 31 * result + (isRotateRight ? 1 : 0);
        result = 31 * result + (isRotateLeft ? 1 : 0);
        result = 31 * result + (isFlipHorizontal() ? 1 : 0);
        result = 31 * result + (isFlipVertical() ? 1 : 0);
        result = 31 * result + getBorderColor();
        result = 31 * result + getBorderSize();
        result = 31 * result + (isPng ? 1 : 0);
        result = 31 * result + (isDecor ? 1 : 0);
        result = 31 * result + (isColored ? 1 : 0);
        result = 31 * result + (isReplaceColor ? 1 : 0);
        result = 31 * result + (getFilePath() != null ? getFilePath().hashCode() : 0);
        result = 31 * result + (getUri() != null ? getUri().hashCode() : 0);
        result = 31 * result + getResId();
        result = 31 * result + getId();
        result = 31 * result + (mX != +0.0f ? Float.floatToIntBits(mX) : 0);
        result = 31 * result + (mY != +0.0f ? Float.floatToIntBits(mY) : 0);
        result = 31 * result + (getDiff() != +0.0f ? Float.floatToIntBits(getDiff()) : 0);
        result = 31 * result + (getUniqueId() != null ? getUniqueId().hashCode() : 0);
        result = 31 * result + mGlowAlpha;
        result = 31 * result + (mGlowSize != +0.0f ? Float.floatToIntBits(mGlowSize) : 0);
        result = 31 * result + mGlowColor;
        result = 31 * result + (getMaskAlgorithmCookie() != null ? getMaskAlgorithmCookie().hashCode() : 0);
        result = 31 * result + getXfermodeIndex();
        return result;
    }

    /**
     * Adds to the angle without wrapping, so repeated calls can go past 360 or below 0; unlike the
     * rotate methods, it changes neither offsets nor scale.
     */
    public void incAngle(float angle) {
        mAngle += angle;
    }
}
