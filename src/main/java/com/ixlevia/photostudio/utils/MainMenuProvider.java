/*
 * Supplies main menu items and accepts int values marking items to hide.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.List;

public interface MainMenuProvider {
    List<MainMenuItem> getMenuItems();
    void setHiddenItems(int... items);
}
