/*
 * An insertion-ordered map that json-simple writes as JSON text, so keys appear in the order they
 * were put.
 */
package com.welrador.zinny.util.json;

import org.json.simple.JSONAware;

import java.util.LinkedHashMap;

/**
 * A JSON object in insertion order; json-simple writes it.
 */
public class JSONObject extends LinkedHashMap<String, Object> implements JSONAware {
    private static final long serialVersionUID = 2148389326305553227L;

    public JSONObject() {
        super();
    }

    @Override
    public String toJSONString() {
        return org.json.simple.JSONObject.toJSONString(this);
    }

    @Override
    public String toString() {
        // Concatenating the object, as ServerRequest.toString and ServerResult.toString do,
        // therefore prints JSON text.
        return toJSONString();
    }
}
