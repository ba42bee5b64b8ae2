package com.ixlevia.photostudio.utils.analytics;

import java.util.Map;

/**
 * Implementations receive session starts, screen names and events whose parameters are
 * string-to-string pairs.
 */
public interface AnalyticsListener {
    void startSession();
    void trackEvent(String category, Map<String, String> params);
    void trackScreen(String screen);
}
