/*
 * Supplies settings pairs in two lists: defaults and extras.
 */
package com.ixlevia.photostudio.utils.settings;

import android.util.Pair;

import java.util.List;

public interface DefaultsProvider {
    List<Pair<String, String>> getDefaultPairs();
    List<Pair<String, String>> getExtraPairs();
}
