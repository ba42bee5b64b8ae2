/*
 * Shared constants: an API 22 check, six filter code strings, a non-decreasing table of 19
 * exposure step values, and three ad unit identifier strings.
 */
package com.ixlevia.cameraplus.utils;

import android.os.Build;

public class CameraConstants {
    public static boolean isApi22OrLater() {
        // LOLLIPOP_MR1 is API level 22, so this returns true on Android 5.1 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static final String filterCodes[] = {
            "P1",
            "BW",
            "S1",
            "G1",
            "C1",
            "C2",
    };

    public static final float exposureSteps[] = {
            0, 1, 2, 3, 3, 3.5f, 4, 4.5f, 5, 5.5f, 6, 6.5f, 7, 8, 9, 10, 11, 13, 15
    };

    public static final String bannerAdUnitId = "ccaa-app-pub-0000000000000000/0000000001";
    public static final String interstitialAdUnitId = "ccaa-app-pub-0000000000000000/0000000002";
    public static final String videoAdUnitId = "ccaa-app-pub-0000000000000000/0000000003";
}
