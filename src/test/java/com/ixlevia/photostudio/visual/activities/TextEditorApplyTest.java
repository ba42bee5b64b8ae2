/*
 * Robolectric tests that drive TextEditorActivity end to end. Text is typed into the bottom bar,
 * forward leaves the input, and apply finishes with RESULT_OK and records a text operation in the
 * operations manager. One test follows the result into WaterMarkActivity, where it becomes a
 * stored template whose edit button reopens the editor. Another starts from the result pager and
 * checks that a drag moves the applied text, and the last sends raw key events to the text box.
 */
package com.ixlevia.photostudio.visual.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.data.TextCookieExt;
import com.ixlevia.cameraplus.utils.TemplateCookieStore;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.cameraplus.visual.WaterMarkActivity;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.UUID;

/**
 * Job 1: a text typed and applied becomes operation 18; editing it through the watermark
 * template's edit button reopens it at its OPERATION_POSITION.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorApplyTest {

    /**
     * Sets the text, leaves the input with forward, then applies, idling after each step so every
     * click sees what the previous one posted; fails unless the editor is finishing with
     * RESULT_OK.
     */
    private static String typeAndApply(TextEditorActivity editor, String text) {
        EditText input = editor.findViewById(R.id.bottom_bar_edit_text);
        input.setText(text);
        ScreensTestSupport.idle();
        editor.findViewById(R.id.bottom_bar_forward_button).performClick();
        ScreensTestSupport.idle();
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        ScreensTestSupport.idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return text;
    }

    /**
     * Drags the selected text by (30, 20) and tells where its box went.
     */
    private static RectF drag(TextEditorActivity editor) {
        // The rect is read before the gesture; callers compare it with the one read afterwards.
        RectF box = editor.multiTextEditor.getTextComponent().getTextRect();
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int action : actions) {
            // Shift is 0 for the down event and 1 for move and up: with a centre of (100, 80) the
            // finger goes down at (100, 80), then moves and lifts at (130, 100).
            float shift = action == MotionEvent.ACTION_DOWN ? 0 : 1;
            // Each event uses the same value for down time and event time, with no meta state.
            editor.multiTextEditor.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    box.centerX() + 30 * shift, box.centerY() + 20 * shift, 0));
            ScreensTestSupport.idle();
        }
        return box;
    }

    private static String textOf(Operation operation) {
        // Fails unless the operation is of type 18; the cookie must be a MultiTextCookie holding
        // at least one text cookie.
        assertEquals(18, operation.getType());
        return ((MultiTextCookie) operation.getCookie()).getTextCookies().get(0).getText();
    }

    @Test
    public void aTypedTextIsAppliedAsATextOperationAndItsTemplateReopensForEditing() {
        WaterMarkActivity watermarks = TextEditorScreen.openWatermarks();
        TextEditorActivity editor = TextEditorScreen.addText(watermarks);
        editor.findViewById(R.id.enter_text).performClick();
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText("Hello");
        ScreensTestSupport.idle();
        // The watermark screen asks for no transforms: the text stays centred.
        RectF before = drag(editor);
        assertEquals(before, editor.multiTextEditor.getTextComponent().getTextRect());
        typeAndApply(editor, "Hello");

        List<Operation> operations = ServiceLocator.getOperationsManager().getOperations();
        // Exactly one operation exists after the first apply.
        assertEquals(1, operations.size());
        assertEquals("Hello", textOf(operations.get(0)));

        // The watermark screen keeps the text as a template.
        shadowOf(watermarks).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ScreensTestSupport.idle();
        // UUID.fromString throws when nothing is stored under TEMPLATE_UNIQUE_ID, so this also
        // checks that the template was saved.
        UUID id = UUID.fromString(ServiceLocator.getResourceLoader().getString("TEMPLATE_UNIQUE_ID", null));
        assertEquals("Hello", ((TextCookieExt) TemplateCookieStore.getInstance().getCookie(id)).getText());

        // Its edit button reopens the text at the operation's position.
        RecyclerView list = watermarks.findViewById(R.id.recycler_view);
        int position = TemplateCookieStore.getInstance().getOrderedIds().indexOf(id);
        // Scrolling and idling lays out the row; otherwise findViewHolderForAdapterPosition
        // returns null.
        list.scrollToPosition(position);
        ScreensTestSupport.idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.edit_btn).performClick();
        TextEditorActivity reopened = ScreensTestSupport.next(watermarks, TextEditorActivity.class);
        // The position carried is 1 although the list held its one operation at index 0; the last
        // check reads the edited text back through getOperationAt with that same 1.
        assertEquals(1, reopened.getIntent().getIntExtra("OPERATION_POSITION", -1));
        assertEquals("Hello", reopened.multiTextEditor.getText());

        // Edit and then enter_text open the input again before the new text is typed.
        reopened.findViewById(R.id.edit_text).performClick();
        ScreensTestSupport.idle();
        reopened.findViewById(R.id.enter_text).performClick();
        typeAndApply(reopened, "Hello again");
        assertEquals("Hello again", textOf(ServiceLocator.getOperationsManager().getOperationAt(1)));
    }

    @Test
    public void aTextPlacedOnAShotInTheResultPagerIsAppliedWhereItWasDropped() {
        TextEditorActivity editor = TextEditorScreen.openFromPager();
        editor.findViewById(R.id.enter_text).performClick();
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText("Placed");
        ScreensTestSupport.idle();
        editor.findViewById(R.id.bottom_bar_forward_button).performClick();
        ScreensTestSupport.idle();
        // The cookie's left position before the drag, taken after forward has left the input.
        float left = editor.multiTextEditor.getCookie().getTextCookies().get(0).getTextLeft();
        RectF before = drag(editor);
        // The box moved right by the 30 pixels of the drag, within 1 pixel.
        assertEquals(before.left + 30, editor.multiTextEditor.getTextComponent().getTextRect().left, 1f);
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        ScreensTestSupport.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        List<Operation> operations = ServiceLocator.getOperationsManager().getOperations();
        // The newest operation is last in the list.
        assertEquals("Placed", textOf(operations.get(operations.size() - 1)));
        TextCookie applied = ((MultiTextCookie) operations.get(operations.size() - 1).getCookie()).getTextCookies().get(0);
        // Moved right by a part of the picture's width.
        assertTrue(applied.getTextLeft() - left > 0.05f);
    }

    @Test
    public void keysTypedOnTheTextAddCharactersAndNewLinesAndDeleteRemovesTheLast() {
        TextEditorActivity editor = TextEditorScreen.openFromWatermark();
        // H and I, Enter as a newline, O and K, then Delete removes the k. With no meta state the
        // letters stay lower case, which gives hi, a newline, then o.
        int[] keys = {KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K,
                KeyEvent.KEYCODE_DEL};
        // The selected text box takes the keys.
        View box = editor.multiTextEditor.getSelectedEditorView();
        for (int key : keys) {
            // Both down and up are sent for each key.
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertEquals("hi\no", editor.multiTextEditor.getText());
    }
}
