/*
 * Wraps each value in a JSON object that records its runtime class, so a field typed as an
 * interface or base class can be read back as the concrete class it was written from. serialize
 * writes the class name under "type" and the value itself under "data". deserialize reads "type",
 * loads that class by name, and hands "data" to the Gson context to build an instance of it. The
 * type Gson passes in to deserialize is not used; only the stored class name decides the result.
 */
package com.ixlevia.cameraplus.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class BaseTypedAdapter<T> implements JsonDeserializer<T>, JsonSerializer<T> {
    /**
     * Looks up a required member and turns its absence into a JsonParseException, so a missing
     * "type" or "data" fails with a message naming the member rather than as a null later on.
     */
    private JsonElement getMember(JsonObject jsonObject, String memberName) {
        JsonElement typeMember = jsonObject.get(memberName);
        if (typeMember == null) {
            throw new JsonParseException("no '" + memberName + "' member found in what was expected to be an interface wrapper");
        }
        return typeMember;
    }

    /**
     * The stored string must be a fully qualified class name loadable by Class.forName; an unknown
     * name is rethrown as a JsonParseException with the ClassNotFoundException as its cause.
     */
    private Type resolveType(JsonElement typeElem) {
        try {
            return Class.forName(typeElem.getAsString());
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public T deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        // The cast needs the input to be a JSON object; an array or primitive here ends in a
        // ClassCastException before any member is read.
        JsonObject jsonObject = (JsonObject) json;
        JsonElement typeElem = getMember(jsonObject, "type");
        JsonElement dataElem = getMember(jsonObject, "data");
        Type actualType = resolveType(typeElem);
        return context.deserialize(dataElem, actualType);
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject ret = new JsonObject();
        // The runtime class is stored, not typeOfSrc, so a subclass held in a base-typed field is
        // read back as that subclass.
        ret.addProperty("type", src.getClass().getName());
        ret.add("data", context.serialize(src));
        return ret;
    }
}
