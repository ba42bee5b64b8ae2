/*
 * Supplies a pack's title, the item names and the section name.
 */
package com.ixlevia.photostudio.sources;

import com.ixlevia.photostudio.data.Pack;

public interface MiniatureSource {
    String getTitle(Pack pack);
    String[] getItemNames();
    String getSectionName();
}
