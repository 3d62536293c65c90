/*
 * Holds the four address strings given at construction, with getters only for the info and oa
 * addresses that CoreManager posts to.
 */
package com.welrador.zinny.core;

import com.welrador.zinny.util.json.JSONObject;

/**
 * The addresses of the platform's servers: infodesk (https), session (wss) and sign-in (https).
 */
public class ServerInfo {

    private final String name;
    private final String infoUrl;
    private final String sessionUrl;
    private final String oaUrl;

    public ServerInfo(String name, String infoUrl, String sessionUrl, String oaUrl) {
        this.name = name;
        this.infoUrl = infoUrl;
        this.sessionUrl = sessionUrl;
        this.oaUrl = oaUrl;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getOaUrl() {
        return oaUrl;
    }

    /** Written as JSON, so a configuration holding it serialises as JSON too. */
    @Override
    public String toString() {
        // Keys are shortened from the field names: infoUrl goes under "info", sessionUrl under
        // "session" and oaUrl under "oa".
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("info", infoUrl);
        json.put("session", sessionUrl);
        json.put("oa", oaUrl);
        return json.toJSONString();
    }
}
