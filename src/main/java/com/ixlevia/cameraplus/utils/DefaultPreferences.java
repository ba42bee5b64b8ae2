/*
 * Extends the base default settings with this app's keys, each stored as a string. Flags are "0"
 * or "1", numbers are decimal text, and the focus, flash, fill colour and resolution entries use
 * "-1". The pairs are appended, in the order shown, after whatever the base class supplies.
 */
package com.ixlevia.cameraplus.utils;

import android.util.Pair;

import com.ixlevia.cameraplus.algorithms.FilterFactory;
import com.ixlevia.photostudio.utils.settings.DefaultSettings;

import java.util.List;

public class DefaultPreferences extends DefaultSettings {
    @Override
    public List<Pair<String, String>> getDefaultPairs() {
        // Items are appended to the list the superclass returns, so that list must be mutable; an
        // immutable one would make add throw UnsupportedOperationException.
        List<Pair<String, String>> defaultPairs = super.getDefaultPairs();

        // "0" is the same value getCameraId in CameraUtils2 writes back when a stored camera index
        // is out of range.
        defaultPairs.add(Pair.create("ACTIVE_CAMERA", "0"));
        defaultPairs.add(Pair.create("UID", ""));

        defaultPairs.add(Pair.create("GRID_ON", "1"));
        defaultPairs.add(Pair.create("FLASH_MODE2", "-1"));

        defaultPairs.add(Pair.create("FLASH_MODE_FRONT2", "-1"));
        defaultPairs.add(Pair.create("EXTERNAL_PATH", ""));
        defaultPairs.add(Pair.create("FIRST_TIME_SHOW_REVIEW_ALERT", "0"));


        defaultPairs.add(Pair.create("SHOW_MAKE_REVIEW_ALERT", "1"));
        defaultPairs.add(Pair.create("SHOW_START_HELP3", "1"));
        defaultPairs.add(Pair.create("SILENT_MODE_V2", "0"));


        defaultPairs.add(Pair.create("QUICK_SAVING_V2", "1"));
        defaultPairs.add(Pair.create("GEOTAGGING", "1"));
        defaultPairs.add(Pair.create("SQUARE_MODE", "0"));
        defaultPairs.add(Pair.create("APP_VERSION", ""));
        defaultPairs.add(Pair.create("ROATATE_ANGLE", "0"));
        defaultPairs.add(Pair.create("FLIP_HORIZONTALY", "0"));
        defaultPairs.add(Pair.create("FLIP_VERTICALY", "0"));

        defaultPairs.add(Pair.create("FOCUS_MODE3", "-1"));
        defaultPairs.add(Pair.create("FOCUS_MODE_FRONT", "-1"));
        defaultPairs.add(Pair.create("DISPLAY_HISTOGRAM2", "0"));
        defaultPairs.add(Pair.create("COLLAGE_TIMER", "0"));
        defaultPairs.add(Pair.create("COLLAGE_TEMPLATE_INDEX", "0"));
        defaultPairs.add(Pair.create("GALLERY_GRID_COLUMNS_COUNT", "3"));
        defaultPairs.add(Pair.create("BUNDLE_PRICE_STRING", "1.99$"));
        defaultPairs.add(Pair.create("DATE_STYLE_V2", "2"));
        defaultPairs.add(Pair.create("TIMER_MODE", "0"));
        defaultPairs.add(Pair.create("PREFS_VERSION_CODE", "0"));
        // Evaluated on every call, so each call to getDefaultPairs can give a different starting
        // filter id.
        defaultPairs.add(Pair.create("CURRENT_FILTER_3", String.valueOf(FilterFactory.randomFilterId())));
        defaultPairs.add(Pair.create("EXPOSURE_INDEX2", "2"));
        defaultPairs.add(Pair.create("WAS_PURCHASED", "0"));
        defaultPairs.add(Pair.create("USER_TEMPLATES_NUM", "0"));
        defaultPairs.add(Pair.create("TEMPLATE_UNIQUE_ID", "0"));
        defaultPairs.add(Pair.create("RANDOM_UNIQUE_ID", "1"));
        defaultPairs.add(Pair.create("SHOW_STICKERS_ADVICE_ALERT", "0"));
        defaultPairs.add(Pair.create("TEXT_EDITOR_FILL_COLOR", "-1"));
        defaultPairs.add(Pair.create("TEXT_EDITOR_FONT_ID", "1"));
        defaultPairs.add(Pair.create("USE_GOOLE_IAP", "1"));


        defaultPairs.add(Pair.create("PICTURE_FORMAT", "0"));

        defaultPairs.add(Pair.create("IMAGE_RESOLUTION_INDEX0", "-1"));
        defaultPairs.add(Pair.create("IMAGE_RESOLUTION_INDEX1", "-1"));

        return defaultPairs;
    }
}
