/*
 * Two flows through the text editor. The first, opened from the watermark screen, picks a path and
 * a mask from their miniature lists by item view id. It applies everything and reads the stored
 * text cookie, which must carry a path cookie and mask id 1. The second starts the editor with
 * IS_MASK_MODE set and checks that applying finishes it with RESULT_OK. In that mode no operation
 * is recorded, the custom mask counter rises by one, and a non-empty file is stored and loadable
 * as mask 10000.
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.TextEditorScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.cameraplus.visual.WaterMarkActivity;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.TextMaskStorage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 9: text on a path, a text mask, and the mask mode that saves the text as a mask file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorPathAndMaskTest {

    @Test
    public void aPathAndAMaskPickedFromTheirListsReachTheAppliedText() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_path);
        // Items in the miniature lists are found by view id; id 1 here is the item expected to
        // leave mask id 1 in the saved cookie.
        item(editor, 1);
        // Applying closes the path list, so the main menu with its mask item is back at the
        // bottom.
        click(editor, R.id.bottom_bar_apply_button);
        item(editor, R.id.text_editor_mask);
        item(editor, 1);

        TextCookie saved = applyAll(editor);
        assertNotNull(saved.getTextPathCookie());
        assertEquals(1, saved.getMaskId());
    }

    @Test
    public void inMaskModeTheTextIsSavedAsAMaskFile() {
        WaterMarkActivity watermarks = TextEditorScreen.openWatermarks();
        watermarks.findViewById(R.id.add_text_btn).performClick();
        // The intent the add-text button actually started is taken and given the extra, so the
        // editor gets the same extras plus mask mode.
        Intent intent = shadowOf(watermarks).getNextStartedActivity().putExtra("IS_MASK_MODE", true);
        // setup drives the activity through create, start and resume before the test touches its
        // views.
        TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        ScreensTestSupport.idle();
        // The counter is read first, so the check holds whatever masks earlier tests left behind.
        int before = ServiceLocator.getResourceLoader().getIntOrZero("CUSTOM_TEXT_MASK_NUM");
        // In mask mode the editor opens on the text input.
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText("Mask");
        ScreensTestSupport.idle();
        click(editor, R.id.bottom_bar_forward_button);
        // In mask mode one forward and one apply are enough to finish the editor.
        click(editor, R.id.bottom_bar_apply_button);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The text must not become an operation on the photo in this mode.
        assertTrue(ServiceLocator.getOperationsManager().getOperations().isEmpty());
        assertEquals(before + 1, ServiceLocator.getResourceLoader().getIntOrZero("CUSTOM_TEXT_MASK_NUM"));
        // If no path was stored, path is null and new File throws, failing the test.
        String path = ServiceLocator.getContext().getSharedPreferences("USER_MASK", 0).getString("10000", null);
        assertTrue(new File(path).length() > 0);
        assertNotNull(TextMaskStorage.getInstance().getMask(10000));
    }
}
