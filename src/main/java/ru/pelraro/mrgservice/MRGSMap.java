package ru.pelraro.mrgservice;

import java.util.HashMap;

/**
 * A JSON object: keys to strings, numbers, booleans, MRGSMap and MRGSList.
 */
public class MRGSMap extends HashMap<Object, Object> {
    public MRGSMap addObject(String key, Object value) {
        put(key, value);
        return this;
    }

    public void setObject(String key, Object value) {
        put(key, value);
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    public Object objectForKey(String key) {
        return get(key);
    }

    public Object get(Object key, Object defaultValue) {
        return containsKey(key) ? get(key) : defaultValue;
    }

    /** The value at the path of nested maps, or null where the path ends early. */
    public Object getFromPath(String... path) {
        Object value = this;
        for (String key : path) {
            if (!(value instanceof MRGSMap)) {
                return null;
            }
            value = ((MRGSMap) value).get(key);
        }
        return value;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
