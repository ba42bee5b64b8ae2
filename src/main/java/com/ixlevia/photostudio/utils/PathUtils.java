/*
 * String helpers that split on File.separatorChar; neither touches the file system, and neither
 * accepts a null path.
 */
package com.ixlevia.photostudio.utils;

import java.io.File;

/**
 * Splits a file path into the parts the save code compares: the file name without its extension
 * (the saver appends ".jpg" or ".png" itself) and the directory without a trailing separator.
 */
public class PathUtils {

    /**
     * "/sdcard/DCIM/a.jpg" gives "a".
     */
    public static String getFileName(String path) {
        String name = path.substring(path.lastIndexOf(File.separatorChar) + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot: ".nomedia" stays ".nomedia", and "a.b.jpg" gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM"; a path without a separator gives "".
     */
    public static String getPathWithoutFileName(String path) {
        int index = path.lastIndexOf(File.separatorChar);
        // "/a.jpg" gives "" because the separator sits at index 0.
        return index == -1 ? "" : path.substring(0, index);
    }
}
