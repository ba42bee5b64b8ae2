package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's AdSize (the SDK is not served by any registry here): the banner
 * sizes the app picks from, in dp.
 */
public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
