/*
 * Checks the text style record, TextCookie, in three ways. First, every style setter of
 * MultiTextEditorView must show up in the cookie the editor builds, survive a Parcel, and come
 * back when another editor loads it. Second, styles saved to TextCookieStorage must come back
 * newest first, once per text and capped in number. Third, the preset styles from
 * TextCookieStyleManager must have their textures and must restyle the selected box. styleSelected
 * is the shared driver: it sets one value through each setter on whichever box is selected,
 * varying some by its seed so two boxes end up styled differently.
 */
package com.ixlevia.photostudio.visual.components;

import static com.ixlevia.photostudio.visual.components.TextEditorFixture.layout;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.open;
import static com.ixlevia.photostudio.visual.components.TextEditorFixture.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.Parcel;
import android.text.Layout;

import com.ixlevia.photostudio.data.MultiTextCookie;
import com.ixlevia.photostudio.data.TextCookie;
import com.ixlevia.photostudio.utils.DrawFigureBgHelper;
import com.ixlevia.photostudio.utils.GradientTextureCache;
import com.ixlevia.photostudio.utils.TextCookieStorage;
import com.ixlevia.photostudio.utils.TextCookieStyleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextCookieTest {

    // every style the editor's setters reach, as the activity's menus set them
    private static void styleSelected(MultiTextEditorView editor, int seed) {
        // The seed feeds the text, font, alignment, letter spacing, colour, gradient, shape,
        // vertical flip, vertical mode and angle. For seed 1 the box gets font 12, alignment 1,
        // letter spacing 0.04, colour 0x80FF2201, gradient 100001151, shape values()[2], vertical
        // flip and vertical mode on, and a 30 degree turn; the first test's expected list is built
        // from exactly these.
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
        // Both flips are set on purpose: flipSelectedHorizontal is read back as the bubble's
        // horizontal flip and setFlipHorizontal as the text's own flip, and the first test expects
        // both to be true.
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

    /**
     * Two boxes are styled, with seeds 1 and 2, but only the first, no longer selected, is checked
     * value by value, so a setter that reaches the wrong box fails here or in the final gradient
     * check.
     */
    @Test
    public void styledBoxesTurnIntoACookieAndBackWithEveryField() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        styleSelected(editor, 1);
        // addEditor makes the new box the selected one, so the second styleSelected call styles
        // index 1 and leaves index 0 as seed 1 set it.
        editor.addEditor(null, false);
        layout(editor);
        styleSelected(editor, 2);
        MultiTextCookie cookie = editor.getCookie();
        assertEquals(1, editor.getSelectedIndex());
        TextCookie c = cookie.getTextCookies().get(0);
        // Values are listed in the getter order below; the shape thickness is expected as 9f / 200
        // rather than the 9 passed in, and shadow angle and distance as the 120 and 40 given to
        // setSelectedOffset.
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
        // Rewinds the parcel before reading; without it the read would begin after the written
        // data.
        parcel.setDataPosition(0);
        MultiTextCookie restored = parcel.readParcelable(MultiTextCookie.class.getClassLoader());
        // Equality is checked for the whole cookie and, separately, for which box was selected.
        assertEquals(cookie, restored);
        assertEquals(cookie.getSelected(), restored.getSelected());

        MultiTextEditorView other = open(photo(400, 200));
        // Loading the restored cookie into a fresh editor and reading it back checks that nothing
        // is lost on the way from cookie to views; positions and sizes are floats recomputed by
        // layout, hence the tolerances below.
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
        // The two boxes must keep different gradients (100001151 and 100001152), showing that seed
        // 2 did not overwrite box 0.
        assertNotEquals(cookie.getTextCookies().get(0).getGradientId(), cookie.getTextCookies().get(1).getGradientId());
    }

    /**
     * Returns the one cookie with the given text, or null when none has it; a second match fails
     * the test, which is how the storage test checks that a text is stored only once.
     */
    private static TextCookie byText(TextCookie[] cookies, String text) {
        TextCookie found = null;
        for (TextCookie cookie : cookies) {
            if (cookie.getText().equals(text)) {
                assertNull(found);
                found = cookie;
            }
        }
        return found;
    }

    @Test
    public void savedStylesAreKeptNewestFirstOncePerStyleAndText() throws Exception {
        MultiTextEditorView editor = open(photo(400, 200));
        styleSelected(editor, 1);
        TextCookie first = editor.getSelectedCookie();
        styleSelected(editor, 2);
        TextCookie second = editor.getSelectedCookie();
        // The storage is a singleton, so cookies added here stay in it for the rest of the
        // process.
        TextCookieStorage storage = TextCookieStorage.getInstance();
        // what saveText does with each text of the photo
        storage.addCookie(first);
        // The short sleeps give each added cookie a later time than the one before, which the
        // newest-first order relies on.
        Thread.sleep(3);
        storage.addCookie(second);
        Thread.sleep(3);
        // A copy of the first style with the same text must replace the stored entry and move it
        // to the front, not add a third entry.
        storage.addCookie(new TextCookie(first));

        Vector<TextCookie> sorted = storage.getSortedCookies(false, false);
        // The re-added first style now leads, ahead of the second.
        assertEquals(first.getText(), sorted.get(0).getText());
        assertEquals(second.getText(), sorted.get(1).getText());
        TextCookie stored = byText(storage.readCookies(), first.getText());
        assertEquals(first, stored);
        // Besides equals, position and mask side are compared, because the stored copy is read
        // back from storage.
        assertEquals(first.getLampX(), stored.getLampX(), 0);
        assertEquals(first.getMaskSide(), stored.getMaskSide());
        assertEquals(second, byText(storage.readCookies(), second.getText()));

        // under fifty styles: the least recently used goes
        for (int i = 0; i < 50; i++) {
            Thread.sleep(2);
            TextCookie cookie = new TextCookie(first);
            cookie.setText("text " + i);
            storage.addCookie(cookie);
        }
        assertEquals(49, storage.getSortedCookies(false, false).size());
        assertNull(byText(storage.readCookies(), second.getText()));
    }

    /**
     * Group 1 must hold 22 styles with ids from -23 to -2; 22 distinct ids between those bounds
     * can only be that full run. Each one needs a texture in GradientTextureCache for both its
     * gradient and its border gradient.
     */
    @Test
    public void presetStylesComeInTwoGroupsAndStyleTheSelectedBox() throws Exception {
        TextCookieStyleManager presets = TextCookieStyleManager.getInstance();
        Set<Long> metal = new TreeSet<>();
        for (TextCookie style : presets.getStylesForGroup(1)) {
            metal.add(style.getId());
            assertNotNull(GradientTextureCache.getInstance().getTexture(style.getGradientId()));
            assertNotNull(GradientTextureCache.getInstance().getTexture(style.getBorderGradientId()));
        }
        assertEquals(22, metal.size());
        assertEquals(Long.valueOf(-23), ((TreeSet<Long>) metal).first());
        assertEquals(Long.valueOf(-2), ((TreeSet<Long>) metal).last());
        Vector<TextCookie> glass = presets.getStylesForGroup(2);
        assertEquals(10, glass.size());

        MultiTextEditorView editor = open(photo(400, 200));
        editor.setText("Preset");
        TextCookie preset = null;
        for (TextCookie style : glass) {
            // Picks the style with id -25 from the second group; if it were missing, preset would
            // stay null.
            if (style.getId() == -25) {
                preset = style;
            }
        }
        // onStyleSelected -> loadCookie for a style that is not a bubble
        editor.applySelectedCookie(preset, false, false, true);
        TextCookie styled = editor.getSelectedCookie();
        assertEquals("Preset", styled.getText());
        assertEquals(Arrays.<Object>asList(100001196, 100001197, 67, 191, 16, 29f, 32f),
                Arrays.<Object>asList(styled.getGradientId(), styled.getBorderGradientId(), styled.getGradientAlpha(),
                        styled.getShadowAlpha(), styled.getShadowRadius(), styled.getShadowAngle(), styled.getShadowDistance()));
        assertNotNull(GradientTextureCache.getInstance().getTexture(styled.getGradientId()));
    }
}
