/*
 * Robolectric tests of the background panel of TextEditorActivity, driven through the
 * TextEditorScreen helpers. Each test types a text, changes the background through the panel's
 * items, buttons and swatches, and checks the TextCookie that applyAll returns.
 */
package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.TextEditorScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Job 8: the background shape, its colour, texture and blur, the SVG bubble with its colour,
 * border and glow, and the state put back when the panel is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorBackgroundTest {

    @Test
    public void aCancelledShapeIsUndoneAndAnAppliedOneKeepsItsColour() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_background);
        // Item 1 sets the shape whose ordinal is 1; the cross button then puts the shape back to
        // NONE.
        item(editor, 1);
        assertEquals(1, editor.multiTextEditor.getShapeType().ordinal());
        click(editor, R.id.bottom_bar_cross_button);
        assertEquals(DrawFigureBgHelper.ShapeType.NONE, editor.multiTextEditor.getShapeType());

        item(editor, R.id.text_editor_background);
        item(editor, 2);
        // A second tap on the shape opens its fill colour.
        item(editor, 2);
        int colour = tapSwatch(editor, 4);
        TextCookie saved = applyAll(editor);
        assertEquals(DrawFigureBgHelper.DrawType.COLOR, saved.getDrawType());
        // Only the RGB parts are compared, since alpha may differ: 0xFF336699 and 0x80336699 both
        // mask to 0x336699.
        assertEquals(colour & 0xFFFFFF, saved.getBackgroundColor() & 0xFFFFFF);
    }

    @Test
    public void aTextureABlurAndABubbleWithItsColoursReachTheAppliedText() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_background);
        item(editor, 6);
        // Tapping item 6 twice shows the fill categories.
        item(editor, 6);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.substrate_bg_categories).getVisibility());
        click(editor, R.id.substrate_fill_texture);
        item(editor, 4);
        // The texture list applies the chosen texture 400 ms after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DrawFigureBgHelper.DrawType.IMAGE, editor.multiTextEditor.getDrawType());
        click(editor, R.id.substrate_fill_blur);
        slide(editor, 0.9f);
        // The blur level is read right after the slide and compared with the saved radius at the
        // end.
        int blur = editor.blurLevel;
        assertEquals(DrawFigureBgHelper.DrawType.BLUR, editor.multiTextEditor.getDrawType());
        click(editor, R.id.bottom_bar_apply_button);

        // The bubble list: a tap picks a bubble, a second one opens its colour, border and glow.
        click(editor, R.id.substrate_svg);
        item(editor, 1);
        item(editor, 1);
        // Each colour panel is closed with apply before the next opens; the glow colour is the
        // last one and applyAll keeps it.
        click(editor, R.id.menu_bubble_color);
        int colour = tapSwatch(editor, 3);
        click(editor, R.id.bottom_bar_apply_button);
        click(editor, R.id.menu_bubble_border);
        int border = tapSwatch(editor, 4);
        click(editor, R.id.bottom_bar_apply_button);
        click(editor, R.id.menu_bubble_glow);
        click(editor, R.id.menu_glow_color);
        int glow = tapSwatch(editor, 2);

        TextCookie saved = applyAll(editor);
        // The bubble makes the draw type SVG, yet texture 4 and the blur radius chosen earlier are
        // still saved with it.
        assertEquals(DrawFigureBgHelper.DrawType.SVG, saved.getDrawType());
        assertEquals(1, saved.getBubbleId());
        assertEquals(colour, saved.getBubbleColor());
        assertEquals(border, saved.getBubbleBorderColor());
        assertEquals(glow, saved.getBubbleGlowColor());
        assertEquals(4, saved.getBackgroundTextureId());
        assertEquals(blur, saved.getBackgroundBlurRadius());
    }
}
