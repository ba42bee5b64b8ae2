/*
 * Sends analytics events to Flurry, wrapping each event in its own start and end session calls.
 * The static sessionStarted flag is set after onReady builds the agent and is shared by all
 * instances. Before it is set every event is dropped, and any exception while logging is
 * swallowed.
 */
package com.ixlevia.cameraplus.utils;

import com.flurry.android.FlurryAgent;
import com.ixlevia.cameraplus.core.CameraApplication;
import com.ixlevia.photostudio.utils.analytics.AnalyticsListener;

import java.util.Map;

public class FlurryAnalytics implements AnalyticsListener {
  private static boolean sessionStarted;

  @Override
  public void onReady() {
    new FlurryAgent.Builder()
        .withLogEnabled(true)
        .withCaptureUncaughtExceptions(true)
        .withContinueSessionMillis(60 * 1000)
        .withLogEnabled(false)
        .build(CameraApplication.getInstance(), "YOUR_FLURRY_API_KEY");

    sessionStarted = true;
  }

  @Override
  public void logEvent(String eventKey) {
    if (!sessionStarted) {
      return;
    }
    try {
      FlurryAgent.onStartSession(CameraApplication.getInstance());
      FlurryAgent.logEvent(eventKey);
      FlurryAgent.onEndSession(CameraApplication.getInstance());
    } catch (Exception ignored) {}
  }

  @Override
  public void logEvent(String eventKey, Map<String, String> params) {
    if (!sessionStarted) {
      return;
    }
    try {
      FlurryAgent.onStartSession(CameraApplication.getInstance());
      FlurryAgent.logEvent(eventKey, params);
      FlurryAgent.onEndSession(CameraApplication.getInstance());
    } catch (Exception ignored) {}
  }
}
