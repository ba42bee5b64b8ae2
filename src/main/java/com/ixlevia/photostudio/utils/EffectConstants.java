/*
 * Holds fixed value tables for effects and a debug flag read from ServiceLocator when the class
 * loads. The static block fills percents with 0 through 100 and sets thumbWidth to twice the
 * template_add_width dimension, so a context must be available before first use.
 */
package com.ixlevia.photostudio.utils;

import com.ixlevia.resources.R;
import com.ixlevia.photostudio.app.ServiceLocator;

public class EffectConstants {
	public static final boolean enabled = ServiceLocator.isDebugMode();
	public static final int[] qualities = new int[] {75, 90, 99};
	public static final float[] blurRadii = new float[] {3, 4, 5, 6, 7, 8, 10, 12, 14, 18, 22, 26, 40, 60, 90};
	public static final float[] sizeSteps = new float[] {1, 1.5f, 2, 2.5f, 3, 3.5f, 4, 4.5f, 5, 5.5f, 6, 6.5f, 7};
	public static final float[] oddSizes = new float[] {7, 9, 11, 13, 15, 17, 19, 21, 23, 25};
	public static final float[] percents = new float[101];
	public static final int thumbWidth;

	static {
        for (int i = 0; i < percents.length; i++) {
            percents[i] = i;
        }
        thumbWidth = ServiceLocator.getContext().getResources().getDimensionPixelSize(R.dimen.template_add_width) * 2;
    }
}
