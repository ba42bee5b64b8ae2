package com.ixlevia.photostudio.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.activities.TextEditorActivity;
import com.ixlevia.photostudio.visual.components.TextEditorComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

/**
 * Contains text parameters for drawing 'magic' templates.<br>
 * To create it you should use {@link Builder}.
 *
 */
public class TextEditorMagicTemplate {

    /**
     * How applyMultiColors spreads a palette over the characters of a text.
     */
    public enum MultiColorType {
        NONE,
        LEFT_TO_RIGHT,
        RANDOM,
        POPULARITY
    }

    // template identifier
    private int templateId;

    /**
     * contains all the text parameters
     */
    private TextCookie cookie;

    /**
     * Defines how to distribute colors to text characters
     */
    private MultiColorType multiColorType;

    /**
     * Applies several colors to a text
     *
     * @param textComponent The component to apply
     * @param colors        The colors set
     * @param type          The method of displaying text
     */
    public static void applyMultiColors(TextEditorComponent textComponent, ArrayList<Integer> colors, MultiColorType type) {
        // An empty palette leaves the component untouched, as does type NONE.
        if (!colors.isEmpty()) {
            HashMap<Integer, Integer> charColors = new HashMap<>();
            Random r = new Random(System.currentTimeMillis());
            switch (type) {
                case NONE:
                    // nothing to do
                    return;

                case LEFT_TO_RIGHT:
                    // Shuffles the caller's list in place, so the caller sees the new order.
                    Collections.shuffle(colors);
                    for (int i = 0; i < textComponent.getText().length(); i++) {
                        // Splits the text into equal bands, one per color. For a 10-character text
                        // and 3 colors, characters 0-3 get color 0, 4-6 get color 1 and 7-9 get
                        // color 2. Since fraction stays below 1, the index never reaches
                        // colors.size().
                        float fraction = (float) i / textComponent.getText().length();
                        charColors.put(i, colors.get((int) (fraction * colors.size())));
                    }
                    break;

                case RANDOM:
                    for (int i = 0; i < textComponent.getText().length(); i++) {
                        // Each character gets an independent random color, so neighbours can
                        // repeat. The seed is the current time, so the result changes on every
                        // call.
                        charColors.put(i, colors.get(r.nextInt(colors.size())));
                    }
                    break;

                case POPULARITY:
                    for (int i = 0; i < textComponent.getText().length(); i++) {
                        // Cycles through the palette: with 3 colors, characters get 0, 1, 2, 0, 1,
                        // 2 and so on.
                        charColors.put(i, colors.get(i % colors.size()));
                    }
                    break;
            }

            textComponent.setCharColors(charColors);
        }
    }

    /**
     * Forces the template id onto the cookie, so the cookie's own id is overwritten.
     */
    public TextEditorMagicTemplate(Builder builder) {
        templateId = builder.templateId;
        multiColorType = builder.multiColorType;
        cookie = builder.cookie;
        cookie.setId(templateId);
    }

    /**
     * Returns the text cookie
     *
     * @return The text cookie
     */
    public TextCookie getCookie() {
        return cookie;
    }

    public int getFontColor() {
        return cookie.getFontColor();
    }

    /**
     * Returns an alpha channel value of a text color
     *
     * @return The alpha channel value of a text color
     */
    public int getColorAlpha() {
        return cookie.getColorAlpha();
    }

    /**
     * Returns a gradient mode identifier
     *
     * @return The gradient mode identifier
     */
    public int getGradientId() {
        return cookie.getGradientId();
    }

    /**
     * Returns a texture identifier
     *
     * @return The texture identifier
     */
    public int getTextureId() {
        return cookie.getTextureId();
    }

    /**
     * Returns a glow size
     *
     * @return The glow size
     */
    public float getGlowSizeProgress() {
        return cookie.getGlowSizeProgress();
    }

    /**
     * Returns a color of a text glow
     *
     * @return The glow color
     */
    public int getGlowColor() {
        return cookie.getGlowColor();
    }

    /**
     * Returns the value of the alpha channel on the glow color
     *
     * @return The value of the alpha channel on the glow color
     */
    public int getGlowAlpha() {
        return cookie.getGlowAlpha();
    }

    /**
     * Returns a shadow radius
     *
     * @return The shadow radius
     */
    public int getShadowRadius() {
        return cookie.getShadowRadius();
    }

    /**
     * Returns a shadow opacity
     *
     * @return The shadow opacity
     */
    public int getShadowAlpha() {
        return cookie.getShadowAlpha();
    }

    /**
     * Returns a shadow rotation
     *
     * @return The shadow rotation
     */
    public float getShadowAngle() {
        return cookie.getShadowAngle();
    }

    /**
     * Returns a shadow distance from text
     *
     * @return The shadow distance
     */
    public float getShadowDistance() {
        return cookie.getShadowDistance();
    }

    /**
     * Returns a text border size
     *
     * @return The text border size
     */
    public int getBorderSize() {
        // Passes the stored size through TextEditorActivity.fromNormalizedSize rather than returning it
        // raw.
        return TextEditorActivity.fromNormalizedSize(cookie.getBorderSize());
    }

    public DrawFigureBgHelper.ShapeType getShapeType() {
        return cookie.getShapeType();
    }

    /**
     * Returns a text border color
     *
     * @return The text border color
     */
    public int getBorderColor() {
        return cookie.getBorderColor();
    }

    /**
     * Returns an alpha channel value of a text border color
     *
     * @return The alpha channel value of a text border opacity
     */
    public int getBorderColorAlpha() {
        return cookie.getBorderColorAlpha();
    }

    public DrawFigureBgHelper.DrawType getDrawType() {
        return cookie.getDrawType();
    }

    /**
     * Returns a background color
     *
     * @return The background color
     */
    public int getBackgroundColor() {
        return cookie.getBackgroundColor();
    }

    /**
     * Returns a background opacity
     *
     * @return The background opacity
     */
    public int getBackgroundOpacity() {
        return cookie.getBackgroundOpacity();
    }

    /**
     * Returns the font identifier
     *
     * @return The font identifier
     */
    public int getFontId() {
        return cookie.getFontId();
    }

    /**
     * Returns a template identifier
     * @return The template identifier
     */
    public int getTemplateId() {
        return templateId;
    }

    /**
     * Reads the type from the cookie, not from the multiColorType field the builder set.
     */
    public MultiColorType getMultiColorType() {
        return cookie.getMultiColorType();
    }

    /**
     * Creates an {@code TextEditorMagicTemplate} class instance.
     *
     */
    public static class Builder {
        private int templateId;
        private TextCookie cookie;
        private MultiColorType multiColorType;

        public Builder() {
            multiColorType = MultiColorType.NONE;
            cookie = new TextCookie();
        }

        public Builder setTemplateId(int id) {
            templateId = id;
            return this;
        }

        /**
         * Keeps only the selected entry of the multi-text cookie, wrapped in a new TextCookie.
         */
        public Builder setCookie(MultiTextCookie cookie) {
            this.cookie = new TextCookie(cookie.getSelected());
            return this;
        }

        public TextEditorMagicTemplate build() {
            return new TextEditorMagicTemplate(this);
        }

    }

    /**
     * Stores the enum as an object with a single "mcName" field; a null value is written as JSON
     * null.
     */
    public static class MultiColorTypeAdapter<T> extends TypeAdapter<T> {

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            out.beginObject().name("mcName").value(((MultiColorType) value).name()).endObject();
        }

        @Override
        public T read(JsonReader in) throws IOException {
            MultiColorType multiColorType = MultiColorType.NONE;
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return (T) multiColorType;
            }
            in.beginObject();
            // An unknown name, a missing field or a null inside the object all fall back to NONE.
            // Fields other than "mcName" have no nextValue call, so any such field breaks the
            // read.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
            } else {
                while (in.hasNext()) {
                    if ("mcName".equals(in.nextName())) {
                        String name = in.nextString();
                        for (MultiColorType mType : MultiColorType.values()) {
                            if (name.equals(mType.name())) {
                                multiColorType = mType;
                                break;
                            }
                        }
                    }
                }
            }
            in.endObject();
            return (T) multiColorType;
        }
    }

}
