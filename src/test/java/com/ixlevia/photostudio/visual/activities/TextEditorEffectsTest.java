/*
 * Robolectric test of the border, glow and shadow panels of TextEditorActivity. Each panel's
 * slider and colour are set through the TextEditorScreen helpers and checked in the TextCookie
 * that applyAll returns.
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.TextEditorScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.data.TextCookie;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 7: the border, glow and shadow panels and their sliders in the bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorEffectsTest {

    @Test
    public void borderGlowAndShadowSetOnTheirPanelsReachTheAppliedText() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_border);
        slide(editor, 0.9f);
        // The size is read from the editor right after the 0.9 slide and compared with the saved
        // value.
        float border = editor.multiTextEditor.getBorderSize();
        click(editor, R.id.menu_border_color);
        int colour = tapSwatch(editor, 3);
        // The first apply closes the colours, the second the border panel.
        click(editor, R.id.bottom_bar_apply_button);
        click(editor, R.id.bottom_bar_apply_button);

        item(editor, R.id.text_editor_glow);
        slide(editor, 0.9f);
        int glow = editor.multiTextEditor.getGlowSize();
        click(editor, R.id.bottom_bar_apply_button);

        item(editor, R.id.text_editor_shadow);
        slide(editor, 0.9f);
        // The 0.9 slide sets the shadow radius; the alpha entry then takes a 0.1 slide, which must
        // save an alpha below 128.
        click(editor, R.id.menu_shadow_alpha);
        slide(editor, 0.1f);

        TextCookie saved = applyAll(editor);
        assertTrue(border > 0);
        assertEquals(border, saved.getBorderSize(), 0.001f);
        assertEquals(colour & 0xFFFFFF, saved.getBorderColor() & 0xFFFFFF);
        assertTrue(glow > 50);
        assertEquals(glow, saved.getGlowSizeProgress(), 0.001f);
        assertTrue(saved.getShadowRadius() > 50);
        assertTrue(saved.getShadowAlpha() < 128);
    }
}
