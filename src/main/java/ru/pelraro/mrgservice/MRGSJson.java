/*
 * Builds MRGSMap and MRGSList trees from JSON text recursively and writes them back the same way.
 * Reading turns nested objects and arrays into the service's own types and JSON null into Java
 * null. Writing accepts any Map or List and turns null back into JSON null.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between JSON text and MRGSMap / MRGSList. Text that does not parse gives null.
 */
public class MRGSJson {
    public static MRGSMap mapWithString(String json) {
        try {
            return json == null ? null : toMap(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static MRGSList listWithString(String json) {
        try {
            return json == null ? null : toList(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String stringWithMap(MRGSMap map) {
        return toJson(map).toString();
    }

    public static String stringWithList(MRGSList list) {
        return toJson(list).toString();
    }

    private static MRGSMap toMap(JSONObject json) throws JSONException {
        MRGSMap map = new MRGSMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Nested values are converted as they are read, so the whole tree is in MRGSMap and
            // MRGSList form.
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    private static MRGSList toList(JSONArray json) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJson(json.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSON null becomes Java null; strings, numbers and booleans pass through as they are.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys are written with String.valueOf, so a key 5 becomes "5". A value the
                    // JSON library refuses is logged and left out, and the rest of the map is
                    // still written.
                    json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
                } catch (JSONException e) {
                    MRGSLog.error("MRGSJson cannot write " + entry.getKey(), e);
                }
            }
            return json;
        }
        if (value instanceof List) {
            JSONArray json = new JSONArray();
            for (Object item : (List<?>) value) {
                json.put(toJson(item));
            }
            return json;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
