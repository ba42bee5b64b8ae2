/*
 * Provides a JSON config as a GsonCache, read from the bundled asset remote_config.json.
 * fetchCache triggers the first load. requestConfig reads either on a fresh single-thread executor
 * or on the caller's thread. deliverResult then sorts stickers and runs the callback followed by
 * the listeners, always on the main thread.
 */
package com.ixlevia.cameraplus.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.ixlevia.photostudio.app.ServiceLocator;
import com.ixlevia.photostudio.utils.FileIOTools;
import com.ixlevia.photostudio.utils.cache.CacheProvider;
import com.ixlevia.photostudio.utils.cache.GsonCache;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class RemoteConfigLoader implements CacheProvider<GsonCache> {
    /**
     * Listeners are held weakly, so collected ones are skipped when notifying.
     */
    private final List<WeakReference<Callback>> listeners = new ArrayList<>();
    private boolean configLoaded;
    private GsonCache config;
    private Gson gson;

    public RemoteConfigLoader(Gson gson) {
        this.gson = gson;
    }

    private GsonCache parseConfig(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        JsonReader reader = null;

        try {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new JsonReader(inputStreamReader);
            // Parses the whole stream into a JsonObject wrapped with the shared Gson. Parse errors
            // propagate to loadConfigNow.
            return new GsonCache(gson, gson.fromJson(inputStreamReader, com.google.gson.JsonObject.class));
        } finally {
            FileIOTools.close(inputStreamReader);
            FileIOTools.close(reader);
        }
    }

    private void notifyListeners() {
        for (WeakReference<Callback> listenerReference: listeners) {
            if (listenerReference != null) {
                Callback listener = listenerReference.get();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }

    private void loadConfigNow(final Callback callback) {
        // Stays false while reading; deliverResult sets it back to true.
        configLoaded = false;

        InputStream inputStream = null;
        try {
            inputStream = ServiceLocator.getContext().getAssets().open("remote_config.json");
            config = parseConfig(inputStream);
        } catch (Exception e) {
            // On any read or parse failure the config is replaced with an empty one.
            config = new GsonCache(gson, new com.google.gson.JsonObject());
        } finally {
            FileIOTools.close(inputStream);
        }

        deliverResult(callback);
    }

    public void deliverResult(final Callback callback) {
        configLoaded = true;
        StickerSorter.sortStickers();

        // With a null callback, neither the callback nor the listeners run, as happens for
        // setEnabled.
        if (callback != null) {
            // Off the main thread, delivery is posted to the main looper, so callbacks always run
            // there.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete();
                        notifyListeners();
                    }
                });
            } else {
                callback.onComplete();
                notifyListeners();
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Resets config to an empty object, so fetchCache returns it empty until the load replaces
        // it.
        config = new GsonCache(gson, new com.google.gson.JsonObject());
        requestConfig(enabled, null);
    }

    public void requestConfig(final boolean serverEnabled, final Callback callback) {
        if (serverEnabled) {
            // Each request builds a new single-thread executor for the background load.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    loadConfigNow(callback);
                }
            });
        } else {
            loadConfigNow(callback);
        }
    }

    @Override
    public GsonCache fetchCache(boolean serverEnabled) {
        // On the first call with serverEnabled true, the empty object is returned while loading
        // continues in the background. With false, the load finishes before returning.
        if (config == null) {
            setEnabled(serverEnabled);
        }
        return config;
    }
}
