/*
 * Reports whether a timestamp lies at least one full day from now, in either direction.
 */
package com.ixlevia.photostudio.utils;

public class TimeUtils {
    public static boolean isOlderThanOneDay(long timestamp) {
        long diff = System.currentTimeMillis() - timestamp;
        return Math.abs(diff / (24 * 60 * 60 * 1000)) > 0;
     }
}
