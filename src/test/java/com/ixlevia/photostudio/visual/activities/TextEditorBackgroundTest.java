package com.ixlevia.photostudio.visual.activities;

import static com.ixlevia.photostudio.visual.activities.TextEditorColoursTest.*;
import static org.junit.Assert.assertEquals;

import com.bestselfie.camerahd.filter.R;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 8: the background shape, its colour, and the state put back when the panel is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEditorBackgroundTest {

    @Test
    public void aCancelledShapeIsUndoneAndAnAppliedOneKeepsItsColour() {
        TextEditorActivity editor = typed("Hello");
        item(editor, R.id.text_editor_background);
        item(editor, 1);
        assertEquals(1, editor.multiTextEditor.getShapeType().ordinal());
        click(editor, R.id.bottom_bar_cross_button);
        assertEquals(DrawFigureBgHelper.ShapeType.NONE, editor.multiTextEditor.getShapeType());

        item(editor, R.id.text_editor_background);
        item(editor, 2);
        // A second tap on the shape opens its fill: colour, texture or blur.
        item(editor, 2);
        click(editor, R.id.substrate_fill_color);
        int colour = tapSwatch(editor, 4);
        TextCookie saved = applyAll(editor);
        assertEquals(DrawFigureBgHelper.DrawType.COLOR, saved.getDrawType());
        assertEquals(colour & 0xFFFFFF, saved.getBackgroundColor() & 0xFFFFFF);
    }
}
