/*
 * Base for SDK objects backed by a string-keyed map that is held, not copied. Writes through put
 * or a subclass are therefore seen by whoever supplied the map and by getObject callers. The
 * accessors treat a null map as empty, and toString renders the map as JSON.
 */
package com.pridemex.sdk;

import com.welrador.zinny.util.json.JSONValue;

import java.io.Serializable;
import java.util.Map;

abstract class SKObject implements Serializable {
    private static final long serialVersionUID = 8760782986217622998L;

    protected final Map<String, Object> content;

    protected SKObject(Map<String, Object> m) {
        this.content = m;
    }

    public Object get(String key) {
        return (content != null) ? content.get(key) : null;
    }

    public boolean containsKey(String key) {
        return (content != null) ? content.containsKey(key) : false;
    }

    /**
     * Does nothing when the map is null.
     */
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
