/*
 * Stand-in for the Crashlytics crash reporter (not served by any registry): it accepts logs, keys
 * and exceptions and sends nothing anywhere.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private Crashlytics() {
    }

    /**
     * This works before Fabric set-up; real Crashlytics throws IllegalStateException until then.
     */
    public static void log(String message) {
    }

    public static void setString(String key, String value) {
    }

    public static void setInt(String key, int value) {
    }

    public static void setBool(String key, boolean value) {
    }

    public static void logException(Throwable throwable) {
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
