/*
 * Carries a result code, description and JSON content, built either directly by callers for local
 * failures or from a reply object through fromJSON; isSuccess compares the code with
 * NZResult.SUCCESS.
 */
package com.welrador.zinny.server;

import com.welrador.zinny.NZResult;
import com.welrador.zinny.util.json.JSONObject;

/**
 * The platform's reply to a ServerRequest: a code (NZResult's success code when it went well), a
 * description and the reply's JSON object.
 */
public class ServerResult {

    private final int code;
    private final String description;
    private final JSONObject content;

    public ServerResult(int code, String description, JSONObject content) {
        this.code = code;
        this.description = description;
        // Content is never null, so callers can read from it without a check, even for failures
        // built with null.
        this.content = content != null ? content : new JSONObject();
    }

    /** Reads a reply {"code": .., "description": .., "content": {..}}. */
    public static ServerResult fromJSON(JSONObject reply) {
        Object code = reply.get("code");
        // A missing or non-numeric code becomes 9999, which is never success, and a parsed Long
        // such as 0 is narrowed with intValue; a description or content of another JSON type
        // throws ClassCastException to the caller.
        return new ServerResult(code instanceof Number ? ((Number) code).intValue() : 9999,
                (String) reply.get("description"), (JSONObject) reply.get("content"));
    }

    public boolean isSuccess() {
        return code == NZResult.SUCCESS;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public JSONObject getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "[" + code + ", " + description + ", " + content + "]";
    }
}
