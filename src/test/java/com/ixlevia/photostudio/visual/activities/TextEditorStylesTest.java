/*
 * Tests the styles panel, opened by the enter_style_text button, and the ready-text list across
 * several editors started from one watermark screen. An applied text is kept in TextCookieStorage.
 * It then comes back both as the first entry of the user's styles tab and as a row in the
 * ready-text dialog. Removing entries there shrinks the storage and can drop the tab. type,
 * pickFirstStyle and apply play the user's steps. The @Before hook empties the storage, so each
 * test starts with no saved texts.
 */
package com.ixlevia.photostudio.visual.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.cameraplus.visual.ScreensTestSupport;
import com.ixlevia.cameraplus.visual.WaterMarkActivity;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextCookieStyleManager;
import com.ixlevia.photostudio.visual.components.TextStyleFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The styles panel (metal, glass, the user's own styles) and the ready-made texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorStylesTest {

    /** A fresh install: no texts applied before (the store outlives one test in the same JVM). */
    @Before
    public void forgetSavedTexts() {
        // Each saved cookie is removed by its id, so later tests see an empty storage and no
        // ready_text button.
        for (TextCookie saved : TextCookieStorage.getInstance().getSortedCookies(false, false)) {
            TextCookieStorage.getInstance().removeCookie(saved.getId());
        }
    }

    /** Types a text after the given entry button and goes forward. */
    private static void type(TextEditorActivity editor, int entryButton, String text) {
        // The entry button decides which panel forward opens; enter_style_text leads to the
        // "TextStylesDialog".
        editor.findViewById(entryButton).performClick();
        ScreensTestSupport.idle();
        ((EditText) editor.findViewById(R.id.bottom_bar_edit_text)).setText(text);
        editor.findViewById(R.id.bottom_bar_forward_button).performClick();
        // The styles panel places its help a moment after it opens; a user looks before picking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens a tab of the styles panel by its title and clicks the first style in it. */
    private static void pickFirstStyle(TextEditorActivity editor, int tabTitle) {
        String title = editor.getString(tabTitle);
        ViewGroup tabs = editor.findViewById(R.id.swipey_tabs);
        // Tabs are matched by their shown title. If none matches, nothing is clicked and the
        // fragment search below finds no list.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (title.contentEquals(((TextView) tabs.getChildAt(i)).getText())) {
                tabs.getChildAt(i).performClick();
            }
        }
        ScreensTestSupport.idle();
        // Each tab is a TextStyleFragment with its own list. The matching one's first row is
        // clicked; if that row is not laid out, findViewHolderForAdapterPosition returns null and
        // the click throws.
        for (Fragment tab : editor.getSupportFragmentManager().getFragments()) {
            if (tab instanceof TextStyleFragment && title.equals(((TextStyleFragment) tab).getTitle())) {
                RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
                list.findViewHolderForAdapterPosition(0).itemView.performClick();
            }
        }
        ScreensTestSupport.idle();
    }

    private static TextCookie selectedText(TextEditorActivity editor) {
        // These tests type one text per editor, so the first cookie is the text being styled.
        return editor.multiTextEditor.getCookie().getTextCookies().get(0);
    }

    private static void apply(TextEditorActivity editor) {
        editor.findViewById(R.id.bottom_bar_apply_button).performClick();
        ScreensTestSupport.idle();
        // One apply must finish with RESULT_OK, which also stores the text for the later editors.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void presetStyleIsAppliedAndTheAppliedStyleIsOfferedAgainAsTheUsersOwn() {
        WaterMarkActivity watermarks = TextEditorScreen.openWatermarks();
        TextEditorActivity editor = TextEditorScreen.addText(watermarks);
        type(editor, R.id.enter_style_text, "Hello");
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag("TextStylesDialog"));

        pickFirstStyle(editor, R.string.metal_styles);
        // The test expects the metal tab's first item to apply the gradient of the first style in
        // group 1.
        int metal = TextCookieStyleManager.getInstance().getStylesForGroup(1).get(0).getGradientId();
        // Picking a style closes the styles dialog.
        assertNull(editor.getSupportFragmentManager().findFragmentByTag("TextStylesDialog"));
        assertEquals(metal, selectedText(editor).getGradientId());
        apply(editor);

        // A second editor from the same watermark screen. A glass style is applied first, so the
        // gradient differs from metal. The styles panel is then reopened, and the user's tab,
        // holding the metal text applied before, restores the metal gradient while the typed text
        // stays "Again".
        TextEditorActivity again = TextEditorScreen.addText(watermarks);
        type(again, R.id.enter_style_text, "Again");
        pickFirstStyle(again, R.string.glass_styles);
        assertNotEquals(metal, selectedText(again).getGradientId());
        again.findViewById(R.id.text_editor_styles).performClick();
        // Waits one second, as type does, before a tab is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pickFirstStyle(again, R.string.users_styles);
        assertEquals(metal, selectedText(again).getGradientId());
        assertEquals("Again", again.multiTextEditor.getText());
    }

    @Test
    public void removingTheLastUserStyleDropsItsTab() {
        WaterMarkActivity watermarks = TextEditorScreen.openWatermarks();
        TextEditorActivity editor = TextEditorScreen.addText(watermarks);
        type(editor, R.id.enter_style_text, "Hello");
        pickFirstStyle(editor, R.string.metal_styles);
        apply(editor);

        TextEditorActivity again = TextEditorScreen.addText(watermarks);
        type(again, R.id.enter_style_text, "Again");
        String users = again.getString(R.string.users_styles);
        ViewGroup tabs = again.findViewById(R.id.swipey_tabs);
        // The user's tab shows only because a styled text was applied in the first editor.
        assertTrue(tabTitles(tabs).contains(users));
        for (Fragment tab : again.getSupportFragmentManager().getFragments()) {
            if (tab instanceof TextStyleFragment && users.equals(((TextStyleFragment) tab).getTitle())) {
                RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
                // Removes the only saved style from the user's tab. Storage must then be empty and
                // the tab gone from the strip.
                list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_template).performClick();
            }
        }
        ScreensTestSupport.idle();

        assertTrue(TextCookieStorage.getInstance().isEmpty());
        assertFalse(tabTitles(tabs).contains(users));
    }

    @Test
    public void removingTwoReadyTextsInARowRemovesThoseTwo() {
        WaterMarkActivity watermarks = TextEditorScreen.openWatermarks();
        // Three separate editors, each applying a glass-styled text, leave three saved texts.
        for (String text : new String[] {"One", "Two", "Three"}) {
            TextEditorActivity editor = TextEditorScreen.addText(watermarks);
            type(editor, R.id.enter_style_text, text);
            pickFirstStyle(editor, R.string.glass_styles);
            apply(editor);
        }

        TextEditorActivity again = TextEditorScreen.addText(watermarks);
        RecyclerView list = readyTexts(again);
        // Newest first: Three, Two, One. The first row is removed, and at once the row that moved up.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_template).performClick();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove_template).performClick();
        ScreensTestSupport.idle();

        // Only the oldest, "One", may be left, showing that the second click hit the row that
        // moved up.
        java.util.List<TextCookie> left = TextCookieStorage.getInstance().getSortedCookies(false, false);
        assertEquals(1, left.size());
        assertEquals("One", left.get(0).getText());
    }

    /** Opens the ready-text list of the editor. */
    private static RecyclerView readyTexts(TextEditorActivity editor) {
        // The ready_text button exists only once a text has been saved, and it opens the
        // "ReadyTextDialog".
        editor.findViewById(R.id.ready_text).performClick();
        ScreensTestSupport.idle();
        Fragment dialog = editor.getSupportFragmentManager().findFragmentByTag("ReadyTextDialog");
        return dialog.getView().findViewById(R.id.recycler_view);
    }

    private static java.util.List<String> tabTitles(ViewGroup tabs) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Titles are copied as strings so that contains compares by value.
            titles.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void readyTextRestoresASavedText() {
        WaterMarkActivity watermarks = TextEditorScreen.openWatermarks();
        TextEditorActivity editor = TextEditorScreen.addText(watermarks);
        // After the @Before hook there is no saved text, so the ready_text button is absent.
        assertNull(editor.findViewById(R.id.ready_text));
        type(editor, R.id.enter_style_text, "Ready made");
        pickFirstStyle(editor, R.string.glass_styles);
        int glass = selectedText(editor).getGradientId();
        apply(editor);

        TextEditorActivity again = TextEditorScreen.addText(watermarks);
        RecyclerView list = readyTexts(again);
        // Clicking a saved row must close the dialog and restore both its text and its glass
        // gradient.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ScreensTestSupport.idle();

        assertNull(again.getSupportFragmentManager().findFragmentByTag("ReadyTextDialog"));
        assertEquals("Ready made", again.multiTextEditor.getText());
        assertEquals(glass, selectedText(again).getGradientId());
    }
}
