/*
 * Wraps the infodesk map in a LinkedHashMap with typed getters, most of which fall back instead of
 * failing. InfodeskData reads the timestamp and builds an InfodeskSDK from its "sdk" entry;
 * InfodeskSDK gives the session URL and two durations, using defaults when their keys are absent.
 */
package com.welrador.zinny.infodesk;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class InfodeskData extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = -7607538319351441650L;
    private static final String TAG = "Infodesk";

    /**
     * Copies the given entries into this map and logs them.
     */
    public InfodeskData(Map<String, Object> nzInfodesk) {
        super(nzInfodesk);

        NZLog.d(TAG, "NZInfodesk: " + nzInfodesk);
    }

    /**
     * Returns -1 when "timestamp" is missing or is not a Number, because the cast or unboxing
     * throws and is caught.
     */
    public long getTimestamp() {
        try {
            return ((Number)this.get("timestamp")).longValue();
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return -1;
        }
    }

    /**
     * Returns null when "sdk" is missing, since copying a null map throws, or when its value is
     * not a JSONObject.
     */
    public InfodeskSDK getSDKData() {

        try {
            return new InfodeskSDK((JSONObject)this.get("sdk"));
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return null;
        }
    }

    public static class InfodeskSDK extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = -6304639934229492978L;

        private InfodeskSDK(Map<String, Object> infodeskSDK) {
            super(infodeskSDK);
        }

        /**
         * Returns null when "session" is absent; a non-String value throws ClassCastException.
         */
        public String getSessionUrl() {
            return (String) this.get("session");
        }

        /**
         * Only a missing key falls back to 10000 (10 * 1000); a key present with a null or
         * non-Number value throws instead.
         */
        public long getSessionTimeout() {
            if (this.containsKey("sessionTimeout")) {
                return ((Number)this.get("sessionTimeout")).longValue();
            } else {
                return 10 * 1000;
            }
        }

        /**
         * Same rule as getSessionTimeout, with a default of 120000 (2 * 60 * 1000).
         */
        public long getHeartbeatInterval() {
            if (this.containsKey("heartbeatInterval")) {
                return ((Number)this.get("heartbeatInterval")).longValue();
            } else {
                return 2 * 60 * 1000;
            }
        }
    }
}
