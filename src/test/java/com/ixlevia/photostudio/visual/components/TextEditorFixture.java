/*
 * Builds the editor that the tests drive. It waits for the fonts, starts a Robolectric activity
 * that acts as the EditorCallback, adds a MultiTextEditorView of WIDTH by HEIGHT, hands it a
 * keyboard watcher and the photo, then lays it out. layout has to be called again after anything
 * that adds views, since it alone measures and runs posted work; drag sends a complete gesture in
 * steps.
 */
package com.ixlevia.photostudio.visual.components;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.listeners.EditorCallback;
import com.ixlevia.photostudio.utils.FontManager;
import com.ixlevia.photostudio.utils.KeyboardVisibilityListener;

import org.robolectric.Robolectric;

/**
 * Sets up a MultiTextEditorView the way TextEditorActivity does: keyboard watcher, the photo
 * handed to the first editor, then a layout pass of a 400x300 view.
 */
class TextEditorFixture {
    static final int WIDTH = 400;
    static final int HEIGHT = 300;

    /**
     * Polls every 20 ms, for up to ten seconds, until the font at FontManager.defaultCount is
     * present, then fails the test if it still is not.
     */
    static void waitForFonts() throws InterruptedException {
        // CustomFontManager loads the built-in fonts on its own thread
        long end = System.currentTimeMillis() + 10000;
        while (ServiceLocator.getStartup().getFont(FontManager.defaultCount) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull(ServiceLocator.getStartup().getFont(FontManager.defaultCount));
    }

    static Bitmap photo(int width, int height) {
        // A plain blue photo lets the tests tell photo pixels apart from text colours.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        return photo;
    }

    /**
     * Stands for TextEditorActivity, which is the editor's EditorCallback; keeps the last text.
     */
    public static class Screen extends Activity implements EditorCallback {
        String text;

        public void onTextChanged(String text) {
            this.text = text;
        }

        public void onSizeChanged(int size) {
        }

        public boolean isEditing() {
            return false;
        }

        public int getCurrentValue() {
            return 0;
        }

        public void onEditStart() {
        }

        public void onEditEnd() {
        }
    }

    static MultiTextEditorView open(Bitmap photo) throws InterruptedException {
        waitForFonts();
        // setup() takes the activity through create, start and resume so it can host views.
        Activity activity = Robolectric.buildActivity(Screen.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        MultiTextEditorView editor = new MultiTextEditorView(activity);
        root.addView(editor, new FrameLayout.LayoutParams(WIDTH, HEIGHT));
        // The keyboard watcher is set before the photo, in the activity's order.
        editor.setSoftKeyboardStateWatcher(new KeyboardVisibilityListener(activity));
        editor.setSelectedBitmap(photo, null);
        layout(editor);
        return editor;
    }

    static void layout(View view) {
        // Measuring from the root gives the whole tree exact sizes; idling the main looper then
        // runs whatever the layout posted.
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Four moves follow, each a quarter of the way and 10 ms apart, then the up at 60 ms; from
        // (100,100) to (140,120) the moves land at (110,105), (120,110), (130,115) and (140,120).
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
