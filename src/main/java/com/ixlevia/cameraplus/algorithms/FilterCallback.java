/*
 * Declares hooks to initialize, apply a filter to a bitmap under cleanup, in-place and
 * transparency flags, and set a source string.
 */
package com.ixlevia.cameraplus.algorithms;

import android.graphics.Bitmap;

public interface FilterCallback {

    public void initialize();

    public void applyFilter(Bitmap bitmap, boolean needCleanup, boolean inPlace, boolean useTransparent);

    public void setSource(String src);
}
