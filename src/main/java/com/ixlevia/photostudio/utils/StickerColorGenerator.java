/*
 * An abstract base that produces random sticker style maps: a background colour, its inverted
 * border colour, a border size and an optional glow. Colours come from
 * ColorSwatchView.pickRandomColor, which is fed the previous result. currentColor is static, so
 * every generator instance draws from one shared colour sequence. Each generate call advances that
 * sequence once, or twice when a glow is added.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.MagicTemplate;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public abstract class StickerColorGenerator {

    protected final ArrayList<MagicTemplate> templates = new ArrayList<MagicTemplate>();

    protected static int previousIndex = -2;
    protected static int currentColor;

    protected StickerColorGenerator() {
    }

    private int nextColor() {
        return mixColor(0);
    }

    private int mixColor(int seed) {
        // Stores the result back into the static field, so the next call starts from this colour.
        return currentColor = ColorSwatchView.pickRandomColor(currentColor, seed);
    }

    /**
     * Picks 50 to 59 percent opacity scaled to 0-255, so 50 gives 128 and 59 gives 150.
     */
    private int randomAlpha() {
        Random rand = new Random();

        int value = rand.nextInt(10) + 50;
        return Math.round(value * 255f / 100f);
    }

    /**
     * Inverts each colour channel and keeps alpha, so 0xFF336699 becomes 0xFFCC9966. Subtraction
     * binds tighter than &, so each channel is masked after the subtraction.
     */
    private int invertColor(int color) {
        int a = ((color >> 24) & 0xFF);
        int r = (255 - (color >> 16) & 0xFF);
        int g = (255 - (color >> 8) & 0xFF);
        int b = (255 - (color >> 0) & 0xFF);
        return a << 24 | r << 16 | g << 8 | b << 0;
    }

    private int randomGlowSize() {
        Random rand = new Random();

        //Если выпадает < 50 не добавлять, иначе задавать с контролем
        int maxGlowSize = 70;
        int minGlowSize = -100;
        // nextInt(100) > 50 holds for 51..99, which is 49 of 100 draws. Those draws get a glow
        // size of 0..69; the rest get the -100 value that generate checks.
        boolean addEffect  = rand.nextInt(100) > 50;

        if (addEffect) {
            int glowSize = rand.nextInt(maxGlowSize);
            return glowSize;
        } else {
            return minGlowSize;
        }
    }

    private int randomBorderSize() {
        Random rand = new Random();

        //Если выпадает < 30 не добавлять, иначе задавать с контролем
        int minBorderSize = 0;
        int maxBorderSize = 10;

        // 69 of 100 draws exceed 30 and get border size 10; the rest get 0.
        boolean addEffect = rand.nextInt(100) > 30;

        if (addEffect) {
            return maxBorderSize;
        } else {
            return minBorderSize;
        }
    }

    // Apps that keep no loaded bitmaps around override this.
    public boolean isBitmapStoreDisabled() {
        return false;
    }

    public Map<String, Integer> generate() {
        return generate(0);
    }

    public Map<String, Integer> generate(int index) {
        Map<String, Integer> map = new HashMap<String, Integer>();

        // The argument is the seed for the colour pick; generate() passes 0.
        int backgroundColor = mixColor(index);

        int borderColor = invertColor(backgroundColor);
        map.put("BORDER_COLOR", borderColor);

        int borderSize = randomBorderSize();
        map.put("BORDER_SIZE", borderSize);

        map.put("STICKER_BACKGROND_COLOR", backgroundColor);

        int glowSize = randomGlowSize();
        map.put("STICKER_GLOW_SIZE_PROGRESS", glowSize);

        // The glow colour and alpha keys are added only when there is a real glow, so readers must
        // check for them. Picking the glow colour advances the shared colour sequence again.
        if (glowSize != -100) {
            int glowColor = nextColor();
            map.put("STICKER_GLOW_COLOR", glowColor);

            int glowAlpha = randomAlpha();
            map.put("STICKER_GLOW_ALPHA", glowAlpha);
        }

        return map;
    }

}
