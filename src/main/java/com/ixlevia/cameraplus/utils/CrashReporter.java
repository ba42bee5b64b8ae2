/*
 * LogSink that forwards messages, keys and exceptions to Crashlytics once a background task has
 * initialized Fabric. Construction returns at once, and until the task sets initialized every log
 * call is silently dropped, so early messages are lost. The Crashlytics core is disabled in debug
 * mode, and the enable flag only selects whether the NDK kit is also installed.
 */
package com.ixlevia.cameraplus.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.LogSink;

import java.util.concurrent.Executors;

import io.fabric.sdk.android.Fabric;

public class CrashReporter implements LogSink {
    private boolean initialized;

    public CrashReporter(Context context, final boolean enable) {
        Executors.newSingleThreadExecutor().submit(new Runnable() {
            @Override
            public void run() {
                Crashlytics crashlyticsKit = new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder()
                                .disabled(ServiceLocator.isDebugMode())
                                .build())
                        .build();

                if (enable) {
                    try {
                        // If the native crash library cannot be loaded, Fabric starts with the
                        // Java kit alone.
                        Fabric.with(context, crashlyticsKit, new CrashlyticsNdk());
                    } catch (UnsatisfiedLinkError e) {
                        Fabric.with(context, crashlyticsKit);
                    }
                } else {
                    Fabric.with(context, crashlyticsKit);
                }

                // Set only after Fabric.with returns; if initialization throws, the flag stays
                // false and all later calls are ignored.
                initialized = true;
            }
        });
    }

    @Override
    public void log(String message) {
        if (!initialized) {
            return;
        }
        Crashlytics.log(message);
    }

    @Override
    public void log(String message, String value) {
        if (!initialized) {
            return;
        }
        Crashlytics.setString(message, value);
    }

    @Override
    public void log(String message, int value) {
        if (!initialized) {
            return;
        }
        Crashlytics.setInt(message, value);
    }

    @Override
    public void log(String message, boolean value) {
        if (!initialized) {
            return;
        }
        Crashlytics.setBool(message, value);
    }

    @Override
    public void logException(Throwable throwable) {
        if (!initialized) {
            return;
        }
        Crashlytics.logException(throwable);
    }
}
