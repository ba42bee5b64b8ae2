/*
 * Holds the settings of one styled text item for the text editor: the text, its geometry, fill,
 * border, glow, shadow, background shape, bubble, mask, mirror and per-key colour map. Instances
 * move between components in three ways. Parcelable writes and reads the fields in one fixed order
 * through writeToParcel and the Parcel constructor. Serializable is Java serialization, which
 * skips the transient typeface and history. StyleSerializer turns only a style subset into compact
 * Gson JSON, leaving out values at their defaults, and restores those defaults when reading.
 * equals, hashCode and isStyleEqual decide when two cookies count as the same.
 */
package com.ixlevia.photostudio.data;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;
import com.ixlevia.photostudio.visual.components.TextPathDetails;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable value object with plain getters and setters. Getters such as getCharColors and
 * getTextPathCookie hand back the stored objects themselves, so a caller that changes them changes
 * this cookie too. Several field initializers call ServiceLocator's resource loader, so it must be
 * ready before any constructor runs, including the Parcel and copy constructors.
 */
public class TextCookie implements Parcelable, Serializable {
    /**
     * Changing this value makes Java deserialization of previously serialized cookies fail with
     * InvalidClassException, because the stream's UID no longer matches.
     */
    private static final long serialVersionUID = 4609156810817053209L;

    /**
     * Epoch milliseconds, set by the no-argument setLastUsed from System.currentTimeMillis. It is
     * parcelled and copied, but equals and hashCode ignore it.
     */
    private long lastUsed;
    /**
     * Parcelled and copied like lastUsed, and ignored by equals, hashCode and isStyleEqual, so two
     * cookies with different ids can still be equal.
     */
    private long id;

    private int fontIndex;
    private int fontId;
    /**
     * -1 means no texture. The JSON writer treats any negative value as unset and then falls back
     * to gradientId, and then to the plain colour.
     */
    private int textureId = -1;
    /**
     * Alpha on a 0..255 scale, with 255 as the default. The JSON writer omits 255 and the reader
     * puts 255 back when the key is missing, so the default survives a round trip.
     */
    private int textureAlpha = 255;
    private int gradientId = -1;
    private int gradientAlpha = 255;
    /**
     * Kept apart from the alpha inside color. When reading JSON, a present colorAlpha is also
     * folded into color through TextEditorComponent.applyColorAlpha.
     */
    private int colorAlpha = 255;
    private int mShadowRadius = 0;
    private int mShadowAlpha = 255;
    /**
     * Defaults to 0 in a fresh instance. The JSON reader instead sets 100 whenever glowSize is
     * present and glowAlpha is absent, matching the writer, which skips glowAlpha only when it
     * equals 100.
     */
    private int mGlowAlpha;
    private int mGlowColor;

    private int templateId;

    private float fontSize;
    private float rotateAngle;
    private float width;
    private float height;
    private float cx;
    private float cy;
    /**
     * Starts as an empty string, but setText and Parcel.readString can make it null. equals and
     * hashCode handle null, while isSameStyleAndText treats a null text as never matching.
     */
    private String text = "";
    private int linesCount;

    /**
     * Transient, and never written to a Parcel or copied by the copy constructor. Every path that
     * rebuilds a cookie leaves it null until setFontType is called.
     */
    private transient Typeface typeface;
    /**
     * Evaluated for each new instance: the loader's TEXT_EDITOR_FILL_COLOR value is passed through
     * TextEditorActivity.toOpaqueColor. Constructors that assign color afterwards overwrite this
     * value.
     */
    private int color = TextEditorActivity.toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_FILL_COLOR"));

    /**
     * Compared by reference in isStyleEqual, which is enough because Layout.Alignment is an enum.
     */
    private Layout.Alignment fontAlign = Layout.Alignment.ALIGN_CENTER;

    private float borderSize;
    private int borderColor = TextEditorActivity.toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BORDER_COLOR"));
    private int borderColorAlpha = 255;
    private int borderTextureId = -1;
    private int borderGradientId = -1;

    /**
     * The Parcelable factory the framework uses to rebuild cookies. createFromParcel delegates to
     * the Parcel constructor, which must read fields in exactly the order writeToParcel wrote
     * them.
     */
    public static final Parcelable.Creator<TextCookie> CREATOR = new Parcelable.Creator<TextCookie>() {
        @Override
        public TextCookie createFromParcel(final Parcel in) {
            return new TextCookie(in);
        }

        @Override
        public TextCookie[] newArray(final int size) {
            return new TextCookie[size];
        }
    };

    /**
     * While this stays NONE, the JSON writer skips the whole background block: draw type,
     * background colour and opacity.
     */
    private DrawFigureBgHelper.ShapeType mShapeType = DrawFigureBgHelper.ShapeType.NONE;
    private DrawFigureBgHelper.DrawType mDrawType = DrawFigureBgHelper.DrawType.COLOR;
    private int mBackgroundTextureId = -1;
    /**
     * Defaults to 1 rather than 0. It is parcelled and compared, but the JSON form never carries
     * it, so a cookie read from JSON always has 1.
     */
    private int mBackgroundBlurRadius = 1;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mBackgroundOpacity = 255;
    /**
     * Default 0.03. It takes part in equals, hashCode and Parcel transfer, but not in the JSON
     * style form.
     */
    private float mThickness = 0.03f;
    private float mBackgroundPadding = 0.0f;
    private float mLineSpacingMultiplier = 1.0f;
    private float mLetterSpacingMultiplier = 0;
    private float textLeft;
    private float textTop;
    private int bmpWidth;
    private int bmpHeight;
    /**
     * -1 by default; bubbleColor and the other bubble fields that follow are parcelled but absent
     * from the JSON style form.
     */
    private int bubbleId = -1;
    /**
     * Compared by isStyleEqual and mixed into hashCode, but not written by writeToParcel or
     * assigned by the copy constructor. Both of those paths therefore leave it at 0.
     */
    private int bubbleReplacedColor;
    private int bubbleColor = TextEditorActivity.toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_COLOR"));
    private int bubbleColorAlpha = 255;
    /**
     * Parcelled and copied, but ignored by equals and hashCode, so moving the lamp does not make
     * two cookies unequal.
     */
    private float lampX, lampY;

    private float mGlowSize;

    /**
     * fontUri and the other Uri fields are parcelled with writeParcelable. None of them takes part
     * in equality.
     */
    private Uri fontUri;
    private Uri textureUri;
    private Uri backgroundUri;
    private boolean isVertical;
    private Uri bubbleUri;
    private Uri bubbleMaskUri;
    private int bubbleBorderColor = TextEditorActivity.toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_BORDER_COLOR"));
    private float bubbleBorderSize;
    private int bubbleGlowColor = TextEditorActivity.toOpaqueColor(ServiceLocator.getResourceLoader().getIntOrZero("TEXT_EDITOR_BUBBLE_GLOW_COLOR"));
    private int bubbleGlowAlpha = 255;
    private float bubbleGlowSize;
    private boolean bubbleFlipHorizontal;
    private boolean bubbleFlipVertical;

    /**
     * Parcelled as a nested Parcelable and deep-copied by the copy constructor through the
     * TextPathCookie copy constructor. isStyleEqual does not compare it.
     */
    private TextPathDetails.TextPathCookie mTextPathCookie;

    private Uri textureBorderUri;
    /**
     * An Integer-to-Integer colour map compared by compareMultiColor and parcelled with
     * writeSerializable. The copy constructor shares the same map instance instead of duplicating
     * it.
     */
    private HashMap<Integer, Integer> charColors;

    private float shaderXOffset;
    private float shaderYOffset;
    private float shaderScale = 1.0f;
    private boolean isFlipHorizontal;
    private boolean isFlipVertical;

    private String defaultFontFamily;
    private int defaultFontStyle;

    private int maskId;
    private int maskOpacity = 255;
    private boolean isMaskFlipH;
    private boolean isMaskFlipV;
    private float maskXOffset;
    private float maskYOffset;
    private float maskScale = 1.0f;
    private int maskSide;
    /**
     * Assigned a fresh random value only by the long public constructor. The Parcel constructor
     * restores it, and the no-argument and copy constructors leave it null unless setUniqueId is
     * called.
     */
    private UUID uniqueId;
    private float shadowAngle;
    private float shadowDistance;

    /**
     * Written to JSON under the key multiColor only when it is not NONE.
     */
    private TextEditorMagicTemplate.MultiColorType multiColorType = TextEditorMagicTemplate.MultiColorType.NONE;

    /**
     * The four mirror fields are appended near the end of the Parcel layout and take part in
     * isStyleEqual and hashCode.
     */
    private boolean mirrorMode;
    private int mirrorAlpha;
    private float mirrorY;
    private int mirrorLevel;

    /**
     * Defaults to 1.0f. It is the last value in the Parcel layout, so any new parcelled field has
     * to be appended after it in both writeToParcel and the Parcel constructor.
     */
    private float scaleX = 1.0f;

    /**
     * Transient and never parcelled or copied. getHistory lazily creates it when it is still null.
     */
    private transient Vector<TextCookie> history;

    /**
     * Produces a cookie with only the declared defaults; uniqueId stays null. createStyle and the
     * JSON reader start from this constructor and then apply setters.
     */
    public TextCookie() {
    }

    /**
     * Sets the basic text, fill, border, shadow and glow values. It serves only as the first step
     * of the long public constructor and does not assign uniqueId.
     */
    private TextCookie(float fontSize, float cx, float cy, float rotateAngle, String text,
                       float width, float height, int linesCount, Typeface typeface, int color,
                       Layout.Alignment fontAlign, float borderSize, int borderColor,
                       int textureId, int textureAlpha, int gradientId, int gradientAlpha,
                       float shadowAngle, float shadowDistance, int mShadowRadius, int mShadowAlpha,
                       float mGlowSize, int mGlowAlpha, int mGlowColor, float mLineSpacingMultiplier,
                       float mThickness) {
        this.fontSize = fontSize;
        this.rotateAngle = rotateAngle;
        this.width = width;
        this.height = height;
        this.cx = cx;
        this.cy = cy;
        this.text = text;
        this.linesCount = linesCount;
        this.typeface = typeface;
        this.color = color;
        this.fontAlign = fontAlign;
        this.borderSize = borderSize;
        this.borderColor = borderColor;
        this.textureId = textureId;
        this.textureAlpha = textureAlpha;
        this.gradientId = gradientId;
        this.gradientAlpha = gradientAlpha;
        this.shadowAngle = shadowAngle;
        this.shadowDistance = shadowDistance;
        this.mShadowRadius = mShadowRadius;
        this.mShadowAlpha = mShadowAlpha;
        this.mGlowSize = mGlowSize;
        this.mGlowAlpha = mGlowAlpha;
        this.mGlowColor = mGlowColor;
        this.mLineSpacingMultiplier = mLineSpacingMultiplier;
        this.mThickness = mThickness;
    }

    /**
     * Builds a fully specified cookie and gives it a new random uniqueId. The parameter list takes
     * bmpHeight before bmpWidth, so callers must pass the height first even though the fields are
     * declared width first.
     */
    public TextCookie(final float fontSize, final float cx, final float cy, final float rotateAngle, final String text,
                      final float width, final float height, final int linesCount, final Typeface typeface, final int color,
                      final Layout.Alignment fontAlign, final float borderSize, final int borderColor, final int textureId,
                      final int textureAlpha, final int gradientId, final int gradientAlpha, final float shadowAngle,
                      final float shadowDistance, final int mShadowRadius, final int mShadowAlpha,
                      final DrawFigureBgHelper.ShapeType shapeType, final DrawFigureBgHelper.DrawType drawType,
                      final int backgroundTextureId, final int backgroundBlurRadius, final int backgroundColor,
                      final int mBackgroundOpacity, final float mThickness, final float mBackgroundPadding,
                      final float textLeft, final float textTop, final float lampX, final float lampY,
                      final int colorAlpha, final int borderColorAlpha, final float mGlowSize, final int mGlowAlpha,
                      final int mGlowColor, final float mLineSpacingMultiplier, final int bubbleId,
                      final int bubbleColor, final int bubbleColorAlpha, final int bubbleBorderColor, final float bubbleBorderSize,
                      final int bubbleGlowColor, final int bubbleGlowAlpha, final float bubbleGlowSize, final boolean bubbleFlipHorizontal,
                      final boolean bubbleFlipVertical, final TextPathDetails.TextPathCookie mTextPathCookie,
                      final int bmpHeight, final int bmpWidth, final int borderTextureId, final int borderGradientId,
                      final float shaderXOffset, final float shaderYOffset, final float shaderScale) {
        // Delegates the shared text and style values to the private constructor, then assigns the
        // background, bubble, path, border-source and shader fields here.
        this(fontSize, cx, cy, rotateAngle, text, width, height, linesCount, typeface, color, fontAlign,
                borderSize, borderColor, textureId, textureAlpha, gradientId, gradientAlpha,
                shadowAngle, shadowDistance, mShadowRadius, mShadowAlpha, mGlowSize, mGlowAlpha, mGlowColor, mLineSpacingMultiplier, mThickness);

        this.mShapeType = shapeType;
        this.mDrawType = drawType;
        this.mBackgroundTextureId = backgroundTextureId;
        this.mBackgroundBlurRadius = backgroundBlurRadius;
        this.mBackgroundColor = backgroundColor;
        this.mBackgroundOpacity = mBackgroundOpacity;
        this.mThickness = mThickness;
        this.mBackgroundPadding = mBackgroundPadding;
        this.textLeft = textLeft;
        this.textTop = textTop;
        this.lampX = lampX;
        this.lampY = lampY;
        this.colorAlpha = colorAlpha;
        this.borderColorAlpha = borderColorAlpha;
        this.bubbleId = bubbleId;
        this.bubbleColor = bubbleColor;
        this.bubbleColorAlpha = bubbleColorAlpha;
        this.bubbleBorderColor = bubbleBorderColor;
        this.bubbleBorderSize = bubbleBorderSize;
        this.bubbleGlowColor = bubbleGlowColor;
        this.bubbleGlowAlpha = bubbleGlowAlpha;
        this.bubbleGlowSize = bubbleGlowSize;
        this.bubbleFlipHorizontal = bubbleFlipHorizontal;
        this.bubbleFlipVertical = bubbleFlipVertical;
        this.mTextPathCookie = mTextPathCookie;
        this.bmpWidth = bmpWidth;
        this.bmpHeight = bmpHeight;
        this.borderTextureId = borderTextureId;
        this.borderGradientId = borderGradientId;
        this.shaderXOffset = shaderXOffset;
        this.shaderYOffset = shaderYOffset;
        this.shaderScale = shaderScale;
        // Each cookie built through this constructor gets a distinct random identifier. It is the
        // only constructor shown that creates one.
        uniqueId = UUID.randomUUID();
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Inserting, removing or
     * reordering a read without the matching write shifts every later value and corrupts the
     * cookie. Fields that are never written, such as typeface, bubbleReplacedColor, bubbleUri and
     * bubbleMaskUri, keep their declared defaults.
     */
    public TextCookie(final Parcel in) {
        // This class's own loader is passed to readValue and readParcelable so the enum values and
        // the nested Parcelables can be resolved.
        final ClassLoader classLoader = TextCookie.class.getClassLoader();
        textureId = in.readInt();
        textureAlpha = in.readInt();
        gradientId = in.readInt();
        gradientAlpha = in.readInt();
        colorAlpha = in.readInt();
        mShadowRadius = in.readInt();
        mShadowAlpha = in.readInt();
        fontSize = in.readFloat();
        rotateAngle = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        cx = in.readFloat();
        cy = in.readFloat();
        text = in.readString();
        linesCount = in.readInt();
        bmpWidth = in.readInt();
        bmpHeight = in.readInt();
        color = in.readInt();
        // readValue returns the enum that writeValue stored, or null if null was written. The cast
        // is needed because readValue returns Object.
        fontAlign = (Layout.Alignment) in.readValue(classLoader);
        borderSize = in.readFloat();
        borderColor = in.readInt();
        borderColorAlpha = in.readInt();
        mShapeType = (DrawFigureBgHelper.ShapeType) in.readValue(classLoader);
        mDrawType = (DrawFigureBgHelper.DrawType) in.readValue(classLoader);
        mBackgroundTextureId = in.readInt();
        mBackgroundBlurRadius = in.readInt();
        mBackgroundColor = in.readInt();
        mBackgroundOpacity = in.readInt();
        mThickness = in.readFloat();
        mBackgroundPadding = in.readFloat();
        // The two long values sit between float reads. A mismatch here would misalign all the
        // remaining fields.
        lastUsed = in.readLong();
        id = in.readLong();
        fontIndex = in.readInt();
        textLeft = in.readFloat();
        textTop = in.readFloat();
        lampX = in.readFloat();
        lampY = in.readFloat();
        mGlowSize = in.readFloat();
        mGlowAlpha = in.readInt();
        fontId = in.readInt();
        fontUri = in.readParcelable(classLoader);
        defaultFontFamily = in.readString();
        defaultFontStyle = in.readInt();
        textureUri = in.readParcelable(classLoader);
        backgroundUri = in.readParcelable(classLoader);
        mGlowColor = in.readInt();
        mLineSpacingMultiplier = in.readFloat();
        // Booleans travel as one byte: 1 is true and any other value is false.
        isVertical = (in.readByte() == 1);
        bubbleId = in.readInt();
        bubbleColor = in.readInt();
        bubbleColorAlpha = in.readInt();
        bubbleBorderColor = in.readInt();
        bubbleBorderSize = in.readFloat();
        bubbleGlowColor = in.readInt();
        bubbleGlowAlpha = in.readInt();
        bubbleGlowSize = in.readFloat();
        bubbleFlipHorizontal = (in.readByte() == 1);
        bubbleFlipVertical = (in.readByte() == 1);
        mTextPathCookie = in.readParcelable(classLoader);
        borderTextureId = in.readInt();
        borderGradientId = in.readInt();
        textureBorderUri = in.readParcelable(classLoader);
        // An unchecked cast of the map that writeSerializable stored; a null map comes back as
        // null.
        charColors = (HashMap<Integer, Integer>) in.readSerializable();
        shaderXOffset = in.readFloat();
        shaderYOffset = in.readFloat();
        shaderScale = in.readFloat();
        isFlipHorizontal = (in.readByte() == 1);
        isFlipVertical = (in.readByte() == 1);
        maskId = in.readInt();
        maskOpacity = in.readInt();
        isMaskFlipH = (in.readByte() == 1);
        isMaskFlipV = (in.readByte() == 1);
        maskXOffset = in.readFloat();
        maskYOffset = in.readFloat();
        maskScale = in.readFloat();
        maskSide = in.readInt();
        // Restored from the serialized UUID. Cookies written without one come back with a null
        // uniqueId.
        uniqueId = (UUID) in.readSerializable();
        templateId = in.readInt();
        shadowAngle = in.readFloat();
        shadowDistance = in.readFloat();
        multiColorType = (TextEditorMagicTemplate.MultiColorType) in.readValue(classLoader);
        mLetterSpacingMultiplier = in.readFloat();

        mirrorMode = in.readByte() == 1;
        mirrorAlpha = in.readInt();
        mirrorY = in.readFloat();
        mirrorLevel = in.readInt();

        // The final read; it pairs with the last write in writeToParcel.
        scaleX = in.readFloat();
    }

    /**
     * Copies the parcelled fields from another cookie. The text path is deep-copied, while the
     * charColors map and the Uri objects are shared with the source. typeface, history, uniqueId,
     * bubbleReplacedColor, bubbleUri and bubbleMaskUri are not assigned here, so the copy keeps
     * their declared defaults.
     */
    public TextCookie(TextCookie cookie) {
        this.textureId = cookie.textureId;
        this.textureAlpha = cookie.textureAlpha;
        this.gradientId = cookie.gradientId;
        this.gradientAlpha = cookie.gradientAlpha;
        this.colorAlpha = cookie.colorAlpha;
        this.mShadowRadius = cookie.mShadowRadius;
        this.mShadowAlpha = cookie.mShadowAlpha;
        this.fontSize = cookie.fontSize;
        this.rotateAngle = cookie.rotateAngle;
        this.width = cookie.width;
        this.height = cookie.height;
        this.cx = cookie.cx;
        this.cy = cookie.cy;
        this.text = cookie.text;
        this.linesCount = cookie.linesCount;
        this.bmpWidth = cookie.bmpWidth;
        this.bmpHeight = cookie.bmpHeight;
        this.color = cookie.color;
        this.fontAlign = cookie.fontAlign;
        this.borderSize = cookie.borderSize;
        this.borderColor = cookie.borderColor;
        this.borderColorAlpha = cookie.borderColorAlpha;
        this.mShapeType = cookie.mShapeType;
        this.mDrawType = cookie.mDrawType;
        this.mBackgroundTextureId = cookie.mBackgroundTextureId;
        this.mBackgroundBlurRadius = cookie.mBackgroundBlurRadius;
        this.mBackgroundColor = cookie.mBackgroundColor;
        this.mBackgroundOpacity = cookie.mBackgroundOpacity;
        this.mThickness = cookie.mThickness;
        this.mBackgroundPadding = cookie.mBackgroundPadding;
        this.lastUsed = cookie.lastUsed;
        this.id = cookie.id;
        this.fontIndex = cookie.fontIndex;
        this.textLeft = cookie.textLeft;
        this.textTop = cookie.textTop;
        this.lampX = cookie.lampX;
        this.lampY = cookie.lampY;
        this.mGlowSize = cookie.mGlowSize;
        this.mGlowAlpha = cookie.mGlowAlpha;
        this.fontId = cookie.fontId;
        this.fontUri = cookie.fontUri;
        this.defaultFontFamily = cookie.defaultFontFamily;
        this.defaultFontStyle = cookie.defaultFontStyle;
        this.textureUri = cookie.textureUri;
        this.backgroundUri = cookie.backgroundUri;
        this.mGlowColor = cookie.mGlowColor;
        this.mLineSpacingMultiplier = cookie.mLineSpacingMultiplier;
        this.isVertical = cookie.isVertical;
        this.bubbleId = cookie.bubbleId;
        this.bubbleColor = cookie.bubbleColor;
        this.bubbleColorAlpha = cookie.bubbleColorAlpha;
        this.bubbleBorderColor = cookie.bubbleBorderColor;
        this.bubbleBorderSize = cookie.bubbleBorderSize;
        this.bubbleGlowColor = cookie.bubbleGlowColor;
        this.bubbleGlowAlpha = cookie.bubbleGlowAlpha;
        this.bubbleGlowSize = cookie.bubbleGlowSize;
        this.bubbleFlipHorizontal = cookie.bubbleFlipHorizontal;
        this.bubbleFlipVertical = cookie.bubbleFlipVertical;
        // A new TextPathCookie is made so that editing the copy's path leaves the source
        // unchanged. A null path stays null.
        this.mTextPathCookie = cookie.mTextPathCookie == null ? null : new TextPathDetails.TextPathCookie(cookie.mTextPathCookie);
        // These getter calls read the same fields already assigned directly above, so the copy's
        // values do not change.
        this.bmpWidth = cookie.getBmpWidth();
        this.bmpHeight = cookie.getBmpHeight();
        this.borderTextureId = cookie.getBorderTextureId();
        this.borderGradientId = cookie.getBorderGradientId();
        this.textureBorderUri = cookie.textureBorderUri;
        // Only the reference is copied, so a later change to either cookie's map through
        // getCharColors shows up in both.
        this.charColors = cookie.getCharColors();
        this.shaderXOffset = cookie.getShaderXOffset();
        this.shaderYOffset = cookie.getShaderYOffset();
        this.shaderScale = cookie.shaderScale;
        this.isFlipHorizontal = cookie.isFlipHorizontal;
        this.isFlipVertical = cookie.isFlipVertical;
        this.maskId = cookie.maskId;
        this.maskOpacity = cookie.maskOpacity;
        this.isMaskFlipH = cookie.isMaskFlipH;
        this.isMaskFlipV = cookie.isMaskFlipV;
        this.maskXOffset = cookie.maskXOffset;
        this.maskYOffset = cookie.maskYOffset;
        this.maskScale = cookie.maskScale;
        this.maskSide = cookie.maskSide;
        this.templateId = cookie.templateId;
        this.shadowAngle = cookie.shadowAngle;
        this.shadowDistance = cookie.shadowDistance;
        this.multiColorType = cookie.multiColorType;
        this.mLetterSpacingMultiplier = cookie.mLetterSpacingMultiplier;

        this.mirrorMode = cookie.mirrorMode;
        this.mirrorAlpha = cookie.mirrorAlpha;
        this.mirrorY = cookie.mirrorY;
        this.mirrorLevel = cookie.mirrorLevel;

        this.scaleX = cookie.scaleX;
    }

    /**
     * Checks this cookie's charColors against another map: true when both are null, false when
     * only one is null, and otherwise true when each key of this map is present in newCharColors
     * with an equal value.
     */
    private boolean compareMultiColor(HashMap<Integer, Integer> newCharColors) {
        // Two null maps count as equal, so cookies that never received per-key colours compare
        // equal on this part.
        if (charColors == null && newCharColors == null) return true;
        if (charColors == null || newCharColors == null) return false;

        // The loop walks only this map's keys. Example: this {0→red} against other {0→red, 1→blue}
        // returns true, because key 1 is never looked at.
        for (Integer i : charColors.keySet()) {
            Integer charColor = charColors.get(i);
            if (!newCharColors.containsKey(i)
                    || (charColor == null ? newCharColors.get(i) != null : !charColor.equals(newCharColors.get(i)))) {
                return false;
            }
        }

        return true;
    }

    /**
     * A preset factory. It starts from the default constructor, sets the two gradient ids and uses
     * a border size of 20 converted through TextEditorActivity.toNormalizedSize.
     */
    public static TextCookie createStyle(int fontId, int gradientId, int borderGradientId) {
        TextCookie cookie = new TextCookie();
        cookie.setId(fontId);
        cookie.setGradientId(gradientId);
        cookie.setBorderGradientId(borderGradientId);
        // The raw 20 is passed through toNormalizedSize before it is stored, so borderSize holds
        // the normalized value rather than 20.
        cookie.setBorderSize(TextEditorActivity.toNormalizedSize(20f));
        return cookie;
    }

    /**
     * Same as the three-argument preset, with gradient alpha and shadow values added.
     */
    public static TextCookie createStyle(int fontId, int gradientId, int borderGradientId, int gradientAlpha, int shadowAlpha, int shadowRadius, int shadowAngle, int shadowDistance) {
        TextCookie cookie = new TextCookie();
        cookie.setId(fontId);
        cookie.setGradientId(gradientId);
        cookie.setBorderGradientId(borderGradientId);
        cookie.setBorderSize(TextEditorActivity.toNormalizedSize(20f));
        cookie.setGradientAlpha(gradientAlpha);
        cookie.setShadowAlpha(shadowAlpha);
        cookie.setShadowRadius(shadowRadius);
        // shadowAngle and shadowDistance arrive as ints and are widened to float by the setters;
        // for example, 45 is stored as 45.0f.
        cookie.setShadowAngle(shadowAngle);
        cookie.setShadowDistance(shadowDistance);
        return cookie;
    }
    
    /**
     * Returns 0, telling the Parcelable framework that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor mirrors read for read.
     * typeface, history, bubbleReplacedColor, bubbleUri and bubbleMaskUri are not written.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(textureId);
        dest.writeInt(textureAlpha);
        dest.writeInt(gradientId);
        dest.writeInt(gradientAlpha);
        dest.writeInt(colorAlpha);
        dest.writeInt(mShadowRadius);
        dest.writeInt(mShadowAlpha);
        dest.writeFloat(fontSize);
        dest.writeFloat(rotateAngle);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeFloat(cx);
        dest.writeFloat(cy);
        // writeString accepts null, and readString then returns null, so a null text survives the
        // trip.
        dest.writeString(text);
        dest.writeInt(linesCount);
        dest.writeInt(bmpWidth);
        dest.writeInt(bmpHeight);
        dest.writeInt(color);
        // Enum fields go through writeValue, which also records their type so readValue can
        // rebuild them.
        dest.writeValue(fontAlign);
        dest.writeFloat(borderSize);
        dest.writeInt(borderColor);
        dest.writeInt(borderColorAlpha);
        dest.writeValue(mShapeType);
        dest.writeValue(mDrawType);
        dest.writeInt(mBackgroundTextureId);
        dest.writeInt(mBackgroundBlurRadius);
        dest.writeInt(mBackgroundColor);
        dest.writeInt(mBackgroundOpacity);
        dest.writeFloat(mThickness);
        dest.writeFloat(mBackgroundPadding);
        dest.writeLong(lastUsed);
        dest.writeLong(id);
        dest.writeInt(fontIndex);
        dest.writeFloat(textLeft);
        dest.writeFloat(textTop);
        dest.writeFloat(lampX);
        dest.writeFloat(lampY);
        dest.writeFloat(mGlowSize);
        dest.writeInt(mGlowAlpha);
        dest.writeInt(fontId);
        // writeParcelable(null, ...) writes a null marker that readParcelable turns back into
        // null, so unset Uris and a missing text path need no special handling.
        dest.writeParcelable(fontUri, flags);
        dest.writeString(defaultFontFamily);
        dest.writeInt(defaultFontStyle);
        dest.writeParcelable(textureUri, flags);
        dest.writeParcelable(backgroundUri, flags);
        dest.writeInt(mGlowColor);
        dest.writeFloat(mLineSpacingMultiplier);
        dest.writeByte((byte) (isVertical ? 1 : 0));
        dest.writeInt(bubbleId);
        dest.writeInt(bubbleColor);
        dest.writeInt(bubbleColorAlpha);
        dest.writeInt(bubbleBorderColor);
        dest.writeFloat(bubbleBorderSize);
        dest.writeInt(bubbleGlowColor);
        dest.writeInt(bubbleGlowAlpha);
        dest.writeFloat(bubbleGlowSize);
        dest.writeByte((byte) (bubbleFlipHorizontal ? 1 : 0));
        dest.writeByte((byte) (bubbleFlipVertical ? 1 : 0));
        dest.writeParcelable(mTextPathCookie, flags);
        dest.writeInt(borderTextureId);
        dest.writeInt(borderGradientId);
        dest.writeParcelable(textureBorderUri, flags);
        // The map is written with Java serialization inside the parcel. The Parcel constructor
        // reads it back with readSerializable and an unchecked cast.
        dest.writeSerializable(charColors);
        dest.writeFloat(shaderXOffset);
        dest.writeFloat(shaderYOffset);
        dest.writeFloat(shaderScale);
        dest.writeByte((byte) (isFlipHorizontal ? 1 : 0));
        dest.writeByte((byte) (isFlipVertical ? 1 : 0));
        dest.writeInt(maskId);
        dest.writeInt(maskOpacity);
        dest.writeByte((byte) (isMaskFlipH ? 1 : 0));
        dest.writeByte((byte) (isMaskFlipV ? 1 : 0));
        dest.writeFloat(maskXOffset);
        dest.writeFloat(maskYOffset);
        dest.writeFloat(maskScale);
        dest.writeInt(maskSide);
        dest.writeSerializable(uniqueId);
        dest.writeInt(templateId);
        dest.writeFloat(shadowAngle);
        dest.writeFloat(shadowDistance);
        dest.writeValue(multiColorType);
        dest.writeFloat(mLetterSpacingMultiplier);

        // The mirror fields follow the letter spacing value. Their order here has to match the
        // Parcel constructor.
        dest.writeByte((byte) (mirrorMode ? 1 : 0));
        dest.writeInt(mirrorAlpha);
        dest.writeFloat(mirrorY);
        dest.writeInt(mirrorLevel);

        // The last value written. New fields belong after it, with the matching read added after
        // the scaleX read.
        dest.writeFloat(scaleX);
    }

    /**
     * Two cookies are equal when the position, size, rotation, font size, text, padding, text
     * origin and vertical flag match and isStyleEqual agrees. Fields such as id, lastUsed,
     * uniqueId, templateId, the lamp position, the bitmap size, the Uris and the text path are not
     * compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means an instance of a subclass never equals a plain TextCookie,
        // and the reverse.
        if (o == null || getClass() != o.getClass()) return false;

        TextCookie that = (TextCookie) o;

        // Float.compare is used instead of ==, so NaN equals NaN, while 0.0f and -0.0f count as
        // different because Float.compare(0.0f, -0.0f) returns 1.
        if (Float.compare(that.fontSize, fontSize) != 0) return false;
        if (Float.compare(that.rotateAngle, rotateAngle) != 0) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (Float.compare(width, that.width) != 0) return false;
        if (Float.compare(height, that.height) != 0) return false;
        if (Float.compare(cx, that.cx) != 0) return false;
        if (Float.compare(cy, that.cy) != 0) return false;
        if (Float.compare(mBackgroundPadding, that.mBackgroundPadding) != 0) return false;
        if (Float.compare(textLeft, that.textLeft) != 0) return false;
        if (Float.compare(textTop, that.textTop) != 0) return false;
        if (isVertical != that.isVertical) return false;

        // The remaining style fields and the charColors map are checked by isStyleEqual, which
        // isSameStyleAndText also uses.
        return isStyleEqual(that);
    }

    /**
     * Combines fields with the usual multiply-by-31 scheme. Overflow wraps silently in int
     * arithmetic, which is harmless for hashing.
     */
    @Override
    public int hashCode() {
        // With the defaults the first steps run like this: result starts at textureId -1, then 31
        // × -1 + 255 = 224, then 31 × 224 + gradientId -1 = 6943.
        int result = textureId;
        result = 31 * result + textureAlpha;
        result = 31 * result + gradientId;
        result = 31 * result + gradientAlpha;
        result = 31 * result + colorAlpha;
        result = 31 * result + mShadowRadius;
        result = 31 * result + mShadowAlpha;
        // Both +0.0f and -0.0f compare equal to +0.0f and add 0. Any other float adds its IEEE bit
        // pattern; for example, 1.0f adds 0x3f800000.
        result = 31 * result + (fontSize != +0.0f ? Float.floatToIntBits(fontSize) : 0);
        result = 31 * result + (rotateAngle != +0.0f ? Float.floatToIntBits(rotateAngle) : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + linesCount;
        result = 31 * result + color;
        result = 31 * result + (fontAlign != null ? fontAlign.hashCode() : 0);
        result = 31 * result + (borderSize != +0.0f ? Float.floatToIntBits(borderSize) : 0);
        result = 31 * result + borderColor;
        result = 31 * result + borderColorAlpha;
        result = 31 * result + borderTextureId;
        result = 31 * result + borderGradientId;
        result = 31 * result + (mShapeType != null ? mShapeType.hashCode() : 0);
        result = 31 * result + (mDrawType != null ? mDrawType.hashCode() : 0);
        result = 31 * result + mBackgroundTextureId;
        result = 31 * result + mBackgroundBlurRadius;
        result = 31 * result + mBackgroundColor;
        result = 31 * result + mBackgroundOpacity;
        result = 31 * result + (mThickness != +0.0f ? Float.floatToIntBits(mThickness) : 0);
        result = 31 * result + (mGlowSize != +0.0f ? Float.floatToIntBits(mGlowSize) : 0);
        result = 31 * result + mGlowAlpha;
        result = 31 * result + mGlowColor;
        result = 31 * result + (mLineSpacingMultiplier != +0.0f ? Float.floatToIntBits(mLineSpacingMultiplier) : 0);
        result = 31 * result + (mLetterSpacingMultiplier != +0.0f ? Float.floatToIntBits(mLetterSpacingMultiplier) : 0);
        result = 31 * result + fontId;
        result = 31 * result + (isVertical ? 1 : 0);
        result = 31 * result + bubbleId;
        result = 31 * result + bubbleReplacedColor;
        result = 31 * result + bubbleColor;
        result = 31 * result + bubbleColorAlpha;
        result = 31 * result + bubbleBorderColor;
        result = 31 * result + (bubbleBorderSize != +0.0f ? Float.floatToIntBits(bubbleBorderSize) : 0);
        result = 31 * result + bubbleGlowColor;
        result = 31 * result + bubbleGlowAlpha;
        result = 31 * result + (bubbleGlowSize != +0.0f ? Float.floatToIntBits(bubbleGlowSize) : 0);
        result = 31 * result + (bubbleFlipHorizontal ? 1 : 0);
        result = 31 * result + (bubbleFlipVertical ? 1 : 0);
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
        result = 31 * result + (cx != +0.0f ? Float.floatToIntBits(cx) : 0);
        result = 31 * result + (cy != +0.0f ? Float.floatToIntBits(cy) : 0);
        result = 31 * result + (mBackgroundPadding != +0.0f ? Float.floatToIntBits(mBackgroundPadding) : 0);
        result = 31 * result + (textLeft != +0.0f ? Float.floatToIntBits(textLeft) : 0);
        result = 31 * result + (textTop != +0.0f ? Float.floatToIntBits(textTop) : 0);
        result = 31 * result + (shaderXOffset != +0.0f ? Float.floatToIntBits(shaderXOffset) : 0);
        result = 31 * result + (shaderYOffset != +0.0f ? Float.floatToIntBits(shaderYOffset) : 0);
        result = 31 * result + (shaderScale != +0.0f ? Float.floatToIntBits(shaderScale) : 0);
        result = 31 * result + (isFlipHorizontal ? 1 : 0);
        result = 31 * result + (isFlipVertical ? 1 : 0);
        result = 31 * result + maskId;
        result = 31 * result + maskOpacity;
        result = 31 * result + (maskXOffset != +0.0f ? Float.floatToIntBits(maskXOffset) : 0);
        result = 31 * result + (maskYOffset != +0.0f ? Float.floatToIntBits(maskYOffset) : 0);
        result = 31 * result + (maskScale != +0.0f ? Float.floatToIntBits(maskScale) : 0);
        result = 31 * result + (isMaskFlipH ? 1 : 0);
        result = 31 * result + (isMaskFlipV ? 1 : 0);
        result = 31 * result + (shadowDistance != +0.0f ? Float.floatToIntBits(shadowDistance) : 0);
        result = 31 * result + (shadowAngle != +0.0f ? Float.floatToIntBits(shadowAngle) : 0);
        // Enum hashCode is based on object identity, so this value, and therefore the whole hash,
        // can differ between process runs. It should not be stored or sent anywhere.
        result = 31 * result + (multiColorType != null ? multiColorType.hashCode() : 0);

        result = 31 * result + (mirrorMode ? 1 : 0);
        result = 31 * result + mirrorAlpha;
        result = 31 * result + (mirrorY != +0.0f ? Float.floatToIntBits(mirrorY) : 0);
        result = 31 * result + mirrorLevel;

        // scaleX defaults to 1.0f, so for a default cookie this adds Float.floatToIntBits(1.0f)
        // rather than 0.
        result = 31 * result + (scaleX != +0.0f ? Float.floatToIntBits(scaleX) : 0);

        return result;
    }

    public int getShadowRadius() {
        return mShadowRadius;
    }

    public int getShadowAlpha() {
        return mShadowAlpha;
    }

    public int getBackgroundBlurRadius() {
        return mBackgroundBlurRadius;
    }

    /**
     * Stored as 0 by default. It is parcelled and compared, but the JSON style form does not carry
     * it.
     */
    public float getLetterSpacingMultiplier() {
        return mLetterSpacingMultiplier;    
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getBackgroundOpacity() {
        return mBackgroundOpacity;
    }

    public float getThickness() {
        return mThickness;
    }

    public float getBackgroundPadding() {
        return mBackgroundPadding;
    }

    public int getBackgroundTextureId() {
        return mBackgroundTextureId;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public float getCx() {
        return cx;
    }

    public float getCy() {
        return cy;
    }

    public String getText() {
        return text;
    }

    public int getLinesCount() {
        return linesCount;
    }

    public int getTextureAlpha() {
        return textureAlpha;
    }

    public int getGradientAlpha() {
        return gradientAlpha;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getGradientId() {
        return gradientId;
    }

    public int getColorAlpha() {
        return colorAlpha;
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return mShapeType;
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return mDrawType;
    }

    /**
     * The bitmap size is parcelled and copied, but it is not part of equality or hashing.
     */
    public int getBmpWidth() {
        return bmpWidth;
    }

    public void setBmpWidth(int bmpWidth) {
        this.bmpWidth = bmpWidth;
    }

    public int getBmpHeight() {
        return bmpHeight;
    }

    public void setBmpHeight(int bmpHeight) {
        this.bmpHeight = bmpHeight;
    }

    /**
     * Returns the stored object itself, so changes made through it alter this cookie, unlike the
     * copy constructor, which duplicates it.
     */
    public TextPathDetails.TextPathCookie getTextPathCookie() {
        return mTextPathCookie;
    }

    public int getBorderTextureId() {
        return borderTextureId;
    }

    public int getBorderGradientId() {
        return borderGradientId;
    }

    public int getBorderColorAlpha() {
        return borderColorAlpha;
    }

    public void setColorAlpha(int colorAlpha) {
        this.colorAlpha = colorAlpha;
    }

    public void setTextureAlpha(int textureAlpha) {
        this.textureAlpha = textureAlpha;
    }

    public void setGradientAlpha(int gradientAlpha) {
        this.gradientAlpha = gradientAlpha;
    }

    /**
     * After a JSON read with colorAlpha present, this value already has that alpha folded in by
     * applyColorAlpha.
     */
    public int getFontColor() {
        return color;
    }

    public int getFontId() {
        return fontId;
    }

    public void setFontId(int fontId) {
        this.fontId = fontId;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The typeface is transient and never parcelled, so it has to be set again after any Parcel,
     * copy or Java deserialization round trip.
     */
    public void setFontType(final Typeface type) {
        typeface = type;
    }

    public void setFontColor(final int color) {
        this.color = color;
    }

    public void setFontAlign(Layout.Alignment align) {
        this.fontAlign = align;
    }

    public void setBorderGradientId(int borderTypeId) {
        this.borderGradientId = borderTypeId;
    }

    public void setBorderTextureId(int borderTypeId) {
        this.borderTextureId = borderTypeId;
    }

    public void setBorderSize(float borderSize) {
        this.borderSize = borderSize;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderColorAlpha(int borderColorAlpha) {
        this.borderColorAlpha = borderColorAlpha;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setGradientId(int gradientId) {
        this.gradientId = gradientId;
    }

    public void setShapeType(DrawFigureBgHelper.ShapeType mShapeType) {
        this.mShapeType = mShapeType;
    }

    public void setDrawType(DrawFigureBgHelper.DrawType mDrawType) {
        this.mDrawType = mDrawType;
    }

    public void setBackgroundTextureId(int mBackgroundTextureId) {
        this.mBackgroundTextureId = mBackgroundTextureId;
    }

    public void setBackgroundColor(int mBackgroundColor) {
        this.mBackgroundColor = mBackgroundColor;
    }

    public void setBackgroundOpacity(int mBackgroundOpacity) {
        this.mBackgroundOpacity = mBackgroundOpacity;
    }

    public void setThickness(float mThickness) {
        this.mThickness = mThickness;
    }

    public void setBackgroundPadding(float mBackgroundPadding) {
        this.mBackgroundPadding = mBackgroundPadding;
    }

    /**
     * Stamps the current wall-clock time in epoch milliseconds. The overload below sets an
     * explicit value instead.
     */
    public void setLastUsed() {
        this.lastUsed = System.currentTimeMillis();
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public Typeface getFontType() {
        return typeface;
    }

    public Layout.Alignment getFontAlign() {
        return fontAlign;
    }

    public void setTextLeft(float textLeft) {
        this.textLeft = textLeft;
    }

    public void setTextTop(float textTop) {
        this.textTop = textTop;
    }

    public float getTextLeft() {
        return textLeft;
    }

    public float getTextTop() {
        return textTop;
    }

    public void setLampX(float lampX) {
        this.lampX = lampX;
    }

    public void setLampY(float lampY) {
        this.lampY = lampY;
    }

    public float getLampX() {
        return lampX;
    }

    public float getLampY() {
        return lampY;
    }

    public float getBorderSize() {
        return borderSize;
    }

    /**
     * Returns mGlowSize as stored; the JSON key for this value is glowSize.
     */
    public float getGlowSizeProgress() {
        return mGlowSize;
    }

    public int getGlowAlpha() {
        return mGlowAlpha;
    }

    public void setGlowSizeProgress(float mGlowSize) {
        this.mGlowSize = mGlowSize;
    }

    public void setGlowColor(int mGlowColor) {
        this.mGlowColor = mGlowColor;
    }

    public int getGlowColor() {
        return mGlowColor;
    }

    public void setGlowAlpha(int mGlowAlpha) {
        this.mGlowAlpha = mGlowAlpha;
    }

    public float getLineSpacingMultiplier() {
        return mLineSpacingMultiplier;
    }

    public void setLineSpacingMultiplier(float mLineSpacingMultiplier) {
        this.mLineSpacingMultiplier = mLineSpacingMultiplier;
    }

    public boolean isVertical() {
        return isVertical;
    }

    public void setVertical(boolean isVertical) {
        this.isVertical = isVertical;
    }

    public void setFontUri(Uri fontUri) {
        this.fontUri = fontUri;
    }

    public void setDefaultFontFamily(String defaultFontFamily) {
        this.defaultFontFamily = defaultFontFamily;
    }

    public void setDefaultFontStyle(int defaultFontStyle) {
        this.defaultFontStyle = defaultFontStyle;
    }

    public void setTextureUri(Uri textureUri) {
        this.textureUri = textureUri;
    }

    public void setBackgroundUri(Uri backgroundUri) {
        this.backgroundUri = backgroundUri;
    }

    public int getBubbleId() {
        return bubbleId;
    }

    public void setBubbleReplacedColor(int bubbleReplacedColor) {
        this.bubbleReplacedColor = bubbleReplacedColor;
    }

    public int getBubbleColor() {
        return bubbleColor;
    }

    public boolean getBubbleFlipHorizontal() {
        return bubbleFlipHorizontal;
    }

    public boolean getBubbleFlipVertical() {
        return bubbleFlipVertical;
    }

    public int getBubbleColorAlpha() {
        return bubbleColorAlpha;
    }

    public void setBubbleUri(Uri bubbleUri) {
        this.bubbleUri = bubbleUri;
    }

    public int getBubbleBorderColor() {
        return bubbleBorderColor;
    }

    public float getBubbleBorderSize() {
        return bubbleBorderSize;
    }

    public int getBubbleGlowColor() {
        return bubbleGlowColor;
    }

    public int getBubbleGlowAlpha() {
        return bubbleGlowAlpha;
    }

    public float getBubbleGlowSize() {
        return bubbleGlowSize;
    }

    public void setBubbleMaskUri(Uri uri) {
        this.bubbleMaskUri = uri;
    }

    public void setTextureBorderUri(Uri textureBorderUri) {
        this.textureBorderUri = textureBorderUri;
    }

    /**
     * Returns the live map, and the copy constructor shares it too, so changing it affects every
     * cookie that holds the same instance.
     */
    public HashMap<Integer, Integer> getCharColors() {
        return charColors;
    }

    /**
     * Stores the reference without copying it, so later changes the caller makes to the map are
     * visible here and in compareMultiColor.
     */
    public void setCharColors(HashMap<Integer, Integer> charColors) {
        this.charColors = charColors;
    }

    public float getShaderXOffset() {
        return shaderXOffset;
    }

    public float getShaderYOffset() {
        return shaderYOffset;
    }

    public float getShaderScale() {
        return shaderScale;
    }

    public boolean isFlipHorizontal() {
        return isFlipHorizontal;
    }

    public boolean isFlipVertical() {
        return isFlipVertical;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.isFlipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.isFlipVertical = flipVertical;
    }

    public int getMaskId() {
        return maskId;
    }

    public void setMaskId(int maskId) {
        this.maskId = maskId;
    }

    public int getMaskOpacity() {
        return maskOpacity;
    }

    public void setMaskOpacity(int maskOpacity) {
        this.maskOpacity = maskOpacity;
    }

    public boolean isMaskFlipH() {
        return isMaskFlipH;
    }

    public void setMaskFlipH(boolean maskFlipH) {
        isMaskFlipH = maskFlipH;
    }

    public boolean isMaskFlipV() {
        return isMaskFlipV;
    }

    public void setMaskFlipV(boolean maskFlipV) {
        isMaskFlipV = maskFlipV;
    }

    public float getMaskXOffset() {
        return maskXOffset;
    }

    public void setMaskXOffset(float maskXOffset) {
        this.maskXOffset = maskXOffset;
    }

    public float getMaskYOffset() {
        return maskYOffset;
    }

    public void setMaskYOffset(float maskYOffset) {
        this.maskYOffset = maskYOffset;
    }

    public float getMaskScale() {
        return maskScale;
    }

    public void setMaskScale(float maskScale) {
        this.maskScale = maskScale;
    }

    public int getMaskSide() {
        return maskSide;
    }

    public void setMaskSide(int maskSide) {
        this.maskSide = maskSide;
    }

    /**
     * Null for cookies made by the no-argument or copy constructor until setUniqueId assigns a
     * value.
     */
    public UUID getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public float getShadowAngle() {
        return shadowAngle;
    }

    public float getShadowDistance() {
        return shadowDistance;
    }

    /**
     * shadowAngle, shadowDistance and the shadow alpha reach JSON only when mShadowRadius is
     * non-zero, so setting them alone does not appear in the style form.
     */
    public void setShadowAngle(float shadowAngle) {
        this.shadowAngle = shadowAngle;
    }

    public void setShadowRadius(int shadowRadius) {
        this.mShadowRadius = shadowRadius;
    }

    public void setShadowDistance(float shadowDistance) {
        this.shadowDistance = shadowDistance;
    }

    public void setShadowAlpha(int shadowAlpha) {
        this.mShadowAlpha = shadowAlpha;
    }

    public TextEditorMagicTemplate.MultiColorType getMultiColorType() {
        return multiColorType;
    }

    public void setMultiColorType(TextEditorMagicTemplate.MultiColorType multiColorType) {
        this.multiColorType = multiColorType;
    }

    /**
     * Takes part in isStyleEqual and hashCode, so changing it makes the cookie differ in style
     * from one that otherwise matches.
     */
    public void setLetterSpacingMultiplier(float mLetterSpacingMultiplier) {
        this.mLetterSpacingMultiplier = mLetterSpacingMultiplier;
    }

    public boolean isMirrorMode() {
        return mirrorMode;
    }

    public int getMirrorAlpha() {
        return mirrorAlpha;
    }

    public void setMirrorAlpha(int mirrorAlpha) {
        this.mirrorAlpha = mirrorAlpha;
    }

    public float getMirrorY() {
        return mirrorY;
    }

    public void setMirrorY(float mirrorY) {
        this.mirrorY = mirrorY;
    }

    /**
     * Mirror mode and its alpha, Y position and level are compared in isStyleEqual, parcelled, and
     * absent from the JSON style form.
     */
    public void setMirrorMode(boolean mirrorMode) {
        this.mirrorMode = mirrorMode;
    }

    public int getMirrorLevel() {
        return mirrorLevel;
    }

    public void setMirrorLevel(int mirrorLevel) {
        this.mirrorLevel = mirrorLevel;
    }

    public float getScaleX() {
        return scaleX;
    }

    /**
     * Part of style equality and the final value in the Parcel layout.
     */
    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    /**
     * True only when isStyleEqual holds and the texts match. Unlike equals, it ignores geometry
     * such as position, size and rotation.
     */
    public boolean isSameStyleAndText(TextCookie otherCookie) {
        boolean stylesEqual = isStyleEqual(otherCookie);
        // A null text on this cookie gives false even when the other cookie's text is also null,
        // whereas equals would count two null texts as equal.
        boolean textEqual = text != null && text.equals(otherCookie.text);

        return stylesEqual && textEqual;
    }

    /**
     * Compares the appearance fields one by one and returns false at the first difference.
     * charColors is checked last through compareMultiColor. Position, size, rotation, font size
     * and text are not part of this check.
     */
    public boolean isStyleEqual(TextCookie otherCookie) {
        if (textureId != otherCookie.textureId) return false;
        if (textureAlpha != otherCookie.textureAlpha) return false;
        if (gradientId != otherCookie.gradientId) return false;
        if (gradientAlpha != otherCookie.gradientAlpha) return false;
        if (colorAlpha != otherCookie.colorAlpha) return false;
        if (mShadowRadius != otherCookie.mShadowRadius) return false;
        if (mShadowAlpha != otherCookie.mShadowAlpha) return false;
        if (linesCount != otherCookie.linesCount) return false;
        if (color != otherCookie.color) return false;
        // Float fields use Float.compare, so a border of 0.0f and one of -0.0f count as different
        // styles.
        if (Float.compare(otherCookie.borderSize, borderSize) != 0) return false;
        if (borderColor != otherCookie.borderColor) return false;
        if (borderColorAlpha != otherCookie.borderColorAlpha) return false;
        if (borderTextureId != otherCookie.borderTextureId) return false;
        if (borderGradientId != otherCookie.borderGradientId) return false;
        if (mBackgroundTextureId != otherCookie.mBackgroundTextureId) return false;
        if (mBackgroundBlurRadius != otherCookie.mBackgroundBlurRadius) return false;
        if (mBackgroundColor != otherCookie.mBackgroundColor) return false;
        if (mBackgroundOpacity != otherCookie.mBackgroundOpacity) return false;
        if (Float.compare(otherCookie.mThickness, mThickness) != 0) return false;
        if (Float.compare(otherCookie.mGlowSize, mGlowSize) != 0) return false;
        if (mGlowAlpha != otherCookie.mGlowAlpha) return false;
        if (mGlowColor != otherCookie.mGlowColor) return false;
        if (Float.compare(otherCookie.mLineSpacingMultiplier, mLineSpacingMultiplier) != 0) return false;
        if (Float.compare(otherCookie.mLetterSpacingMultiplier, mLetterSpacingMultiplier) != 0) return false;
        if (fontId != otherCookie.fontId) return false;
        if (bubbleId != otherCookie.bubbleId) return false;
        if (bubbleReplacedColor != otherCookie.bubbleReplacedColor) return false;
        if (bubbleColor != otherCookie.bubbleColor) return false;
        if (bubbleColorAlpha != otherCookie.bubbleColorAlpha) return false;
        if (bubbleBorderColor != otherCookie.bubbleBorderColor) return false;
        if (Float.compare(otherCookie.bubbleBorderSize, bubbleBorderSize) != 0) return false;
        if (bubbleGlowColor != otherCookie.bubbleGlowColor) return false;
        if (bubbleGlowAlpha != otherCookie.bubbleGlowAlpha) return false;
        if (Float.compare(otherCookie.bubbleGlowSize, bubbleGlowSize) != 0) return false;
        if (bubbleFlipHorizontal != otherCookie.bubbleFlipHorizontal) return false;
        if (bubbleFlipVertical != otherCookie.bubbleFlipVertical) return false;
        // The enums are compared with ==, which is exact for enum constants and also treats two
        // nulls as equal.
        if (fontAlign != otherCookie.fontAlign) return false;
        if (mShapeType != otherCookie.mShapeType) return false;
        if (mDrawType != otherCookie.mDrawType) return false;
        if (Float.compare(otherCookie.shaderXOffset, shaderXOffset) != 0) return false;
        if (Float.compare(otherCookie.shaderYOffset, shaderYOffset) != 0) return false;
        if (Float.compare(otherCookie.shaderScale, shaderScale) != 0) return false;
        if (isFlipHorizontal != otherCookie.isFlipHorizontal) return false;
        if (isFlipVertical != otherCookie.isFlipVertical) return false;
        if (maskId != otherCookie.maskId) return false;
        if (maskOpacity != otherCookie.maskOpacity) return false;
        if (Float.compare(otherCookie.maskXOffset, maskXOffset) != 0) return false;
        if (Float.compare(otherCookie.maskYOffset, maskYOffset) != 0) return false;
        if (Float.compare(otherCookie.maskScale, maskScale) != 0) return false;
        if (isMaskFlipH != otherCookie.isMaskFlipH) return false;
        if (isMaskFlipV != otherCookie.isMaskFlipV) return false;
        if (Float.compare(otherCookie.shadowAngle, shadowAngle) != 0) return false;
        if (Float.compare(otherCookie.shadowDistance, shadowDistance)  != 0) return false;

        if (mirrorMode != otherCookie.mirrorMode) return false;
        if (mirrorAlpha != otherCookie.mirrorAlpha) return false;
        if (Float.compare(otherCookie.mirrorY, mirrorY) != 0) return false;
        if (mirrorLevel != otherCookie.mirrorLevel) return false;
        if (Float.compare(otherCookie.scaleX, scaleX) != 0) return false;

        // Reached only when every scalar field matched. The multi-colour map then decides the
        // result.
        return compareMultiColor(otherCookie.charColors);
    }

    /**
     * Stores the given Vector itself, so later changes the caller makes to it show up in
     * getHistory's results.
     */
    public void setHistory(Vector<TextCookie> history) {
        this.history = history;
    }

    // Returns a copy of the history without its last entry
    public Vector<TextCookie> getHistory() {
        // The first call on a cookie without a history creates an empty stored Vector and returns
        // a separate empty one, so later setHistory or getHistory calls see a non-null field.
        if (history == null){
            history = new Vector<>();
            return new Vector<>();
        } else{
            if (!history.isEmpty()) {
                // subList is only a view, so it is copied into a new Vector; the caller can change
                // the result without touching the stored history. For example, stored [a, b, c]
                // returns [a, b], and a single entry [a] returns an empty Vector.
                return new Vector<>(history.subList(0, history.size() - 1));
            } else {
                return new Vector<>();
            }
        }
    }

    /**
     * Converts this cookie to a JSONObject by first producing Gson text with the Gson instance
     * held by TextCookieStorage and then parsing that text.
     */
    public JSONObject makeJSON(){
        String style = TextCookieStorage.getInstance().getGson().toJson(this, TextCookie.class);
        JSONObject json;
        try {
            json = new JSONObject(style);
        } catch (JSONException e) {
            // If the Gson text does not parse as a JSON object, an empty JSONObject is returned
            // instead of throwing, so callers get no exception on this path.
            json = new JSONObject();
        }

        return json;
    }

    /**
     * A Gson adapter that writes only the style subset of a cookie and reads it back into a fresh
     * instance. Geometry, text, ids other than fontId, and the bubble and mirror settings are
     * neither written nor read.
     */
    public static class StyleSerializer implements JsonDeserializer<TextCookie>, JsonSerializer<TextCookie> {
        /**
         * Controls whether serialize writes fontId. It starts as true.
         */
        private boolean writeFontId = true;

        @Override
        public JsonElement serialize(TextCookie src, Type typeOfSrc, JsonSerializationContext context) {
            final JsonObject object = new JsonObject();

            if (writeFontId) {
                object.addProperty("fontId", src.fontId);
            }

            // Only one fill source is written, in this order: texture, then gradient, then plain
            // colour. Example: textureId 3 with gradientId 5 writes only textureId 3; textureId -1
            // with gradientId 5 writes gradientId 5; both negative writes color.
            if (src.textureId >= 0) {
                object.addProperty("textureId", src.textureId);

                if (src.textureAlpha != 255) {
                    object.addProperty("textureAlpha", src.textureAlpha);
                }
            } else if (src.gradientId >= 0) {
                object.addProperty("gradientId", src.gradientId);

                if (src.gradientAlpha != 255) {
                    object.addProperty("gradientAlpha", src.gradientAlpha);
                }
            } else {
                object.addProperty("color", src.color);

                if (src.colorAlpha != 255) {
                    object.addProperty("colorAlpha", src.colorAlpha);
                }
            }

            // Glow is written only for a non-zero size, and then always together with its colour.
            if (src.mGlowSize != 0) {
                object.addProperty("glowSize", src.mGlowSize);
                object.addProperty("glowColor", src.mGlowColor);

                // 100 is the glow alpha default used on both sides: a value of 100 is left out,
                // and the reader restores 100 when the key is missing.
                if (src.mGlowAlpha != 100) {
                    object.addProperty("glowAlpha", src.mGlowAlpha);
                }
            }

            // With a zero border size nothing about the border is written, so its colour and
            // source are lost in that case.
            if (src.borderSize != 0) {
                object.addProperty("borderSize", src.borderSize);

                final String key;
                final int value;
                // The border source follows the fill's priority but tests != -1 rather than >= 0:
                // the texture first, then the gradient, then the border colour.
                if (src.borderTextureId != -1) {
                    key = "borderTextureId";
                    value = src.borderTextureId;
                } else if (src.borderGradientId != -1) {
                    key = "borderGradientId";
                    value = src.borderGradientId;
                } else {
                    key = "borderColor";
                    value = src.borderColor;
                }
                object.addProperty(key, value);

                if (src.borderColorAlpha != 255) {
                    object.addProperty("borderColorAlpha", src.borderColorAlpha);
                }
            }

            // The shadow is written only when its radius is non-zero. The angle and distance are
            // then always included, while the alpha is included only when it is not 255.
            if (src.mShadowRadius != 0) {
                object.addProperty("mShadowRadius", src.mShadowRadius);

                if (src.mShadowAlpha != 255) {
                    object.addProperty("mShadowAlpha", src.mShadowAlpha);
                }
                object.addProperty("shadowAngle", src.shadowAngle);
                object.addProperty("shadowDistance", src.shadowDistance);
            }

            // A background shape writes its shape and draw types through the context, which uses
            // Gson's default enum handling unless other adapters are registered.
            if (src.mShapeType != DrawFigureBgHelper.ShapeType.NONE) {
                object.add("mShapeType", context.serialize(src.mShapeType));
                object.add("mDrawType", context.serialize(src.mDrawType));
                // The background colour is written only for the COLOR draw type. With other draw
                // types the reader leaves the colour at its default.
                if (src.mDrawType == DrawFigureBgHelper.DrawType.COLOR) {
                    object.addProperty("mBackgroundColor", src.mBackgroundColor);
                }
                if (src.mBackgroundOpacity != 255) {
                    object.addProperty("mBackgroundOpacity", src.mBackgroundOpacity);
                }
            }

            // 0 is treated as no mask, so a mask id of 0 never appears in the JSON.
            if (src.maskId != 0) {
                object.addProperty("maskId", src.maskId);
            }

            // The key is multiColor, not the field name multiColorType, and deserializeCookie
            // reads the same key.
            if (src.multiColorType != TextEditorMagicTemplate.MultiColorType.NONE) {
                object.add("multiColor", context.serialize(src.multiColorType));
            }

            return object;
        }

        @Override
        public TextCookie deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return deserializeCookie(json, typeOfT, context);
        }

        /**
         * Starts from a default cookie and applies only the keys present in the object. Any
         * missing key leaves the constructor default or the explicit default chosen below. A value
         * of the wrong JSON type outside the shape block throws out of this method.
         */
        public TextCookie deserializeCookie(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            final TextCookie sc = new TextCookie();
            final JsonObject object = json.getAsJsonObject();

            if (object.has("fontId")) {
                sc.setFontId(object.get("fontId").getAsInt());
            }

            // colorAlpha is only looked at when color is present. When colorAlpha is missing, the
            // alpha is reset to 255 explicitly.
            if (object.has("color")) {
                sc.setFontColor(object.get("color").getAsInt());

                if (object.has("colorAlpha")) {
                    sc.setColorAlpha(object.get("colorAlpha").getAsInt());
                    // The alpha from JSON is combined into the font colour by applyColorAlpha, so
                    // afterwards getFontColor and getColorAlpha both carry it.
                    sc.setFontColor(TextEditorComponent.applyColorAlpha(sc.getColorAlpha(), sc.getFontColor()));
                } else {
                    sc.setColorAlpha(255);
                }
            }

            // The gradient, texture and colour keys are read independently. Input written by
            // serialize holds only one of them, but hand-made JSON with several sets several.
            if (object.has("gradientId")) {
                sc.setGradientId(object.get("gradientId").getAsInt());

                if (object.has("gradientAlpha")) {
                    sc.setGradientAlpha(object.get("gradientAlpha").getAsInt());
                } else {
                    sc.setGradientAlpha(255);
                }
            }

            if (object.has("textureId")) {
                sc.setTextureId(object.get("textureId").getAsInt());

                if (object.has("textureAlpha")) {
                    sc.setTextureAlpha(object.get("textureAlpha").getAsInt());
                } else {
                    sc.setTextureAlpha(255);
                }
            }

            // glowColor is optional here, and a missing glowAlpha becomes 100 to match the
            // writer's rule.
            if (object.has("glowSize")) {
                sc.setGlowSizeProgress(object.get("glowSize").getAsFloat());

                if (object.has("glowColor")) {
                    sc.setGlowColor(object.get("glowColor").getAsInt());
                }

                // Example: {"glowSize":0.5,"glowColor":-1} produces a glow alpha of 100, while
                // adding "glowAlpha":0 produces 0.
                int glowAlpha = object.has("glowAlpha") ? object.get("glowAlpha").getAsInt() : 100;

                sc.setGlowAlpha(glowAlpha);
            }

            // Unlike the writer, which emits a single border source, this reads borderColor,
            // borderTextureId and borderGradientId separately whenever each key is present.
            if (object.has("borderSize")) {
                sc.setBorderSize(object.get("borderSize").getAsFloat());

                if (object.has("borderColor")) {
                    sc.setBorderColor(object.get("borderColor").getAsInt());
                }
                if (object.has("borderTextureId")) {
                    sc.setBorderTextureId(object.get("borderTextureId").getAsInt());
                }
                if (object.has("borderGradientId")) {
                    sc.setBorderGradientId(object.get("borderGradientId").getAsInt());
                }

                if (object.has("borderColorAlpha")) {
                    sc.setBorderColorAlpha(object.get("borderColorAlpha").getAsInt());
                } else {
                    sc.setBorderColorAlpha(255);
                }
            }

            // The angle, distance and alpha are applied only when mShadowRadius is present,
            // matching the writer, which nests them under a non-zero radius.
            if (object.has("mShadowRadius")) {
                sc.setShadowRadius(object.get("mShadowRadius").getAsInt());

                if (object.has("shadowAngle")) {
                    sc.setShadowAngle(object.get("shadowAngle").getAsFloat());
                }

                if (object.has("shadowDistance")) {
                    sc.setShadowDistance(object.get("shadowDistance").getAsFloat());
                }

                if (object.has("mShadowAlpha")) {
                    sc.setShadowAlpha(object.get("mShadowAlpha").getAsInt());
                } else {
                    sc.setShadowAlpha(255);
                }
            }

            // The whole background block is guarded. If anything in it throws, the shape type goes
            // back to NONE, while values already set earlier in the block stay as they were.
            if (object.has("mShapeType")) {
                try {
                    sc.setShapeType(context.deserialize(object.get("mShapeType"), DrawFigureBgHelper.ShapeType.class));
                    // The draw type has to be set before the COLOR check below, because that check
                    // reads it back through getDrawType.
                    sc.setDrawType(context.deserialize(object.get("mDrawType"), DrawFigureBgHelper.DrawType.class));
                    if (sc.getDrawType() == DrawFigureBgHelper.DrawType.COLOR) {
                        // If mBackgroundColor is missing, JsonObject.get returns null and getAsInt
                        // throws, which sends control to the catch and resets the shape to NONE.
                        sc.setBackgroundColor(object.get("mBackgroundColor").getAsInt());
                    }
                    if (object.has("mBackgroundOpacity")) {
                        sc.setBackgroundOpacity(object.get("mBackgroundOpacity").getAsInt());
                    } else {
                        sc.setBackgroundOpacity(255);
                    }
                } catch (Exception e) {
                    sc.setShapeType(DrawFigureBgHelper.ShapeType.NONE);
                }
            }

            if (object.has("maskId")) {
                sc.setMaskId(object.get("maskId").getAsInt());
            }

            // The multi-colour type is rebuilt through the context's enum handling. A missing key
            // leaves the NONE default.
            if (object.has("multiColor")) {
                sc.setMultiColorType(context.deserialize(object.get("multiColor"), TextEditorMagicTemplate.MultiColorType.class));
            }

            // The returned cookie has no uniqueId, text or geometry; callers combine it with those
            // values themselves.
            return sc;
        }
    }
}
