package com.norletor.stjson;

import android.os.SystemProperties;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's hardware description, a JSON file, read by dotted path: "wireless.wifi.driver.$versions"
 * is the "$versions" member of the "driver" object of the "wifi" object of the "wireless" object.
 * The system property PATH_PROPERTY names the file; an absent or unreadable file reads as empty.
 */
public final class Hardware {

    static final String TAG = "stjson.Hardware";
    public static final String PATH_PROPERTY = "vendor.stjson.hardware";
    public static final String DEFAULT_PATH = "/vendor/etc/hardware.json";

    private static String sPath;
    private static JSONObject sRoot;

    private Hardware() {
    }

    /**
     * The description is read again only when the property names another file.
     */
    private static synchronized JSONObject root() {
        String path = SystemProperties.get(PATH_PROPERTY, DEFAULT_PATH);
        if (!path.equals(sPath)) {
            sPath = path;
            try {
                sRoot = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                Log.w(TAG, "Can't read hardware description " + path, e);
                sRoot = new JSONObject();
            }
        }
        return sRoot;
    }

    private static JsonValue value(String path) {
        Object value = root();
        for (String key : path.split("\\.")) {
            value = (value instanceof JSONObject) ? ((JSONObject) value).opt(key) : null;
        }
        return new JsonValue(value);
    }

    /**
     * The array's values; empty when the path holds no array.
     */
    public static List<JsonValue> arrayValue(String path) {
        List<JsonValue> values = new ArrayList<>();
        Object array = value(path).mValue;
        if (array instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) array).length(); i++) {
                values.add(new JsonValue(((JSONArray) array).opt(i)));
            }
        }
        return values;
    }

    public static JsonObject objectValue(String path) {
        return value(path).asObject();
    }

    public static String nonNullStringValue(String path) {
        return value(path).asNonNullString();
    }

    public static final class JsonValue {
        final Object mValue;

        JsonValue(Object value) {
            mValue = (value == JSONObject.NULL) ? null : value;
        }

        public boolean isString() {
            return mValue instanceof String;
        }

        /**
         * The value as text (a number or a boolean too); null when absent.
         */
        public String asString() {
            return (mValue == null) ? null : mValue.toString();
        }

        public String asNonNullString() {
            return (mValue == null) ? "" : mValue.toString();
        }

        /**
         * The value as a number; 0 when it is no number.
         */
        public int asInt() {
            return (mValue instanceof Number) ? ((Number) mValue).intValue() : 0;
        }

        /**
         * The value as an object; empty when it is no object.
         */
        public JsonObject asObject() {
            return new JsonObject((mValue instanceof JSONObject) ? (JSONObject) mValue : new JSONObject());
        }
    }

    public static final class JsonObject {
        private final JSONObject mObject;

        JsonObject(JSONObject object) {
            mObject = object;
        }

        public JsonValue select(String key) {
            return new JsonValue(mObject.opt(key));
        }
    }
}
