package com.ixlevia.photostudio.utils.analytics;

import java.util.Map;

/**
 * Implementations are told when they are installed, then receive events, some with parameters
 * that are string-to-string pairs.
 */
public interface AnalyticsListener {
    void onReady();
    void logEvent(String action);
    void logEvent(String category, Map<String, String> params);
}
