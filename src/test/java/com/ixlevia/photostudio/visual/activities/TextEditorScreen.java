package com.ixlevia.photostudio.visual.activities;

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
}
