/*
 * Reads values lazily from a JSON object with Gson and keeps each result in a per-key map, so
 * later loads of that key return the same object without parsing again. Subclasses can override
 * init, which runs at the end of the constructor once the map exists.
 */
package com.ixlevia.photostudio.utils.cache;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GsonCache {
    protected Gson gson;
    protected JsonObject store;
    protected Map<String, Object> cache;

    public GsonCache(Gson gson, JsonObject store) {
        this.gson = gson;
        this.store = store;
        cache = new HashMap<String, Object>();
        init();
    }

    protected void init() {
    }

    public <T> T load(String key, Type type) {
        return loadWithDefault(key, type, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T loadWithDefault(String key, Type type, T defaultValue) {
        // A stored null counts as a miss, so a key that resolved to null is looked up again on
        // every call.
        Object result = cache.get(key);
        if (result != null) {
            return (T) result;
        }

        JsonElement json = store.get(key);
        if (json != null) {
            result = gson.fromJson(json, type);
        } else {
            // A non-null default is kept in the map, so later calls with another default still get
            // this first one.
            result = defaultValue;
        }

        cache.put(key, result);
        return (T) result;
    }

    public List<Integer> loadIntList(String key) {
        return loadList(key, new TypeToken<List<Integer>>() {
        });
    }

    public <T> List<T> loadList(String key, TypeToken<?> typeToken) {
        return load(key, typeToken.getType());
    }
}
