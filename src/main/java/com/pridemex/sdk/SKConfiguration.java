/*
 * Reads the app's settings from a JSON asset into a map-backed object and gives typed views of
 * three of its keys. loadConfiguration is the only code that reads the asset. It never throws;
 * every failure comes back as an SKResult with code 4001, so callers test isSuccess before
 * getContent. The accessors read the map again on each call.
 */
package com.pridemex.sdk;

import android.content.Context;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.json.JSONObject;
import com.welrador.zinny.util.json.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * The app's configuration, shipped as the asset skns_configuration.json: appId, market and
 * serverType.
 */
public class SKConfiguration extends SKObject {
    private static final long serialVersionUID = -2286542549040656291L;
    private static final String TAG = "SKConfiguration";

    /** The asset that holds the configuration. */
    static final String CONFIGURATION_ASSET = "skns_configuration.json";

    /** Which of the platform's servers the app uses. */
    public enum SKServerType {
        BETA("beta"), LIVE("live");

        private final String value;

        SKServerType(String value) {
            this.value = value;
        }
    }

    public SKConfiguration(Map<String, Object> map) {
        super(map);
    }

    /** Reads the shipped configuration; a missing or unreadable one is a failure. */
    public static SKResult<SKConfiguration> loadConfiguration(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIGURATION_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop. The bytes are
                // collected in full before decoding, so a multibyte UTF-8 character split across
                // two reads stays intact.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            Object json = JSONValue.parse(out.toString("UTF-8"));
            // A top-level array or a bare value stops here, with the same code 4001 as a read
            // failure.
            if (!(json instanceof JSONObject)) {
                return SKResult.getResult(4001, CONFIGURATION_ASSET + " is not a JSON object");
            }
            return SKResult.getSuccessResult(new SKConfiguration((JSONObject) json));
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return SKResult.getResult(4001, CONFIGURATION_ASSET + ": " + e);
        }
    }

    public String getAppId() {
        // A value of another JSON type, such as a number, throws ClassCastException here.
        return (String) get("appId");
    }

    public String getMarket() {
        return (String) get("market");
    }

    /** BETA when the configuration says so; any other value selects the live servers. */
    public SKServerType getServerType() {
        // A missing key gives null, and equalsIgnoreCase(null) is false, so the result is LIVE.
        // Both "Beta" and "BETA" select BETA.
        String serverType = (String) get("serverType");
        return SKServerType.BETA.value.equalsIgnoreCase(serverType) ? SKServerType.BETA : SKServerType.LIVE;
    }
}
