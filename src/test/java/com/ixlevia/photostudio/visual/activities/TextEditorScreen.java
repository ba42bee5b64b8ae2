/*
 * Shared by the editor tests: reaches TextEditorActivity along real screen paths, through
 * CameraActivity and WaterMarkActivity, and plays a user's taps, drags, slides and typing on it.
 * Each gesture ends by idling the main looper, so the next step sees its effects. click and item
 * assert that the target is on screen, so a test cannot pass by tapping a view a user could not
 * reach. applyAll closes the editor and hands back the text style recorded in the last operation.
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.StickerFixture.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.cameraplus.visual.WaterMarkActivity;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.Operation;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.visual.components.ColorSwatchView;
import com.ixlevia.photostudio.visual.components.CustomScrollBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the text editor the way the program does: the launcher's camera screen, its watermark
 * button, then the watermark screen's add-text button (request 10001); and the taps, drags and
 * typing of a user on its screen.
 */
final class TextEditorScreen {

    private TextEditorScreen() {
    }

    /**
     * waitForTemplates runs before the watermark button is pressed, so the watermark screen is
     * reached only after that wait.
     */
    static WaterMarkActivity openWatermarks() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        ScreensTestSupport.waitForTemplates();
        camera.findViewById(R.id.watermark_button).performClick();
        return ScreensTestSupport.next(camera, WaterMarkActivity.class);
    }

    static TextEditorActivity openFromWatermark() {
        return addText(openWatermarks());
    }

    /** The watermark screen's add-text button, pressed again after an earlier text was applied. */
    static TextEditorActivity addText(WaterMarkActivity watermarks) {
        // May be called again on the same watermark screen; each call yields a new editor, which
        // the styles tests use to see texts applied earlier.
        watermarks.findViewById(R.id.add_text_btn).performClick();
        return ScreensTestSupport.next(watermarks, TextEditorActivity.class);
    }

    /**
     * A shot from the viewfinder opens the result pager, whose text button starts the editor
     * with no extras (request 10004).
     */
    static TextEditorActivity openFromPager() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        // The setting is written before the shot is handled, so it is in place when the result
        // path reads settings.
        ScreensTestSupport.settings().putBoolean("QUICK_SAVING_V2", false);
        ScreensTestSupport.waitForTemplates();
        camera.initialize();
        // A blank 640 by 480 ARGB bitmap is passed to applyFilter as the shot.
        camera.applyFilter(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), false, false, false);
        // Polls for up to 10 s of wall time, every 50 ms, idling the looper each round, until the
        // pager's text button exists. If it never appears, the click below throws
        // NullPointerException.
        long end = System.currentTimeMillis() + 10000;
        while (camera.findViewById(R.id.button_text) == null && System.currentTimeMillis() < end) {
            SystemClock.sleep(50);
            ScreensTestSupport.idle();
        }
        camera.findViewById(R.id.button_text).performClick();
        return ScreensTestSupport.next(camera, TextEditorActivity.class);
    }

    /** The editor from the watermark screen, with a text typed and the main menu showing. */
    static TextEditorActivity typed(String text) {
        TextEditorActivity editor = openFromWatermark();
        type(editor, text);
        return editor;
    }

    /** Types a text into a new text box and goes forward to the main menu. */
    static void type(TextEditorActivity editor, String text) {
        // click asserts that enter_text is shown, so type only works where a new text can be
        // entered.
        click(editor, R.id.enter_text);
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText(text);
        ScreensTestSupport.idle();
        click(editor, R.id.bottom_bar_forward_button);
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
        // For a box with left 100 and width 200, a fraction of 0.25 taps at x = 150, on the box's
        // vertical centre.
        touch(editor.multiTextEditor, MotionEvent.ACTION_DOWN, box.left + box.width() * fraction, box.centerY());
        touch(editor.multiTextEditor, MotionEvent.ACTION_UP, box.left + box.width() * fraction, box.centerY());
    }

    /** Clicks the item of the list at the bottom (main menu or miniatures) with that id. */
    static void item(TextEditorActivity editor, int id) {
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        // Rows are tried one position at a time because only bound rows can be found by id. After
        // the last position the item is reported as missing.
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
        // One event whose down time and event time are the same instant, with no meta state. It is
        // recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ScreensTestSupport.idle();
    }

    /** Drags the bottom bar's slider from its middle to the given fraction of its width. */
    static void slide(TextEditorActivity editor, float fraction) {
        // Takes the first CustomScrollBar found under the configuration layout; find collects
        // matches into the list passed in.
        CustomScrollBar bar = find(editor.findViewById(R.id.configuration_component_layout), CustomScrollBar.class, new ArrayList<>()).get(0);
        float y = bar.getHeight() / 2f;
        // The slider takes its value and reports changes when a frame draws it.
        Canvas frame = new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888));
        bar.draw(frame);
        // For a width of 400 and a fraction of 0.8, the press lands at x = 200 and the move at x =
        // 320.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * fraction, y);
        // A second draw after the move lets the slider take the new position before the finger
        // lifts.
        bar.draw(frame);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * fraction, y);
        ScreensTestSupport.idle();
    }

    /** Taps a swatch of the first row (0 to 4) and returns its colour. */
    static int tapSwatch(TextEditorActivity editor, int index) {
        ColorSwatchView swatches = find(editor.getWindow().getDecorView(), ColorSwatchView.class, new ArrayList<>()).get(0);
        float cell = editor.getResources().getDimensionPixelSize(R.dimen.gradient_item_size);
        // Five columns share the width left between the two side margins. With a margin of 20,
        // width 540 and cell 60, index 2 gives 20 + 30 + 2 × 500 / 5 = 250.
        float x = swatches.computeLeftMargin() + cell / 2 + index * (swatches.getWidth() - 2 * swatches.computeLeftMargin()) / 5;
        // Row one's centre: the top padding plus half a cell.
        float y = editor.getResources().getDimensionPixelSize(R.dimen.color_padding) + cell / 2;
        touch(swatches, MotionEvent.ACTION_DOWN, x, y);
        touch(swatches, MotionEvent.ACTION_UP, x, y);
        ScreensTestSupport.idle();
        return swatches.getSelectedColor();
    }

    /** Applies the open panels, then the text; returns the text style stored as operation 18. */
    static TextCookie applyAll(TextEditorActivity editor) {
        // One apply per open panel, at most six, stopping once the editor finishes. If six are not
        // enough, the next assertion fails.
        for (int level = 0; level < 6 && !editor.isFinishing(); level++) {
            click(editor, R.id.bottom_bar_apply_button);
        }
        assertTrue(editor.isFinishing());
        List<Operation> operations = ServiceLocator.getOperationsManager().getOperations();
        // The text is expected as the newest operation, of type 18; its first text cookie is
        // returned.
        Operation operation = operations.get(operations.size() - 1);
        assertEquals(18, operation.getType());
        return ((MultiTextCookie) operation.getCookie()).getTextCookies().get(0);
    }
}
