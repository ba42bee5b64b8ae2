package com.ixlevia.photostudio.sources;

/**
 * The one base URL of the pack server: downloads, banners and previews are all built on it.
 * "http://content.example/" is a placeholder host.
 */
public final class ContentHost {
    private static String baseUrl = "http://content.example/";

    private ContentHost() {
    }

    /**
     * Ends with "/".
     */
    public static String getBaseUrl() {
        return baseUrl;
    }
}
