/*
 * Holds the URI, header and body of one platform request. Header and body are mutable JSON objects
 * filled through the constructor or the put methods, and HttpsClient and SessionService read them
 * as they are when they build the message.
 */
package com.welrador.zinny.server;

import com.welrador.zinny.util.json.JSONObject;

import java.util.Map;

/**
 * One request to the platform: a URI such as "delivery://v2/itemDelivery/getUnconfirmedItems",
 * a header and a body.
 */
public class ServerRequest {

    private final String uri;
    private final JSONObject header = new JSONObject();
    private final JSONObject body = new JSONObject();

    public ServerRequest(String uri) {
        this.uri = uri;
    }

    public ServerRequest(String uri, Map<String, ?> header, Map<String, ?> body) {
        this(uri);
        // A null map leaves that part empty; putAll copies only the top-level entries, so nested
        // maps stay shared with the caller.
        if (header != null) {
            this.header.putAll(header);
        }
        if (body != null) {
            this.body.putAll(body);
        }
    }

    public void putHeader(String key, Object value) {
        header.put(key, value);
    }

    public void putBody(String key, Object value) {
        body.put(key, value);
    }

    public String getUri() {
        return uri;
    }

    public JSONObject getHeader() {
        return header;
    }

    public JSONObject getBody() {
        return body;
    }

    @Override
    public String toString() {
        // The header is left out, so request logs show only the URI and body.
        return uri + " " + body;
    }
}
