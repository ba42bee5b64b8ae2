/*
 * Version gates on Build.VERSION.SDK_INT for API levels 16, 17, 19, 21 and 26. Many methods are
 * aliases that return identical answers, so callers can use whichever name fits the check they
 * mean. Every method is static and reads only the running platform's level.
 */
package com.ixlevia.photostudio.utils;

import android.os.Build;

/**
 * Platform level checks used before calling APIs that older releases lack. The RTL family
 * (layout direction, start/end margins and rules, text direction) arrived with API 17.
 */
public class LayoutUtils {

    /**
     * Layout direction, start/end margins, ALIGN_PARENT_END / START_OF rules (API 17).
     */
    public static boolean isRtlSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Reports only platform support, not the current layout direction: it is true on every API 17+
     * device, even in left-to-right locales.
     */
    public static boolean isRtl() {
        return isRtlSupported();
    }

    public static boolean supportsRtl() {
        return isRtlSupported();
    }

    public static boolean supportsLayoutDirection() {
        return isRtlSupported();
    }

    public static boolean supportsMarginStart() {
        return isRtlSupported();
    }

    /**
     * Activity.isDestroyed (API 17).
     */
    public static boolean isJellyBeanMr1OrHigher() {
        // Same test as isRtlSupported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Intent.getClipData (API 16).
     */
    public static boolean supportsClipData() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * API 19.
     */
    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isKitKatOrLater() {
        return isAtLeastKitKat();
    }

    /**
     * Context.getExternalFilesDirs (API 19).
     */
    public static boolean canUseExternalFilesDirs() {
        return isAtLeastKitKat();
    }

    /**
     * Before KitKat, secondary storage mount points were used as listed in /proc/mounts.
     */
    public static boolean isLegacyStorage() {
        // Exact complement of isAtLeastKitKat.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    /**
     * API 21.
     */
    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * API 26.
     */
    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
