package com.ixlevia.photostudio.visual.components;

import static com.ixlevia.photostudio.visual.components.TextEditorFixture.layout;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.open;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.os.Parcel;
import android.text.Layout;

import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextCookieTest {

    // every style the editor's setters reach, as the activity's menus set them
    private static void styleSelected(MultiTextEditorView editor, int seed) {
        editor.setText("Style " + seed + "\nline two");
        editor.setFontId(seed % 2 == 0 ? 11 : 12);
        editor.setFontAlignment(seed % 3);
        editor.setLineSpacingMultiplier(1.2f);
        editor.setLetterSpacingMultiplier(0.04f * seed);
        editor.setTextColor(0x80FF2200 + seed);
        editor.setColorAlpha(0x80);
        HashMap<Integer, Integer> charColors = new HashMap<>();
        charColors.put(1, Color.GREEN);
        charColors.put(3, Color.YELLOW);
        editor.setCharColors(charColors);
        editor.setGradientId(100001150 + seed);
        editor.setGradientAlpha(200);
        editor.setTextureAlpha(150);
        editor.setShaderScale(1.5f);
        editor.setShaderXOffset(0.1f);
        editor.setShaderYOffset(-0.05f);
        editor.setBorderSize(0.07f);
        editor.setBorderColor(Color.MAGENTA);
        editor.setBorderAlpha(190);
        editor.setBorderTextureId(3);
        editor.setGlowSize(30);
        editor.setGlowColor(Color.CYAN);
        editor.setGlowAlpha(70);
        editor.setSelectedEnabled(true);
        editor.setShadowRadius(12);
        editor.setShadowAlpha(180);
        editor.setSelectedOffset(120, 40);
        editor.setShapeType(DrawFigureBgHelper.ShapeType.values()[1 + seed % 3]);
        editor.setDrawType(DrawFigureBgHelper.DrawType.COLOR);
        editor.setBackgroundColor(Color.DKGRAY);
        editor.setOpacity(210);
        editor.setThickness(9);
        editor.setBlurRadiusLevel(4);
        editor.setBackgroundBitmapId(7);
        editor.setBubbleId(5);
        editor.setBubbleColor(Color.RED);
        editor.setBubbleColorAlpha(120);
        editor.setBubbleBorderColor(Color.BLUE);
        editor.setBubbleBorderSize(3.5f);
        editor.setBubbleGlowColor(Color.WHITE);
        editor.setBubbleGlowAlpha(90);
        editor.setBubbleGlowSize(6f);
        editor.flipSelectedHorizontal();
        editor.setFlipHorizontal(true);
        editor.setFlipVertical(seed % 2 == 1);
        editor.setMask(2);
        editor.setMaskFlipH(true);
        editor.setMaskFlipV(true);
        editor.setMirrorMode(true);
        editor.setMirrorAlpha(100);
        editor.setMirrorY(0.3f);
        editor.setMirrorLevel(60);
        editor.setVerticalModeEnabled(seed % 2 == 1);
        editor.setRotateAngle(30 * seed);
        editor.setSelectedFill(80);
    }

    @Test
    public void styledBoxesTurnIntoACookieAndBackWithEveryField() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        styleSelected(editor, 1);
        editor.addEditor(null, false);
        layout(editor);
        styleSelected(editor, 2);
        MultiTextCookie cookie = editor.getCookie();
        assertEquals(1, editor.getSelectedIndex());
        TextCookie c = cookie.getTextCookies().get(0);
        assertEquals(Arrays.<Object>asList(12, Layout.Alignment.ALIGN_CENTER, 1.2f, 0.04f, 0x80FF2201, 0x80, Color.GREEN,
                100001151, 200, 150, 1.5f, 0.1f, -0.05f, 0.07f, Color.MAGENTA, 190, 3, 30f, Color.CYAN, 70,
                12, 180, 120f, 40f, DrawFigureBgHelper.ShapeType.values()[2], DrawFigureBgHelper.DrawType.COLOR,
                Color.DKGRAY, 210, 9f / 200, 4, 7, 5, Color.RED, 120, Color.BLUE, 3.5f, Color.WHITE, 90, 6f,
                true, true, true, 2, true, true, true, 100, 0.3f, 60, true, 30f),
                Arrays.<Object>asList(c.getFontId(), c.getFontAlign(), c.getLineSpacingMultiplier(),
                c.getLetterSpacingMultiplier(), c.getFontColor(), c.getColorAlpha(), c.getCharColors().get(1),
                c.getGradientId(), c.getGradientAlpha(), c.getTextureAlpha(), c.getShaderScale(), c.getShaderXOffset(),
                c.getShaderYOffset(), c.getBorderSize(), c.getBorderColor(), c.getBorderColorAlpha(),
                c.getBorderTextureId(), c.getGlowSizeProgress(), c.getGlowColor(), c.getGlowAlpha(), c.getShadowRadius(),
                c.getShadowAlpha(), c.getShadowAngle(), c.getShadowDistance(), c.getShapeType(), c.getDrawType(),
                c.getBackgroundColor(), c.getBackgroundOpacity(), c.getThickness(), c.getBackgroundBlurRadius(),
                c.getBackgroundTextureId(), c.getBubbleId(), c.getBubbleColor(), c.getBubbleColorAlpha(),
                c.getBubbleBorderColor(), c.getBubbleBorderSize(), c.getBubbleGlowColor(), c.getBubbleGlowAlpha(),
                c.getBubbleGlowSize(), c.getBubbleFlipHorizontal(), c.isFlipHorizontal(), c.isFlipVertical(),
                c.getMaskId(), c.isMaskFlipH(), c.isMaskFlipV(), c.isMirrorMode(), c.getMirrorAlpha(), c.getMirrorY(),
                c.getMirrorLevel(), c.isVertical(), c.getRotateAngle()));

        // through a Parcel, as the activity keeps it across a restart
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(cookie, 0);
        parcel.setDataPosition(0);
        MultiTextCookie restored = parcel.readParcelable(MultiTextCookie.class.getClassLoader());
        assertEquals(cookie, restored);
        assertEquals(cookie.getSelected(), restored.getSelected());

        MultiTextEditorView other = open(photo(400, 200));
        other.setCookie(restored, true);
        layout(other);
        MultiTextCookie back = other.getCookie();
        assertEquals(2, other.getTextViewsCount());
        for (int i = 0; i < 2; i++) {
            TextCookie a = cookie.getTextCookies().get(i);
            TextCookie b = back.getTextCookies().get(i);
            assertEquals(a.getText(), b.getText());
            assertEquals(a.isVertical(), b.isVertical());
            assertEquals(a.getRotateAngle(), b.getRotateAngle(), 1e-3);
            assertEquals(a.getFontSize(), b.getFontSize(), 1e-4);
            assertEquals(a.getCx(), b.getCx(), 1e-3);
            assertEquals(a.getCy(), b.getCy(), 1e-3);
            assertEquals(a.getLampX(), b.getLampX(), 1e-3);
            assertEquals(a.getLampY(), b.getLampY(), 1e-3);
            assertEquals(a.getFontIndex(), b.getFontIndex());
            assertEquals(a.getMaskSide(), b.getMaskSide());
            assertEquals(true, a.isStyleEqual(b));
        }
        assertNotEquals(cookie.getTextCookies().get(0).getGradientId(), cookie.getTextCookies().get(1).getGradientId());
    }
}
