/*
 * Wraps json-simple's parser and writer for this package.
 */
package com.welrador.zinny.util.json;

import com.welrador.zinny.util.json.parser.ParseException;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;

import java.util.List;
import java.util.Map;

/**
 * Parses and writes JSON through json-simple; parsed objects and arrays are this package's
 * JSONObject and JSONArray, and numbers are Long or Double.
 */
public final class JSONValue {

    /**
     * With this factory, parsed objects and arrays are this package's classes, so the instanceof
     * checks and casts in HttpsClient and SessionService hold for parsed replies.
     */
    private static final ContainerFactory CONTAINERS = new ContainerFactory() {
        @Override
        public Map createObjectContainer() {
            return new JSONObject();
        }

        @Override
        public List creatArrayContainer() {
            return new JSONArray();
        }
    };

    private JSONValue() {
    }

    public static Object parse(String text) throws ParseException {
        try {
            // A JSONParser holds parse state, so a fresh one per call lets several threads parse
            // at once.
            return new JSONParser().parse(text, CONTAINERS);
        } catch (org.json.simple.parser.ParseException e) {
            // Only the library exception's text is kept, so callers deal with this package's
            // ParseException alone.
            throw new ParseException(e.toString());
        }
    }

    public static String toJSONString(Object value) {
        return org.json.simple.JSONValue.toJSONString(value);
    }
}
