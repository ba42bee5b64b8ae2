/*
 * Three int resource identifiers for one menu entry, set once in the constructor and read only
 * through getters.
 */
package com.ixlevia.photostudio.data;

/**
 * One entry of an editor's bottom menu: the view id it is reported under, its title string and
 * its icon selector.
 */
public class MainMenuItem {
    private int id;
    /**
     * A string resource id, not the text itself.
     */
    private int title;
    private int iconResource;

    public MainMenuItem(int id, int title, int iconResource) {
        this.id = id;
        this.title = title;
        this.iconResource = iconResource;
    }

    public int getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getIconResource() {
        return iconResource;
    }
}
