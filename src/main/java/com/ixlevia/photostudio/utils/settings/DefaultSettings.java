/*
 * Supplies the built-in default value for each settings key as an ordered list of string pairs.
 * Flags are "1" or "0", and colors are ARGB ints written as signed decimal text. The save path and
 * the default font id are read each time the list is built, and no extra pairs are supplied.
 */
package com.ixlevia.photostudio.utils.settings;

import android.util.Pair;

import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class DefaultSettings implements DefaultsProvider {
    @Override
    public List<Pair<String, String>> getDefaultPairs() {
        List<Pair<String, String>> list = new ArrayList<>();

        list.add(Pair.create("SAVE_FILE_PATH", FileIOTools.getDefaultSavePath()));
        list.add(Pair.create("SAVE_FILE_SD_CARD_PATH", ""));
        list.add(Pair.create("USE_CACHE2", "0"));

        list.add(Pair.create("UID", ""));

        list.add(Pair.create("ALTERNATIVE_CDN_URLS3", "4"));
        list.add(Pair.create("USE_FLURRY", "1"));
        list.add(Pair.create("DOWNLOAD_MANAGER_FAILED", "0"));

        // String.valueOf on a color with the top bit set gives a negative number: 0xffff5354
        // becomes "-44204", which Integer.parseInt reads back unchanged.
        list.add(Pair.create("TEXT_EDITOR_BORDER_COLOR", String.valueOf(0xffff5354)));

        list.add(Pair.create("DISPLAY_GRID", "0"));
        list.add(Pair.create("SHOW_COLOR_PICKER_MESSAGE", "1"));
        list.add(Pair.create("SHAPES_COLOR", String.valueOf(0xfffdecdf)));
        list.add(Pair.create("ALLOCATE_MEMORY_K", "2"));
        list.add(Pair.create("ADMOB_BANNER_LOCATION_RANDOM_REMOTE", "0"));
        list.add(Pair.create("ADMOB_BANNER_LOCATION_RANDOM", "0"));
        list.add(Pair.create("CONFIG_DRAW_WATERMARK", "0"));
        list.add(Pair.create("LOCAL_DRAW_WATERMARK", "1"));
        list.add(Pair.create("SHOW_PRO_DEAL2", "0"));
        list.add(Pair.create("USE_APPODEAL", "1"));
        list.add(Pair.create("SUB_SUPPORTED", "0"));
        list.add(Pair.create("RESET_HIGHLIGHTS5", "1"));
        list.add(Pair.create("USE_GOOLE_IAP", "0"));
        list.add(Pair.create("ALLOW_SAVE_DUE_TO_AD_WAS_SHOWN", "0"));
        list.add(Pair.create("APP_FIRST_START_TIME", "0"));
        list.add(Pair.create("STICKER_COLOR", String.valueOf(0xfffdecdf)));
        list.add(Pair.create("STICKER_BORDER_COLOR", String.valueOf(0xffff5354)));
        list.add(Pair.create("STICKER_GLOW_COLOR", String.valueOf(0xffff5354)));
        list.add(Pair.create("STICKER_BORDER_SIZE", "0"));
        list.add(Pair.create("LAST_STICKER_ID", "0"));
        list.add(Pair.create("LAST_STICKER_ID_GRID_POSITION", "0"));
        list.add(Pair.create("STICKER_LANG2", ""));
        // Values like "-1" are plain text here; SettingsStore.getInt parses them back to -1.
        list.add(Pair.create("DEFAULT_STICKERS_ARE_COLORED", "-1"));
        list.add(Pair.create("CLIPART_LAST_TAB_ID", "1"));
        list.add(Pair.create("SHOW_STICKERS_ADVICE_ALERT", "1"));
        list.add(Pair.create("SHOW_STICKERS_ADVICE_ALERT_TIME", "0"));
        list.add(Pair.create("LAST_DECOR_ID", "0"));
        list.add(Pair.create("LAST_DECOR_ID_GRID_POSITION", "0"));

        list.add(Pair.create("TEXT_EDITOR_FILL_COLOR", String.valueOf(0xfffee6c8)));
        list.add(Pair.create("TEXT_EDITOR_FILL_TEXTURE", "-1"));
        list.add(Pair.create("TEXT_EDITOR_FILL_GRADIENT", "-1"));
        list.add(Pair.create("TEXT_EDITOR_FONT", "0"));
        list.add(Pair.create("TEXT_EDITOR_FONT_ALIGN", "2"));
        // The top byte 0x80 gives this fill color an alpha of 128, about half opacity.
        list.add(Pair.create("TEXT_EDITOR_SUBSTRATE_FILL_COLOR", String.valueOf(0x80fdecdf)));
        list.add(Pair.create("TEXT_EDITOR_SUBSTRATE_SHAPE_TYPE", String.valueOf(0xfffdecdf)));
        list.add(Pair.create("TEXT_EDITOR_SUBSTRATE_TEXTURE_ID", String.valueOf(0xfffdecdf)));
        // The enum is stored as its toString() text rather than a number, so getInt falls back to
        // its default for this key unless that text is numeric.
        list.add(Pair.create("TEXT_EDITOR_SUBSTRATE_DRAW_TYPE2", String.valueOf(DrawFigureBgHelper.DrawType.COLOR)));
        list.add(Pair.create("TEXT_EDITOR_BUBBLE_BORDER_COLOR", String.valueOf(0xffff5354)));
        list.add(Pair.create("TEXT_EDITOR_BUBBLE_COLOR", String.valueOf(0xffb0bec5)));
        list.add(Pair.create("TEXT_EDITOR_BUBBLE_GLOW_COLOR", String.valueOf(0xffff5354)));
        // Read from FontManager.defaultCount each time the list is built.
        list.add(Pair.create("TEXT_EDITOR_FONT_ID", String.valueOf(FontManager.defaultCount)));
        list.add(Pair.create("SHOW_VERTICAL_TEXT_HELP", "1"));
        list.add(Pair.create("SHOW_MULTI_COLOR_HELP", "1"));
        list.add(Pair.create("SHOW_MIRROR_HELP", "1"));
        list.add(Pair.create("SHOW_TEXT_STYLES_HELP", "1"));
        list.add(Pair.create("COLLAGE_PICFRAMES_TEXTURE_ID2", "-1"));
        list.add(Pair.create("HAS_CUSTOM_TEXTURES", "0"));
        list.add(Pair.create("IS_LAST_CATEGORY_FAVORITE", "0"));
        list.add(Pair.create("LOG_OPEN_SAVE", "0"));
        list.add(Pair.create("CUSTOM_TEXT_MASK_NUM", "0"));
        list.add(Pair.create("CLEAR_TEXTURE_CACHE", "1"));
        list.add(Pair.create("CLEAR_CUSTOM_TEXT_MASKS", "1"));

        // USE_GOOLE_IAP also appears above with "0". SettingsStore.loadDefaults puts pairs in list
        // order, so when nothing is stored, this later "1" is the value that ends up cached.
        list.add(Pair.create("USE_GOOLE_IAP", "1"));

        return list;
    }

    @Override
    public List<Pair<String, String>> getExtraPairs() {
        // An empty list means loadDefaults forces no value over what is already stored.
        return new ArrayList<>();
    }
}
