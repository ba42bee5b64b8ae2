/*
 * Builds the ordered list of bottom-menu entries for a text or sticker editing screen. The static
 * factory runs the constructor, which stores the screen type and an integer mode and immediately
 * fills the list through initMenu, which picks the text builder or one of the two sticker
 * builders. Callers then read the list with getMenuItems and may prune it by id with
 * setHiddenItems. Both work on the same list instance, so pruning is visible through any reference
 * already returned.
 */
package com.ixlevia.photostudio.utils;

import android.os.Build;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.data.MainMenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides lib content for main menu
 *
 */
public class LibMainMenuContent implements MainMenuProvider {
    /**
     * Selects the variant. For TEXT, 2 gives the short entry menu, 0 the full menu, and any other
     * value the full menu minus five styling items; for STICKERS it is read as the comment in
     * initMenu describes.
     */
    private int mode;
    private List<MainMenuItem> items;
    private ActivityType activityType;

    public enum ActivityType {
        TEXT, STICKERS
    }

    private LibMainMenuContent(ActivityType activityType, int mode) {
        this.activityType = activityType;
        this.mode = mode;
        items = new ArrayList<MainMenuItem>();
        // The list is complete once construction returns and nothing rebuilds it later, so a
        // different mode needs a new instance.
        initMenu();
    }

    /**
     * Returns the provider typed as the MainMenuProvider interface; the constructor is private, so
     * this is the only way to get one.
     */
    public static MainMenuProvider create(ActivityType type, int mode) {
        return new LibMainMenuContent(type, mode);
    }

    /**
     * Full sticker menu of nine entries, or eight when simpleView drops the leading color entry;
     * the rest follow in order as flip, border, glow, alignment and angle items.
     */
    private void addStickerItems(boolean simpleView) {
        if (!simpleView) {
            items.add(new MainMenuItem(R.id.menu_stickers_color, R.string.text_color, R.drawable.menu_color_selector));
        }
        items.add(new MainMenuItem(R.id.menu_stickers_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_border, R.string.text_border, R.drawable.bordure_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_glow, R.string.text_glow, R.drawable.glow_text_selector));
        items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(R.id.menu_zero_angle, R.string.angle_zero, R.drawable.bottom_bar_item_zero_angle));
        items.add(new MainMenuItem(R.id.menu_straight_angle, R.string.angle_straight, R.drawable.bottom_bar_item_straight_angle));
    }

    private void initMenu() {
        // A null type matches neither branch and leaves the list empty.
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
     * Six entries: the full sticker list without the color, border and glow items.
     */
    private void addCompactStickerItems() {
        items.add(new MainMenuItem(R.id.menu_stickers_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
        items.add(new MainMenuItem(R.id.menu_stickers_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));
        items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
        items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
        items.add(new MainMenuItem(R.id.menu_zero_angle, R.string.angle_zero, R.drawable.bottom_bar_item_zero_angle));
        items.add(new MainMenuItem(R.id.menu_straight_angle, R.string.angle_straight, R.drawable.bottom_bar_item_straight_angle));
    }

    private void addTextMenuItems() {
        // Replaces the list made in the constructor with a fresh empty one before filling it.
        items = new ArrayList<MainMenuItem>();
        if (mode == 2) {
            items.add(new MainMenuItem(R.id.enter_text, R.string.enter, R.drawable.keyboard_selector));
            items.add(new MainMenuItem(R.id.enter_style_text, R.string.enter_text_style, R.drawable.keyboard_style_selector));
            items.add(new MainMenuItem(R.id.ready_text, R.string.ready, R.drawable.text_style_user_selector));
        } else {
            items.add(new MainMenuItem(R.id.edit_text, R.string.text_editor, R.drawable.main_menu_text_editor_selector));
            items.add(new MainMenuItem(R.id.font, R.string.font, R.drawable.font_selector));
            // Example: mode 0 on API 21 or later yields 19 entries and mode 1 yields 14, because
            // these five items are the only difference between them.
            if (mode == 0) {
                items.add(new MainMenuItem(R.id.text_editor_styles, R.string.text_styles, R.drawable.font_template_selector));
                items.add(new MainMenuItem(R.id.text_editor_color, R.string.fill, R.drawable.picframes_texture_selector));
                items.add(new MainMenuItem(R.id.text_editor_background, R.string.text_backgorund,
                        R.drawable.menu_text_bg_selector));
                items.add(new MainMenuItem(R.id.text_editor_border, R.string.text_border, R.drawable.bordure_selector));
                items.add(new MainMenuItem(R.id.text_editor_shadow, R.string.text_shadow, R.drawable.shadow_text_selector));
            }
            items.add(new MainMenuItem(R.id.text_editor_mask, R.string.mask, R.drawable.mask_selector));
            items.add(new MainMenuItem(R.id.text_editor_line_spacing, R.string.text_line_spacing,
                    R.drawable.i_top_swap_v_selector));
            // Letter spacing is offered only from Lollipop (API 21) upward, so older devices get
            // one entry fewer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                items.add(new MainMenuItem(R.id.text_editor_letter_spacing, R.string.text_letter_spacing,
                        R.drawable.ic_letter_spacing_selector));
            }
            items.add(new MainMenuItem(R.id.text_editor_glow, R.string.text_glow, R.drawable.glow_text_selector));
            items.add(new MainMenuItem(R.id.text_editor_path, R.string.text_editor_path, R.drawable.shape_simple_selector));
            items.add(new MainMenuItem(R.id.text_editor_remove_text, R.string.remove, R.drawable.action_bar_item_delete_selector));
            items.add(new MainMenuItem(R.id.text_editor_aligment, R.string.text_alignment, R.drawable.font_align_selector));
            items.add(new MainMenuItem(R.id.menu_align_vertical, R.string.align_vertical, R.drawable.bottom_bar_item_align_vertical));
            items.add(new MainMenuItem(R.id.menu_align_horizontal, R.string.align_horizontal, R.drawable.bottom_bar_item_align_horizontal));
            items.add(new MainMenuItem(R.id.text_editor_mirror, R.string.text_mirror, R.drawable.mirror_selector));
            items.add(new MainMenuItem(R.id.text_menu_flip_horizontal, R.string.flip_horizontal, R.drawable.flip_horizontal_selector));
            items.add(new MainMenuItem(R.id.text_menu_flip_vertical, R.string.flip_vertical, R.drawable.flip_vertical_selector));
        }
    }


    @Override
    public List<MainMenuItem> getMenuItems() {
        return items;
    }

    @Override
    public void setHiddenItems(int... items) {
        // Each id removes at most one entry, the first match, because of the break. An id not in
        // the list is ignored, and repeating an id removes the next match.
        for (int id : items) {
            Iterator<MainMenuItem> iterator = this.items.iterator();
            while (iterator.hasNext()) {
                MainMenuItem item = iterator.next();
                if (item.getId() == id) {
                    // Removing through the iterator keeps the traversal valid; calling the list's
                    // own remove here would throw ConcurrentModificationException on the next
                    // step.
                    iterator.remove();
                    break;
                }
            }
        }
    }

}
