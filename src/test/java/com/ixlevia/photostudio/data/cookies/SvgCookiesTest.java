/*
 * Builds one sticker with every field moved off its default, writes it out and reads it back
 * through each storage form, and compares the copy with equals. The mask cookie and Xfermode index
 * are added only for Parcel and serialization. The uri is left unset for serialization.
 */
package com.ixlevia.photostudio.data.cookies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;

import com.ixlevia.photostudio.data.Operation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A sticker's state survives each way the program stores it: JSON (templates, other apps),
 * Parcel and Java serialization (saved instance state, operation 25).
 */
@RunWith(RobolectricTestRunner.class)
public class SvgCookiesTest {

    /** Every field that makeJSON writes, each away from its default. */
    static SvgCookies sticker() {
        SvgCookies c = new SvgCookies(42, Color.BLACK, Color.RED);
        c.setTopOffset(0.1f);
        c.setLeftOffset(0.2f);
        c.setScaleX(1.5f);
        c.setScaleY(0.5f);
        c.setAngle(30);
        c.setTextureId(3);
        c.setAlpha(200);
        c.isRotateRight = true;
        c.isRotateLeft = true;
        c.setFlipHorizontal(true);
        c.setFlipVertical(true);
        c.setBorder(Color.BLUE, 7);
        c.isPng = true;
        c.isDecor = true;
        c.isColored = true;
        c.isReplaceColor = true;
        c.setFilePath("/sdcard/sticker.svg");
        c.setResId(123);
        c.setX(0.4f);
        c.setY(0.3f);
        c.setDiff(2f);
        c.setGlowAlpha(100);
        c.setGlowSize(0.25f);
        c.setGlowColor(Color.GREEN);
        return c;
    }

    @Test
    public void jsonRoundTripKeepsEveryField() {
        SvgCookies c = sticker();
        c.setUri(Uri.parse("content://stickers/1"));
        // The comparison goes through SvgCookies.equals, so the round trip is checked only as far
        // as equals looks.
        assertEquals(c, new SvgCookies(c.makeJSON().toString()));
        // without a uri the restored sticker has none, so it is drawn from its file path
        c.setUri(null);
        SvgCookies restored = new SvgCookies(c.makeJSON().toString());
        assertNull(restored.getUri());
        assertEquals(c, restored);
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        SvgCookies c = sticker();
        c.setUri(Uri.parse("content://stickers/1"));
        c.setMaskAlgorithmCookie(new MaskAlgorithmCookie(new Vector<ColorSplashPath>(), 4, 2, new int[]{7}));
        c.setXfermodeIndex(5);
        Parcel parcel = Parcel.obtain();
        c.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end; rewinding to 0 makes CREATOR read from
        // the first byte written.
        parcel.setDataPosition(0);
        assertEquals(c, SvgCookies.CREATOR.createFromParcel(parcel));
        // Parcel.obtain and recycle pair up, returning the parcel to its pool after the check.
        parcel.recycle();
    }

    @Test
    public void stickerOperationKeepsItsListThroughSerialization() throws Exception {
        SvgCookies c = sticker();
        c.setMaskAlgorithmCookie(new MaskAlgorithmCookie(new Vector<ColorSplashPath>(), 4, 2, new int[]{7}));
        c.setXfermodeIndex(5);
        Vector<SvgCookies> list = new Vector<>();
        list.add(c);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream, flushing its buffered bytes before toByteArray
        // reads them.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Operation(25, new StickerOperationCookie(list, true)));
        }
        Operation read = (Operation) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        StickerOperationCookie cookie = (StickerOperationCookie) read.getCookie();
        assertEquals("Decor", read.getDescription());
        // Vector equality compares element by element, each through SvgCookies.equals.
        assertEquals(list, cookie.getSvgCookies());
    }
}
