package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.StickerFixture.find;
import static com.ixlevia.photostudio.visual.activities.TextEditorScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.components.ColorPickerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 6: the fill colour from the swatches, its opacity slider and the eyedropper, a texture and a
 * gradient, letters coloured from the swatches and the palette with its hex input, and the rule
 * that a plain colour replaces per-letter colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorColoursTest {

    @Test
    public void aSwatchItsOpacityAndTheEyedropperColourTheAppliedText() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_color);
        assertEquals(tapSwatch(editor, 0), editor.multiTextEditor.getTextColor());

        slide(editor, 0.25f);
        int alpha = Color.alpha(editor.multiTextEditor.getTextColor());
        assertTrue(alpha > 0 && alpha < 255);

        // The eyedropper: a finger on the photo picks the colour under it.
        click(editor, R.id.bottom_bar_color_picker);
        View photo = editor.findViewById(R.id.color_picker_layout);
        touch(photo, MotionEvent.ACTION_DOWN, 10, 10);
        touch(photo, MotionEvent.ACTION_MOVE, 12, 12);
        touch(photo, MotionEvent.ACTION_UP, 12, 12);
        int picked = editor.colorPickerLayout.getColor();
        click(editor, R.id.bottom_bar_apply_button);

        TextCookie saved = applyAll(editor);
        assertEquals(picked & 0xFFFFFF, saved.getFontColor() & 0xFFFFFF);
        assertEquals(alpha, Color.alpha(saved.getFontColor()));
    }

    @Test
    public void aFillColourReplacesTheLetterColoursAndLeavesTheShapeAsItWas() {
        TextEditorActivity editor = typed("ab");
        item(editor, R.id.text_editor_color);
        click(editor, R.id.menu_category_multi_color);
        tapSwatch(editor, 1);
        // In multi-colour mode a tap on a letter paints it.
        tapText(editor, 0.25f);
        assertEquals(1, editor.multiTextEditor.getCharColors().size());

        click(editor, R.id.menu_category_color);
        int fill = tapSwatch(editor, 2);
        TextCookie saved = applyAll(editor);
        assertNull(saved.getCharColors());
        assertEquals(fill & 0xFFFFFF, saved.getFontColor() & 0xFFFFFF);
        assertFalse(saved.getBubbleFlipHorizontal());
    }

    @Test
    public void aTextureReplacesAGradientOnTheAppliedText() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_color);
        click(editor, R.id.menu_category_gradient);
        item(editor, 100001147);
        assertEquals(100001147, editor.multiTextEditor.getGradientId());
        click(editor, R.id.menu_category_texture);
        item(editor, 3);
        TextCookie saved = applyAll(editor);
        assertEquals(3, saved.getTextureId());
        assertEquals(-1, saved.getGradientId());
    }

    @Test
    public void lettersColouredFromTheSwatchesThePaletteAndItsHexInputReachTheAppliedText() {
        TextEditorActivity editor = typed("abc");
        item(editor, R.id.text_editor_color);
        click(editor, R.id.menu_category_multi_color);
        int swatch = tapSwatch(editor, 1);
        tapText(editor, 0.15f);
        // The add button opens the palette; a finger on it previews its colour on the next letter.
        click(editor, R.id.bottom_bar_add_button);
        ColorPickerView palette = find(editor.getWindow().getDecorView(), ColorPickerView.class, new ArrayList<>()).get(0);
        touch(palette, MotionEvent.ACTION_DOWN, palette.getWidth() / 4f, palette.getHeight() * 0.7f);
        int picked = palette.getSelectedColor();
        tapText(editor, 0.5f);
        // Six hex digits typed into its input pick that colour, kept when the palette is applied.
        EditText hex = palette.findViewById(R.id.palette_color);
        hex.requestFocus();
        hex.setText("12AB3");
        hex.append("4");
        click(editor, R.id.bottom_bar_apply_button);
        tapText(editor, 0.85f);

        Map<Integer, Integer> letters = applyAll(editor).getCharColors();
        assertEquals(Arrays.asList(swatch, picked, 0xFF12AB34), new ArrayList<>(new TreeMap<>(letters).values()));
    }

    @Test
    public void aSwatchTappedWhileACustomColourIsOpenInThePaletteIsTheOneApplied() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_color);
        click(editor, R.id.bottom_bar_add_button);
        ColorPickerView palette = find(editor.getWindow().getDecorView(), ColorPickerView.class, new ArrayList<>()).get(0);
        EditText hex = palette.findViewById(R.id.palette_color);
        hex.requestFocus();
        hex.setText("5E6F7");
        hex.append("0");
        click(editor, R.id.bottom_bar_apply_button);
        // A tap on the selected custom colour opens it in the palette; an ordinary swatch is tapped.
        assertEquals(0xFF5E6F70, tapSwatch(editor, 0));
        assertTrue(palette.isShown());
        int tapped = tapSwatch(editor, 4);
        assertEquals(tapped & 0xFFFFFF, applyAll(editor).getFontColor() & 0xFFFFFF);
    }

    /**
     * The user adds two colours through the palette, then taps the newer one and edits it: the
     * older colour keeps its saved slot and the edit is saved in the newer colour's slot.
     */
    @Test
    public void editingTheNewerOfTwoAddedColoursKeepsTheOlderOneSaved() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_color);
        click(editor, R.id.bottom_bar_add_button);
        int older = slotOf(pickHex(editor, "1A2B3C"));
        click(editor, R.id.bottom_bar_add_button);
        int newer = slotOf(pickHex(editor, "4D5E6F"));
        // A tap on the colour just added, the first one, opens it in the palette for editing.
        assertEquals(0xFF4D5E6F, tapSwatch(editor, 0));
        pickHex(editor, "7A8B9C");
        assertEquals(older, slotOf(0xFF1A2B3C));
        assertEquals(newer, slotOf(0xFF7A8B9C));
    }

    /** Types six hex digits into the open palette and applies it; returns the colour. */
    private static int pickHex(TextEditorActivity editor, String digits) {
        ColorPickerView palette = find(editor.getWindow().getDecorView(), ColorPickerView.class, new ArrayList<>()).get(0);
        EditText hex = palette.findViewById(R.id.palette_color);
        hex.requestFocus();
        hex.setText(digits.substring(0, 5));
        hex.append(digits.substring(5));
        click(editor, R.id.bottom_bar_apply_button);
        return 0xFF000000 | Integer.parseInt(digits, 16);
    }

    /** The saved custom-colour slot holding that colour. */
    private static int slotOf(int colour) {
        for (int slot = 0; slot < 255; slot++) {
            if (String.valueOf(colour).equals(ServiceLocator.getResourceLoader().getString("DROPPER_SLOT_COLOR_" + slot, null))) {
                return slot;
            }
        }
        throw new AssertionError("no saved slot holds " + Integer.toHexString(colour));
    }
}
