package com.ixlevia.photostudio.visual.activities;

import android.graphics.Bitmap;
import android.os.SystemClock;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.CameraActivity;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.cameraplus.visual.WaterMarkActivity;

/**
 * Opens the text editor the way the program does: the launcher's camera screen, its watermark
 * button, then the watermark screen's add-text button (request 10001).
 */
final class TextEditorScreen {

    private TextEditorScreen() {
    }

    static WaterMarkActivity openWatermarks() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        ScreensTestSupport.waitForTemplates();
        camera.findViewById(R.id.watermark_button).performClick();
        return ScreensTestSupport.next(camera, WaterMarkActivity.class);
    }

    static TextEditorActivity openFromWatermark() {
        WaterMarkActivity watermarks = openWatermarks();
        watermarks.findViewById(R.id.add_text_btn).performClick();
        return ScreensTestSupport.next(watermarks, TextEditorActivity.class);
    }

    /**
     * A shot from the viewfinder opens the result pager, whose text button starts the editor
     * with no extras (request 10004).
     */
    static TextEditorActivity openFromPager() {
        CameraActivity camera = ScreensTestSupport.startCamera();
        ScreensTestSupport.settings().putBoolean("QUICK_SAVING_V2", false);
        ScreensTestSupport.waitForTemplates();
        camera.initialize();
        camera.applyFilter(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), false, false, false);
        long end = System.currentTimeMillis() + 10000;
        while (camera.findViewById(R.id.button_text) == null && System.currentTimeMillis() < end) {
            SystemClock.sleep(50);
            ScreensTestSupport.idle();
        }
        camera.findViewById(R.id.button_text).performClick();
        return ScreensTestSupport.next(camera, TextEditorActivity.class);
    }
}
