/*
 * A map of configuration values with typed getters; CoreManager.init rejects one without a
 * ServerInfo, and the request helpers read appId, market and the server addresses from it.
 */
package com.welrador.zinny.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The core's configuration: a copy of the app's configuration map, with the server addresses put
 * in under "serverInfo".
 */
public class Configuration extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 4437207914722744170L;

    public Configuration(Map<String, Object> map) {
        super(map);
    }

    public String getAppId() {
        // A missing key gives null, and a value of another type throws ClassCastException.
        return (String) get("appId");
    }

    public String getMarket() {
        return (String) get("market");
    }

    public ServerInfo getServerInfo() {
        return (ServerInfo) get("serverInfo");
    }
}
