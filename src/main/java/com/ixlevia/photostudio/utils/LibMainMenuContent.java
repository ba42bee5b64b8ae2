package com.ixlevia.photostudio.utils;

import android.os.Build;

import com.ixlevia.resources.StringResources.Icons;
import com.ixlevia.resources.StringResources.Selectors;
import com.ixlevia.resources.StringResources.Strings;
import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides lib content for main menu
 *
 */
public class LibMainMenuContent implements MainMenuProvider {
    private int mode;
    private List<MainMenuItem> items;
    private ActivityType activityType;

    public enum ActivityType {
        TEXT, STICKERS
    }

    /**
     * The list is created before initMenu runs because the sticker builders append to it without
     * creating one.
     */
    private LibMainMenuContent(ActivityType activityType, int mode) {
        this.activityType = activityType;
        this.mode = mode;
        items = new ArrayList<MainMenuItem>();
        initMenu();
    }

    /**
     * Mode picks the variant: for TEXT, 2 gives the three-item entry menu, 0 adds the style, fill,
     * background, border and shadow items, and any other value leaves those five out. For
     * STICKERS, 3 gives the compact menu, 4 leaves out the color item, and anything else gives the
     * full menu.
     */
    public static MainMenuProvider create(ActivityType type, int mode) {
        return new LibMainMenuContent(type, mode);
    }

    /**
     * With simpleView false the color item comes first, so the full sticker menu has nine items
     * and the simple one has eight.
     */
    private void addStickerItems(boolean simpleView) {
        if (!simpleView) {
            items.add(new MainMenuItem(Icons.menu_stickers_color, Strings.text_color, Selectors.menu_color_selector));
        }
        items.add(new MainMenuItem(Icons.menu_stickers_flip_horizontal, Strings.flip_horizontal, Selectors.flip_horizontal_selector));
        items.add(new MainMenuItem(Icons.menu_stickers_flip_vertical, Strings.flip_vertical, Selectors.flip_vertical_selector));
        items.add(new MainMenuItem(Icons.menu_stickers_border, Strings.text_border, Selectors.bordure_selector));
        items.add(new MainMenuItem(Icons.menu_stickers_glow, Strings.text_glow, Selectors.glow_text_selector));
        items.add(new MainMenuItem(Icons.menu_align_vertical, Strings.align_vertical, Selectors.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(Icons.menu_align_horizontal, Strings.align_horizontal, Selectors.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(Icons.menu_zero_angle, Strings.angle_zero, Selectors.bottom_bar_item_zero_angle));
        items.add(new MainMenuItem(Icons.menu_straight_angle, Strings.angle_straight, Selectors.bottom_bar_item_straight_angle));
    }

    /**
     * A null activity type matches neither branch and leaves the list empty.
     */
    private void initMenu() {
        if (activityType == ActivityType.TEXT) {
            addTextMenuItems();
        } else if (activityType == ActivityType.STICKERS) {
            // mode 3 uses the compact sticker menu, mode 4 hides the color item
            if (mode == 3) {
                addCompactStickerItems();
            } else {
                addStickerItems(mode == 4);
            }
        }
    }

    /**
     * Same as the sticker menu without the color, border and glow items, which leaves six entries.
     */
    private void addCompactStickerItems() {
        items.add(new MainMenuItem(Icons.menu_stickers_flip_horizontal, Strings.flip_horizontal, Selectors.flip_horizontal_selector));
        items.add(new MainMenuItem(Icons.menu_stickers_flip_vertical, Strings.flip_vertical, Selectors.flip_vertical_selector));
        items.add(new MainMenuItem(Icons.menu_align_vertical, Strings.align_vertical, Selectors.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(Icons.menu_align_horizontal, Strings.align_horizontal, Selectors.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(Icons.menu_zero_angle, Strings.angle_zero, Selectors.bottom_bar_item_zero_angle));
        items.add(new MainMenuItem(Icons.menu_straight_angle, Strings.angle_straight, Selectors.bottom_bar_item_straight_angle));
    }

    private void addTextMenuItems() {
        // Swaps in a fresh list, so anything already in items is dropped; this is the only path
        // that replaces the list set up in the constructor.
        items = new ArrayList<MainMenuItem>();
        if (mode == 2) {
            items.add(new MainMenuItem(Icons.enter_text, Strings.enter, Selectors.keyboard_selector));
            items.add(new MainMenuItem(Icons.enter_style_text, Strings.enter_text_style, Selectors.keyboard_style_selector));
            items.add(new MainMenuItem(Icons.ready_text, Strings.ready, Selectors.text_style_user_selector));
        } else {
            items.add(new MainMenuItem(Icons.edit_text, Strings.text_editor, Selectors.main_menu_text_editor_selector));
            items.add(new MainMenuItem(Icons.font, Strings.font, Selectors.font_selector));
            if (mode == 0) {
                items.add(new MainMenuItem(Icons.text_editor_styles, Strings.text_styles, Selectors.font_template_selector));
                items.add(new MainMenuItem(Icons.text_editor_color, Strings.fill, Selectors.picframes_texture_selector));
                items.add(new MainMenuItem(Icons.text_editor_background, Strings.text_backgorund,
                        Selectors.menu_text_bg_selector));
                items.add(new MainMenuItem(Icons.text_editor_border, Strings.text_border, Selectors.bordure_selector));
                items.add(new MainMenuItem(Icons.text_editor_shadow, Strings.text_shadow, Selectors.shadow_text_selector));
            }
            items.add(new MainMenuItem(Icons.text_editor_mask, Strings.mask, Selectors.mask_selector));
            items.add(new MainMenuItem(Icons.text_editor_line_spacing, Strings.text_line_spacing,
                    Selectors.i_top_swap_v_selector));
            // The letter-spacing item is only added on Lollipop and later, so item positions after
            // this point differ by one between API levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                items.add(new MainMenuItem(Icons.text_editor_letter_spacing, Strings.text_letter_spacing,
                        Selectors.ic_letter_spacing_selector));
            }
            items.add(new MainMenuItem(Icons.text_editor_glow, Strings.text_glow, Selectors.glow_text_selector));
            items.add(new MainMenuItem(Icons.text_editor_path, Strings.text_editor_path, Selectors.shape_simple_selector));
            items.add(new MainMenuItem(Icons.text_editor_remove_text, Strings.remove, Selectors.action_bar_item_delete_selector));
            items.add(new MainMenuItem(Icons.text_editor_aligment, Strings.text_alignment, Selectors.font_align_selector));
            items.add(new MainMenuItem(Icons.menu_align_vertical, Strings.align_vertical, Selectors.bottom_bar_item_align_vertical));
            items.add(new MainMenuItem(Icons.menu_align_horizontal, Strings.align_horizontal, Selectors.bottom_bar_item_align_horizontal));
            items.add(new MainMenuItem(Icons.text_editor_mirror, Strings.text_mirror, Selectors.mirror_selector));
            items.add(new MainMenuItem(Icons.text_menu_flip_horizontal, Strings.flip_horizontal, Selectors.flip_horizontal_selector));
            items.add(new MainMenuItem(Icons.text_menu_flip_vertical, Strings.flip_vertical, Selectors.flip_vertical_selector));
        }
    }


    /**
     * Returns the live list, not a copy, so changes made by the caller or by setHiddenItems show
     * up on both sides.
     */
    @Override
    public List<MainMenuItem> getMenuItems() {
        return items;
    }

    /**
     * Each id removes at most one item, the first match. Ids with no match are ignored, and an
     * empty argument changes nothing.
     */
    @Override
    public void setHiddenItems(int... items) {
        for (int id : items) {
            Iterator<MainMenuItem> iterator = this.items.iterator();
            while (iterator.hasNext()) {
                MainMenuItem item = iterator.next();
                if (item.getId() == id) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

}
