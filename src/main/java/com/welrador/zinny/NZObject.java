/*
 * Base for map-backed model objects: get reads a key from the held map, put writes into it, and
 * toString prints the map as JSON.
 */
package com.welrador.zinny;

import com.welrador.zinny.util.json.JSONValue;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds the given map by reference, like SKObject. A null map makes get return null and put do
 * nothing.
 */
public abstract class NZObject implements Serializable {
    private static final long serialVersionUID = -3016424389146377207L;

    /**
     * getObject returns this same map instance, so writes made through it show up in get and
     * toString.
     */
    protected final Map<String, Object> content;

    protected NZObject(Map<String, Object> m) {
        this.content = m;
    }

    public Object get(String key) {
        return (content != null) ? content.get(key) : null;
    }

    protected void put(String key, Object value) {
        if (content != null) {
            content.put(key, value);
        }
    }

    public Map<String, Object> getObject() {
        return content;
    }

    @Override
    public String toString() {
        return JSONValue.toJSONString(content);
    }
}
