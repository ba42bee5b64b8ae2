/*
 * Builds two text boxes in the editor opened from the pager and runs the main menu's layout tools
 * on the selected one. Effects are read from the MultiTextEditorView or from the selected box's
 * cookie. The tools run in order: move with grid, alignment, line spacing, vertical text, mirror,
 * undo and redo, then delete. The menu helper scrolls the bottom RecyclerView to the item's
 * adapter position so that its view exists before the click. The click helper waits past the undo
 * snapshot delay, so each step gets its own undo state. The second box typed stays selected, so
 * every tool acts on it, and deleting leaves "One".
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.TextEditorScreen.slide;
import static com.ixlevia.photostudio.visual.activities.TextEditorScreen.touch;
import static com.ixlevia.photostudio.visual.activities.TextEditorScreen.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.photostudio.visual.adapters.MainMenuAdapter;
import com.ixlevia.photostudio.visual.components.GridPainter;
import com.ixlevia.photostudio.visual.components.MultiTextEditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 10: the layout tools on the text panel, with several text boxes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorLayoutToolsTest {

    /**
     * A RecyclerView only binds rows near the screen, so the item's view is looked up after
     * scrolling to its position. If the id is not in the list, findViewById returns null and the
     * click throws.
     */
    private static void menu(TextEditorActivity editor, int id) {
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        list.scrollToPosition(((MainMenuAdapter) list.getAdapter()).getPositionById(id));
        ScreensTestSupport.idle();
        click(list.findViewById(id));
    }

    /**
     * Tool taps go through here rather than a bare performClick, so undo and redo later step back
     * through separate states.
     */
    private static void click(View view) {
        view.performClick();
        // Undo states are taken 100 ms after a change.
        SystemClock.sleep(150);
        ScreensTestSupport.idle();
    }

    @Test
    public void textBoxesAreAddedAlignedSpacedTurnedVerticalMirroredUndoneAndDeleted() {
        // The alignment grid setting: shown while a text is moved.
        ScreensTestSupport.settings().putString("DISPLAY_GRID", "1");
        // The grid setting is written before the editor opens, so it is in place when the first
        // drag is made.
        TextEditorActivity editor = TextEditorScreen.openFromPager();
        MultiTextEditorView texts = editor.multiTextEditor;
        type(editor, "One");
        RectF box = texts.getTextComponent().getTextRect();
        // A drag of (+30, +20) from the box centre. gridVisible is a static flag that must be set
        // during the move and cleared on release. The box's left edge must then be 30 px further
        // right, within 1 px; for example, 100 becomes 130.
        touch(texts, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY());
        touch(texts, MotionEvent.ACTION_MOVE, box.centerX() + 30, box.centerY() + 20);
        assertTrue(GridPainter.gridVisible);
        touch(texts, MotionEvent.ACTION_UP, box.centerX() + 30, box.centerY() + 20);
        assertFalse(GridPainter.gridVisible);
        assertEquals(box.left + 30, texts.getTextComponent().getTextRect().left, 1f);
        // The add button starts a second box and type fills it. The count becomes 2, and getText
        // reports the new, selected box, newline included.
        click(editor.findViewById(R.id.bottom_bar_add_button));
        type(editor, "Two\nlines");
        assertEquals(2, texts.getTextViewsCount());
        assertEquals("Two\nlines", texts.getText());

        // Alignment: the dialog's third entry.
        menu(editor, R.id.text_editor_aligment);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 2 is the dialog's third entry; the view argument may be null here. The expected
        // ALIGN_OPPOSITE ties that entry to this alignment.
        dialog.getListView().performItemClick(null, 2, 2);
        ScreensTestSupport.idle();
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, texts.getSelectedCookie().getFontAlign());

        // Line spacing, for text of several lines.
        float spacing = texts.getLineSpacingMultiplier();
        // The multiplier was read before the panel opened. Sliding from the middle to 0.8 of the
        // width must change it by more than 0.001, and apply then closes the panel.
        menu(editor, R.id.text_editor_line_spacing);
        slide(editor, 0.8f);
        assertNotEquals(spacing, texts.getLineSpacingMultiplier(), 0.001f);
        click(editor.findViewById(R.id.bottom_bar_apply_button));

        // Vertical text.
        click(editor.findViewById(R.id.text_editor_vertical_text));
        // The vertical-text control is a view in the layout, not a RecyclerView menu item, so it
        // is clicked directly. Its effect shows as isSelectedFlipped.
        assertTrue(texts.isSelectedFlipped());

        // Mirror.
        menu(editor, R.id.text_editor_mirror);
        assertTrue(texts.getSelectedCookie().isMirrorMode());
        click(editor.findViewById(R.id.bottom_bar_apply_button));

        // Undo takes back the mirror, redo brings it again.
        click(editor.findViewById(R.id.bottom_bar_undo));
        // Undo must take back only the mirror, the last change. This relies on click having waited
        // past the snapshot delay after each earlier step.
        assertFalse(texts.getSelectedCookie().isMirrorMode());
        click(editor.findViewById(R.id.bottom_bar_redo));
        assertTrue(texts.getSelectedCookie().isMirrorMode());

        // Delete leaves one box, and then the delete item goes.
        menu(editor, R.id.text_editor_remove_text);
        // Remove deletes the selected second box, leaving "One". With one box left, the adapter
        // reports -1 for the remove item's id.
        assertEquals(1, texts.getTextViewsCount());
        assertEquals("One", texts.getText());
        assertEquals(-1, ((MainMenuAdapter) ((RecyclerView) editor.findViewById(R.id.recycler_view)).getAdapter())
                .getPositionById(R.id.text_editor_remove_text));
    }
}
