package com.ixlevia.cameraplus.utils;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

/**
 * File helpers for saved pictures: size labels, EXIF and bounds reading, closing streams, and
 * turning the overlay views tagged for rotation.
 */
public class ImageFileUtils {
    private static final String ROTATION_TAG = "view_rotation_tag";

    /**
     * Binary units, one decimal above bytes: 1536 gives "1.5 KB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }

        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }

        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Returns null when the file can't be read as EXIF.
     */
    public static ExifInterface readExif(String path) {
        try {
            return new ExifInterface(path);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Decodes the bounds only; (0, 0) when the file is not a readable image.
     */
    public static Pair<Integer, Integer> getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return Pair.create(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The preview "scale" the callers pass is the device rotation angle (OrientationTracker), the
     * same for both axes: every view under root tagged for rotation is turned to it. -1 means no
     * sensor reading yet and leaves the views upright.
     */
    public static void scaleView(View root, float scaleWidth, float scaleHeight) {
        if (root == null) {
            return;
        }

        if (ROTATION_TAG.equals(root.getTag())) {
            root.setRotation(scaleWidth == -1.0f ? 0 : scaleWidth);
        }

        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleView(group.getChildAt(i), scaleWidth, scaleHeight);
            }
        }
    }
}
