/*
 * Gson adapter that writes a Uri as its string form and reads it back with Uri.parse, mapping null
 * to JSON null in both directions.
 */
package com.ixlevia.photostudio.utils;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * A special (de)serializer to support JSON serialization of Uri objects
 */
public class UriDeSerializer implements JsonDeserializer, JsonSerializer<Uri> {
    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        return src != null ? new JsonPrimitive(src.toString()) : JsonNull.INSTANCE;
    }

    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext cont) {
        // Only the JsonNull singleton is treated as null; any other element must yield a string
        // through getAsString.
        return json == JsonNull.INSTANCE ? null : Uri.parse(json.getAsString());
    }
}
