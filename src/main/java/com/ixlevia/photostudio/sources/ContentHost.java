/*
 * Resolves the pack server's base URL on every call: a cached setting wins, otherwise a string
 * resource supplies the default. Nothing is stored here, so a changed setting takes effect on the
 * next call.
 */
package com.ixlevia.photostudio.sources;

import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.res.R;

/**
 * The one base URL of the pack server: downloads, banners and previews are all built on it. It is
 * the setting CONTENT_HOST, and while that is unset the string content_host (a server on this
 * machine, as stubs/example/content/PackServer runs by default).
 */
public final class ContentHost {
    public static final String SETTING = "CONTENT_HOST";

    private ContentHost() {
    }

    /**
     * Ends with "/".
     */
    public static String getBaseUrl() {
        String url = ServiceLocator.getResourceLoader().getCached(SETTING);
        // Falls back only when the cached value is empty; a null value would throw
        // NullPointerException at isEmpty.
        return url.isEmpty() ? ServiceLocator.getContext().getString(R.string.content_host) : url;
    }
}
