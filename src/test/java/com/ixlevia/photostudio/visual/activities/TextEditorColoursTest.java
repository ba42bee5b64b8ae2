package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.StickerFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.components.ColorPickerView;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

    /** The editor from the watermark screen, with a text typed and the main menu showing. */
    static TextEditorActivity typed(String text) {
        TextEditorActivity editor = TextEditorScreen.openFromWatermark();
        editor.findViewById(R.id.enter_text).performClick();
        EditText input = editor.findViewById(R.id.bottom_bar_edit_text);
        input.setText(text);
        ScreensTestSupport.idle();
        click(editor, R.id.bottom_bar_forward_button);
        return editor;
    }

    static void click(TextEditorActivity editor, int id) {
        View view = editor.findViewById(id);
        // A user can only tap what is on screen.
        assertTrue(editor.getResources().getResourceEntryName(id) + " is hidden", view.isShown());
        view.performClick();
        ScreensTestSupport.idle();
    }

    /** Taps the text box at the given fraction of its width. */
    static void tapText(TextEditorActivity editor, float fraction) {
        RectF box = editor.multiTextEditor.getTextComponent().getTextRect();
        touch(editor.multiTextEditor, MotionEvent.ACTION_DOWN, box.left + box.width() * fraction, box.centerY());
        touch(editor.multiTextEditor, MotionEvent.ACTION_UP, box.left + box.width() * fraction, box.centerY());
    }

    /** Clicks the item of the list at the bottom (main menu or miniatures) with that id. */
    static void item(TextEditorActivity editor, int id) {
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ScreensTestSupport.idle();
            View item = list.findViewById(id);
            if (item != null) {
                assertTrue("item " + id + " is hidden", item.isShown());
                item.performClick();
                ScreensTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no item " + id);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the bottom bar's slider from its middle to the given fraction of its width. */
    static void slide(TextEditorActivity editor, float fraction) {
        CustomScrollBar bar = find(editor.findViewById(R.id.configuration_component_layout), CustomScrollBar.class, new ArrayList<>()).get(0);
        float y = bar.getHeight() / 2f;
        // The slider takes its value and reports changes when a frame draws it.
        Canvas frame = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
        bar.draw(frame);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, y);
        bar.draw(frame);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * fraction, y);
        ScreensTestSupport.idle();
    }

    /** Taps a swatch of the first row (0 to 4) and returns its colour. */
    static int tapSwatch(TextEditorActivity editor, int index) {
        ColorSwatchView swatches = find(editor.getWindow().getDecorView(), ColorSwatchView.class, new ArrayList<>()).get(0);
        float cell = editor.getResources().getDimensionPixelSize(R.dimen.gradient_item_size);
        float x = swatches.computeLeftMargin() + cell / 2 + index * (swatches.getWidth() - 2 * swatches.computeLeftMargin()) / 5;
        float y = editor.getResources().getDimensionPixelSize(R.dimen.color_padding) + cell / 2;
        touch(swatches, MotionEvent.ACTION_DOWN, x, y);
        touch(swatches, MotionEvent.ACTION_UP, x, y);
        ScreensTestSupport.idle();
        return swatches.getSelectedColor();
    }

    /** Applies the open panels, then the text; returns the text style stored as operation 18. */
    static TextCookie applyAll(TextEditorActivity editor) {
        for (int level = 0; level < 6 && !editor.isFinishing(); level++) {
            click(editor, R.id.bottom_bar_apply_button);
        }
        assertTrue(editor.isFinishing());
        List<Operation> operations = ServiceLocator.getOperationsManager().getOperations();
        Operation operation = operations.get(operations.size() - 1);
        assertEquals(18, operation.getType());
        return ((MultiTextCookie) operation.getCookie()).getTextCookies().get(0);
    }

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
}
