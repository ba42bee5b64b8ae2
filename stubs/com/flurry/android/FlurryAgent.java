/*
 * Stand-in for the Flurry analytics agent (not served by any registry): sessions and events are
 * accepted and dropped; nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public class FlurryAgent {

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        /**
         * Both arguments are ignored; the real build starts the agent with the key.
         */
        public void build(Context context, String apiKey) {
        }
    }
}
