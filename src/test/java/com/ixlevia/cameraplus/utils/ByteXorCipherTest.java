/*
 * Checks ByteXorCipher, which rewrites a byte range in place. A second pass with the same key must
 * restore the input, and the output must be the same however the stream is cut into write calls.
 * Different constructor values must give different output. Sample data comes from a fixed seed, so
 * every run sees the same bytes.
 */
package com.ixlevia.cameraplus.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ByteXorCipherTest {

    private static byte[] sample(int size) {
        byte[] data = new byte[size];
        new Random(7).nextBytes(data);
        return data;
    }

    @Test
    public void applyingTwiceRestoresTheInput() {
        byte[] original = sample(5000);
        byte[] data = original.clone();
        new ByteXorCipher(157).write(data, 0, data.length);
        // A single pass must change the data, or the round trip below would prove nothing.
        assertFalse(Arrays.equals(original, data));
        new ByteXorCipher(157).write(data, 0, data.length);
        assertArrayEquals(original, data);
    }

    @Test
    public void resultDoesNotDependOnHowTheStreamIsSplit() {
        byte[] whole = sample(3000);
        byte[] pieces = whole.clone();
        new ByteXorCipher(200).write(whole, 0, whole.length);
        ByteXorCipher cipher = new ByteXorCipher(200);
        // The cuts give pieces of 1, 16, 1007, 1, 1974 and 1 bytes. One cipher instance must carry
        // its position across calls so the joined result matches the single write.
        int[] cuts = {0, 1, 17, 1024, 1025, 2999, 3000};
        for (int i = 1; i < cuts.length; i++) {
            cipher.write(pieces, cuts[i - 1], cuts[i] - cuts[i - 1]);
        }
        assertArrayEquals(whole, pieces);
    }

    @Test
    public void keyDependsOnThePackId() {
        byte[] a = sample(100);
        byte[] b = a.clone();
        new ByteXorCipher(157).write(a, 0, a.length);
        new ByteXorCipher(158).write(b, 0, b.length);
        assertFalse(Arrays.equals(a, b));
    }
}
