/*
 * Declares what a list adapter exposes to callers: item sizing and enabling, selection visibility,
 * and lookups between positions and pack ids.
 */
package com.ixlevia.photostudio.visual.adapters;

public interface AdapterController {
    void setItemLayout(int width, int height, int margins, boolean resetScroll);

    void setItemEnabled(int position, boolean isEnabled);

    void setSelectionVisible(boolean visible);

    int getPositionOf(int packId);

    boolean isItemSelected(int packId);

    int getItemIdAt(int position);

    void setSelectedIndex(int selectedIndex);

    int getSelectedIndex();

}
