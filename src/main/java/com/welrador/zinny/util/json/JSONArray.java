/*
 * A list whose toJSONString and toString both give JSON text, written by json-simple's static
 * array writer.
 */
package com.welrador.zinny.util.json;

import org.json.simple.JSONAware;

import java.util.ArrayList;

/**
 * A JSON array; json-simple writes it.
 */
public class JSONArray extends ArrayList<Object> implements JSONAware {
    private static final long serialVersionUID = -3580479282000958005L;

    @Override
    public String toJSONString() {
        return org.json.simple.JSONArray.toJSONString(this);
    }

    @Override
    public String toString() {
        // String concatenation therefore prints JSON, not the list's default form.
        return toJSONString();
    }
}
