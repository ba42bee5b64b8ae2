/*
 * Upper-cases the first character of a non-empty string, so "photo" becomes "Photo".
 */
package com.ixlevia.photostudio.utils;

public class StringUtils {

    public static String capitalize(String string) {
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }
}
