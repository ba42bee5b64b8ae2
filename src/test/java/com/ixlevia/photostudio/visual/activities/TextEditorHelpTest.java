/*
 * Checks the vertical-text help on the editor's first text panel, with the editor opened from the
 * result pager. The help overlay must show with the vertical_text_help string, and tapping it
 * until it hides must store "0" under SHOW_VERTICAL_TEXT_HELP. A second panel must then open with
 * the same overlay view left GONE. The recursive shownText helper finds the string wherever the
 * overlay nests its TextView.
 */
package com.ixlevia.photostudio.visual.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.photostudio.app.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 12: on first use the text panel shows the vertical-text tour from its ViewStub.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorHelpTest {

    /**
     * Depth-first search that returns the text of the first visible TextView in the tree, or null
     * if there is none. Only the TextView's own visibility is tested, not its parents'. For a
     * layout holding a GONE TextView followed by a VISIBLE one, the second one's text is returned.
     */
    private static CharSequence shownText(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            return ((TextView) view).getText().toString();
        }
        // The instanceof test sits in the loop condition, so a leaf view that is not a group skips
        // the loop and ends with null, with no cast made.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CharSequence text = shownText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void theFirstTextPanelShowsTheVerticalTextTourUntilItIsTappedAway() {
        TextEditorActivity editor = TextEditorScreen.openFromPager();
        editor.findViewById(R.id.enter_text).performClick();
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText("Hi");
        ScreensTestSupport.idle();
        editor.findViewById(R.id.bottom_bar_forward_button).performClick();
        ScreensTestSupport.idle();

        // The reference is kept so that the final GONE check looks at this same view after the
        // second panel opens.
        View help = editor.findViewById(R.id.help_layout);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.help_view).getVisibility());
        assertEquals(editor.getString(R.string.vertical_text_help), shownText(help));
        // Tapping until the overlay hides lets a tour of any number of steps pass, since each tap
        // is followed by idling so the hide can take effect.
        while (help.getVisibility() == View.VISIBLE) {
            help.performClick();
            ScreensTestSupport.idle();
        }
        // With null as the default, a key that was never written fails this check instead of
        // matching.
        assertEquals("0", ServiceLocator.getResourceLoader().getString("SHOW_VERTICAL_TEXT_HELP", null));

        // The next panel opens without it.
        editor.findViewById(R.id.edit_text).performClick();
        ScreensTestSupport.idle();
        editor.findViewById(R.id.enter_text).performClick();
        ScreensTestSupport.idle();
        editor.findViewById(R.id.bottom_bar_forward_button).performClick();
        ScreensTestSupport.idle();
        // GONE, not INVISIBLE, is required: the overlay view still exists but takes no space.
        assertEquals(View.GONE, help.getVisibility());
    }
}
