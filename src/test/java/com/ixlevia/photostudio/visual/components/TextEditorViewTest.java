/*
 * Drives MultiTextEditorView as a user would, through text calls, touch gestures and layout
 * passes. It then checks what the boxes hold: their cookies' position, size and angle, which box
 * is selected, hit testing of a turned box, fitting text to the photo, and the spacing sliders'
 * round trip. Touches go through TextEditorFixture.drag or hand-built down and up events sent to
 * the editor, while hits sends a single down straight to one TextEditorView's handleTouch. All
 * coordinates are in the 400x300 view, where the 400x200 photo sits in the middle band.
 */
package com.ixlevia.photostudio.visual.components;

import static com.ixlevia.photostudio.visual.components.TextEditorFixture.drag;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.layout;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.open;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixlevia.photostudio.data.TextCookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorViewTest {

    /**
     * Reports whether the view claims a down event at the point, without the editor choosing a box
     * first.
     */
    private static boolean hits(TextEditorView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return view.handleTouch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void typeMoveScaleTurnAndSwitchBetweenBoxes() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        // A 400x200 photo centred in the 400x300 view leaves (300 - 200) / 2 = 50 pixels above and
        // below it.
        assertEquals(new Rect(0, 50, 400, 250), editor.getContainerBounds());

        editor.appendSelectedText("Hi");
        editor.appendSelectedText("!");
        // the activity's KEYCODE_DEL
        editor.setSelectedAlpha(1);
        assertEquals("Hi", editor.getText());
        // the screen's text field follows
        assertEquals("Hi", ((TextEditorFixture.Screen) editor.getContext()).text);

        TextEditorComponent first = editor.getTextComponent();
        TextCookie start = editor.getSelectedCookie();
        RectF box = first.getTextRect();
        drag(editor, box.centerX(), box.centerY(), box.centerX() + 40, box.centerY() + 20);
        TextCookie moved = editor.getSelectedCookie();
        // The cookie keeps the position as a fraction of the photo, so a move of 40 pixels right
        // and 20 down adds 40/400 = 0.1 to the left and 20/200 = 0.1 to the top.
        assertEquals(start.getTextLeft() + 40f / 400, moved.getTextLeft(), 1e-3);
        assertEquals(start.getTextTop() + 20f / 200, moved.getTextTop(), 1e-3);

        // the handle at the bottom right corner: pulled out twice as far from the center, then
        // turned a quarter round it
        box = first.getTextRect();
        float cx = box.centerX(), cy = box.centerY();
        // The handle keeps its direction from the centre and doubles its distance, so the font
        // size doubles and the angle stays near 0.
        drag(editor, box.right, box.bottom, cx + 2 * (box.right - cx), cy + 2 * (box.bottom - cy));
        assertEquals(2 * moved.getFontSize(), editor.getSelectedCookie().getFontSize(), 0.01f);
        assertEquals(0, editor.getSelectedCookie().getRotateAngle(), 0.5f);
        float hx = cx + 2 * (box.right - cx), hy = cy + 2 * (box.bottom - cy);
        // The offset (dx, dy) from the centre becomes (-dy, dx): the same length turned 90 degrees
        // (clockwise on screen, where y grows downward), so the size holds and the angle reads 90.
        drag(editor, hx, hy, cx - (hy - cy), cy + (hx - cx));
        assertEquals(90, editor.getSelectedCookie().getRotateAngle(), 0.5f);

        // a second box takes the text and style of the selected one and is selected
        editor.addEditor(null, true);
        layout(editor);
        assertEquals(2, editor.getTextViewsCount());
        assertEquals(1, editor.getSelectedIndex());
        assertEquals("Hi", editor.getText());
        TextEditorComponent second = editor.getTextComponent();
        assertFalse(first.isActive());

        // a tap on the first box selects it again
        RectF firstBox = first.getTextRect();
        // The second box carries the same text and starts over the first, so the tap goes near the
        // first box's bottom edge and is checked to miss the second.
        float x = firstBox.centerX(), y = firstBox.bottom - 10;
        assertFalse(second.getTextRect().contains(x, y));
        long t = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        assertSame(first, editor.getTextComponent());
        assertTrue(first.isActive());
        assertFalse(second.isActive());
        assertEquals(2, editor.getCookie().getTextCookies().size());
    }

    @Test
    public void tappingTheFirstBoxOverAnEmptyNewOneKeepsThePhoto() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        editor.setText("Hi");
        TextEditorComponent first = editor.getTextComponent();
        // a new box is added and left empty, then the first box is tapped again
        editor.addEditor(null, false);
        layout(editor);
        // the empty box is a caret in the middle, so the tap goes to the left of it
        RectF box = first.getTextRect();
        float x = box.left + 5, y = box.centerY();
        assertFalse(editor.getTextComponent().getTextRect().contains(x, y));
        long t = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));

        // the empty box is dropped and the first one still holds the photo
        assertEquals(1, editor.getTextViewsCount());
        assertSame(first, editor.getTextComponent());
        BitmapDrawable image = (BitmapDrawable) editor.getSelectedEditorView().getDrawable();
        assertNotNull(image);
        // Blue at the photo's centre shows that the first box's view still draws the photo.
        assertEquals(Color.BLUE, image.getBitmap().getPixel(200, 100));
    }

    @Test
    public void aTurnedBoxIsHitWhereItLiesNow() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        editor.setText("Hello world");
        TextEditorView view = editor.getSelectedEditorView();
        RectF box = editor.getTextComponent().getTextRect();
        float cx = box.centerX(), cy = box.centerY();
        // In a one-line "Hello world" box the width far exceeds the height, so a point 0.4 widths
        // from the centre lies inside along the text and outside across it; turning the box 90
        // degrees must swap the two results.
        float along = box.width() * 0.4f;
        assertTrue(along > box.height());
        assertTrue(hits(view, cx + along, cy));
        assertFalse(hits(view, cx, cy + along));

        editor.setRotateAngle(90);
        assertFalse(hits(view, cx + along, cy));
        assertTrue(hits(view, cx, cy + along));
        assertTrue(hits(view, cx, cy - along));
    }

    @Test
    public void fittingScalesTheTextToNineTenthsOfThePhoto() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        editor.setText("The quick brown fox jumps over the lazy dog");
        TextEditorComponent text = editor.getTextComponent();
        assertTrue(text.getTextRect().width() > 400);
        // what the activity does once the photo is in place
        editor.resetSelectedBounds();
        RectF box = text.getTextRect();
        // Nine tenths of the 400 pixel width is 360; the 361 bound allows for rounding, and the
        // lower bound shows the text was not shrunk far below that.
        assertTrue(box.width() <= 361 && box.width() > 320);
        assertTrue(new RectF(editor.getContainerBounds()).contains(box));

        editor.setText("Hi\nthere");
        editor.resetSelectedBounds();
        box = text.getTextRect();
        // Two short lines make height the limiting side: nine tenths of 200 is 180, which leaves
        // the width well under 360.
        assertTrue(box.height() <= 181 && box.height() > 150);
        assertTrue(box.width() < 360);
    }

    @Test
    public void spacingSlidersGiveBackTheSpacingTheyWereOpenedWith() throws Exception {
        TextEditorFixture.waitForFonts();
        ScrollBarContainer bar = new ScrollBarContainer(org.robolectric.RuntimeEnvironment.getApplication());
        // what showBottomBar builds: a bar of type 50 set to the start progress
        bar.addScrollBar(50);
        float[] lines = {0.6f, 1f, 1.45f};
        float[] letters = {-0.1f, 0f, 0.16f};
        for (int i = 0; i < lines.length; i++) {
            // Each value goes to a progress, through the bar as shown, and back again; the
            // tolerances allow for the steps of an integer progress.
            assertEquals(lines[i], TextEditorComponent.progressToLineSpacing(progressShown(bar, TextEditorComponent.lineSpacingToProgress(lines[i]))), 0.011f);
            assertEquals(letters[i], TextEditorComponent.progressToLetterSpacing(progressShown(bar, TextEditorComponent.letterSpacingToProgress(letters[i]))), 0.005f);
        }
    }

    // the progress the bar reports to onScrollBarAttached after it was shown at startProgress
    private static int progressShown(ScrollBarContainer bar, int startProgress) {
        // Setting, measuring, laying out and drawing the 520x80 bar stands in for showing it; only
        // after that is its progress read back.
        bar.setValueByIndex(startProgress);
        bar.measure(android.view.View.MeasureSpec.makeMeasureSpec(520, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(80, android.view.View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 520, 80);
        bar.draw(new Canvas(Bitmap.createBitmap(520, 80, Bitmap.Config.ARGB_8888)));
        return bar.getBarProgress(1);
    }
}
