/*
 * Records one editing step as an int type code plus an optional cookie object of any class holding
 * its settings. getTypeName maps codes to display names, and code 25 also looks at the cookie.
 * getOrder ranks resize and rotate ahead of the other steps. The nested DeSerializer writes the
 * cookie's runtime class name next to it, so Gson can rebuild the cookie as that same class.
 */
package com.ixlevia.photostudio.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixlevia.photostudio.data.cookies.StickerOperationCookie;

import java.io.Serializable;
import java.lang.reflect.Type;

public class Operation implements Serializable {
    private static final long serialVersionUID = 691049493253644944L;

    private int type;
    /**
     * Untyped, so its runtime class decides both its JSON form and how it compares in equals.
     */
    private Object cookie;

    public Operation(int type) {
        this(type, null);
    }

    public Operation(int type, Object cookie) {
        this.type = type;
        this.cookie = cookie;
    }

    public static String getTypeName(int type) {
        return getTypeName(type, null);
    }

    /**
     * The cookie argument only matters for type 25. Codes without a case, such as 12, 14 or 109,
     * fall through to the generic label.
     */
    public static String getTypeName(int type, Object operationCookie) {
        switch (type) {
            case 0:
                return "Filters";
            case 1:
                return "Frames";
            case 2:
                return "Change colors";
            case 3:
                return "Brightness";
            case 4:
                return "Contrast";
            case 5:
                return "Hue";
            case 6:
                return "Saturation";
            case 7:
                return "Resize";
            case 8:
                return "Rotate";
            case 9:
                return "Crop";
            case 10:
                return "Stretch";
            case 11:
                return "Color Splash";
            case 13:
                return "Effects";
            case 15:
                return "Lens Boost";
            case 16:
            case 18:
                return "Text";
            case 17:
                return "Temperature";
            case 20:
                return "Selective color";
            case 24:
                return "Big decor";
            case 25:
                // Type 25 with a StickerOperationCookie gives "Decor" when isDecor is true and
                // "Stickers" when it is false. Any other cookie, or null, gives "Cloning".
                if (operationCookie instanceof StickerOperationCookie) {
                    if (((StickerOperationCookie) operationCookie).isDecor()) {
                        return "Decor";
                    }
                    return "Stickers";
                }
                return "Cloning";
            case 26:
                return "Free rotate";
            case 27:
                return "Shape";
            case 28:
                return "Paint";
            case 29:
                return "Blend";
            case 30:
                return "Mirror";
            case 31:
                return "Lightning";
            case 32:
                return "Curves";
            case 33:
                return "Manual correction";
            case 34:
                return "Vignette";
            case 35:
                return "Slope";
            case 36:
                return "Levels";
            case 37:
                return "Figures";
            case 100:
                return "Auto-levels";
            case 101:
                return "Sharpening";
            case 102:
                return "Red Eyes";
            case 103:
                return "Blur";
            case 104:
                return "Area-Auto-levels";
            case 105:
                return "Cloning";
            case 106:
                return "No crop";
            case 107:
                return "Cut";
            case 108:
                return "Smart effects";
            case 110:
                return "3D Effect";
            // Integer.MAX_VALUE is the code labelled "Original".
            case Integer.MAX_VALUE:
                return "Original";
        }

        // For example, type 12 gives "type: 12".
        return "type: " + type;
    }

    // Resize works on the photo itself and runs first, then rotations; the rest keep the order in
    // which they were added.
    public int getOrder() {
        switch (type) {
            case 7:
                return 2;
            case 8:
                return 1;
            default:
                return 0;
        }
    }

    public int getVersion() {
        // Every operation reports version 1.
        return 1;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        // Passes the cookie along, so a type 25 description changes with its cookie.
        return getTypeName(type, getCookie());
    }

    public Object getCookie() {
        return cookie;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Operation operation = (Operation) o;

        if (type != operation.type)
            return false;
        // The cookie is compared with its own equals. Two operations of the same type that both
        // have null cookies are equal.
        return cookie == null ? operation.cookie == null : cookie.equals(operation.cookie);
    }

    @Override
    public int hashCode() {
        int result = type;
        // Built from the same two fields equals uses, so equal operations hash the same.
        result = 31 * result + (cookie != null ? cookie.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Operation: " + getDescription();
    }


    /**
     * A Gson type adapter for Operation that handles both directions. It is used only when
     * registered with a GsonBuilder.
     */
    static public class DeSerializer implements JsonDeserializer<Operation>, JsonSerializer<Operation> {

        @Override
        public Operation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject map = json.getAsJsonObject();

            // "type" must be present. JsonObject.get returns null for a missing key, which makes
            // getAsInt throw NullPointerException.
            int type = map.get("type").getAsInt();
            JsonElement clazzName = map.get("class");

            Object operationCookie = null;
            // With no "class" entry the cookie stays null, even if a "cookie" entry exists.
            if (clazzName != null) {
                String className = clazzName.getAsString();

                try {
                    // An unknown stored class name is ignored: the operation is still built with
                    // its type and a null cookie.
                    Class clazz = Class.forName(className);
                    operationCookie = context.deserialize(map.get("cookie"), clazz);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return new Operation(type, operationCookie);
        }

        @Override
        public JsonElement serialize(Operation src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject map = new JsonObject();

            map.add("type", new JsonPrimitive(src.type));

            Object cookie = src.cookie;
            if (cookie != null) {
                // Uses the runtime class rather than the declared Object type, so all subclass
                // fields are written. getName gives the binary name that Class.forName accepts on
                // the way back.
                Class clazz = cookie.getClass();
                map.add("class", new JsonPrimitive(clazz.getName()));
                map.add("cookie", context.serialize(cookie, clazz));
            }
            return map;
        }
    }
}
