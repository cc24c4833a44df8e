/*
 * A string-keyed store of int, string and string-list values; each getter returns a default when
 * the key is absent or holds another type.
 */
package com.talnelia.ssa.lib.events;

import java.util.ArrayList;
import java.util.HashMap;

public class Bundle {
    private final HashMap<String, Object> _values = new HashMap<>();

    public void putInt(String key, int value) {
        _values.put(key, value);
    }

    public void putString(String key, String value) {
        _values.put(key, value);
    }

    public void putStringArray(String key, ArrayList<String> value) {
        _values.put(key, value);
    }

    public int getInt(String key) {
        Object value = _values.get(key);
        // Missing or wrong-typed values read as 0, so a stored 0 and an absent key look the same.
        return value instanceof Integer ? (Integer) value : 0;
    }

    public String getString(String key) {
        Object value = _values.get(key);
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getStringArrayList(String key) {
        Object value = _values.get(key);
        // Element types are not checked, so any stored ArrayList comes back cast as
        // ArrayList<String>.
        return value instanceof ArrayList<?> ? (ArrayList<String>) value : null;
    }
}
