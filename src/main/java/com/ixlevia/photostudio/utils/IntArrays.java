/*
 * Allocates int arrays, retrying once after requesting garbage collection and pausing half a
 * second if the first allocation runs out of memory.
 */
package com.ixlevia.photostudio.utils;

public class IntArrays {
    private static int[] cachedArray;

    public static void clearCachedArray() {
        cachedArray = null;
    }

    public static int[] allocateIntArray(int size) {
        int[] array = null;
        try {
            array = new int[size];
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                Thread.sleep(500);
            } catch (Exception e1) {
                // do nothing
            }
            try {
                array = new int[size];
            } catch (OutOfMemoryError e2) {
                // do nothing
            }
        }
        // Null means both attempts failed, so callers must check for it.
        return array;
    }
}
