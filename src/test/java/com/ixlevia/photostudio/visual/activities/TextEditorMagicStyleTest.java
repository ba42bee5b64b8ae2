/*
 * Presses the shuffle button up to 60 times on a text typed in the editor opened from the
 * watermark screen. Before and after each press it reads the first text cookie's font, gradient
 * and texture ids. A press that does not bring up the "PackContentDialog" fragment must leave a
 * style found among the presets MagicTemplateManager.loadPresets builds for the range 1 to 29. The
 * press that brings it up must leave the style unchanged. At the end, at least one template has
 * been applied, no pack from MagicTemplateProvider is installed, and the typed text is intact.
 */
package com.ixlevia.photostudio.visual.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.AppFeatures;
import com.ixlevia.photostudio.utils.MagicTemplateManager;
import com.ixlevia.photostudio.utils.MagicTemplateProvider;
import com.ixlevia.photostudio.utils.TextEditorMagicTemplate;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The magic button: a random template from MagicTemplateManager; when its round is used up, a
 * locked template pack is offered for purchase and stays locked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorMagicStyleTest {

    /**
     * Joins the three ids with "/" so styles compare as strings in a set; font 3, gradient 7 and
     * texture 0 give "3/7/0".
     */
    private static String style(TextCookie cookie) {
        return cookie.getFontId() + "/" + cookie.getGradientId() + "/" + cookie.getTextureId();
    }

    @Test
    public void magicAppliesTemplatesUntilALockedPackIsOffered() throws Exception {
        TextEditorActivity editor = TextEditorScreen.openFromWatermark();
        editor.findViewById(R.id.enter_text).performClick();
        ScreensTestSupport.idle();
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText("Magic");
        editor.findViewById(R.id.bottom_bar_forward_button).performClick();
        ScreensTestSupport.idle();
        View magic = editor.findViewById(R.id.mb_shuffle);
        // PackInstaller drops a purchase offer within 500 ms of the last one by the wall clock,
        // which goes on from the test before; the user waits that out.
        Thread.sleep(500);
        // Each test's Application start appends the templates again (once per process on a
        // device); one round is what a fresh start has.
        MagicTemplateManager.getInstance().reset();
        // The shuffle button must already be showing on the main menu after the text is entered.
        assertEquals(View.VISIBLE, magic.getVisibility());

        Set<String> templates = new HashSet<>();
        // The allowed styles come from the same preset loader the manager uses, so the comparison
        // does not depend on the order of picks.
        for (TextEditorMagicTemplate template : MagicTemplateManager.loadPresets(AppFeatures.createIntRange(1, 29))) {
            templates.add(style(template.getCookie()));
        }
        int applied = 0;
        // The loop stops when the purchase dialog appears or after 60 presses. The later
        // assertNotNull requires the dialog to show up within that bound.
        for (int i = 0; i < 60 && editor.getSupportFragmentManager().findFragmentByTag("PackContentDialog") == null; i++) {
            String before = style(editor.multiTextEditor.getCookie().getTextCookies().get(0));
            magic.performClick();
            // Advances the main looper's clock by one second, so delayed work started by the press
            // runs before the style is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String after = style(editor.multiTextEditor.getCookie().getTextCookies().get(0));
            if (editor.getSupportFragmentManager().findFragmentByTag("PackContentDialog") != null) {
                // The press that offers the pack applies nothing, so the style must be the same as
                // before it.
                assertEquals(before, after);
            } else {
                assertTrue(after, templates.contains(after));
                applied++;
            }
        }
        assertTrue(applied > 0);
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("PackContentDialog"));
        for (int pack : new MagicTemplateProvider().getPackIds()) {
            assertFalse(ServiceLocator.getStoreRegistry().isPackInstalled(pack));
        }
        // The magic button changes only the look; the typed text must stay "Magic".
        assertEquals("Magic", editor.multiTextEditor.getText());
    }
}
