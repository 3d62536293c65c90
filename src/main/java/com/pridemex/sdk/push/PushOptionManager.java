package com.pridemex.sdk.push;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK Push Option Manager.
 * 
 * <p>
 * This is static method.<br/>
 */
public class PushOptionManager {

    private static final String TAG = "PushOptionManager";

    /**
     * Stored on the player as "y"/"n" strings rather than booleans.
     */
    private static final String VALUE_TRUE = "y";

    private static final String VALUE_FALSE = "n";

    /**
     * Set all push option.
     * 
     * @param pushOptions the push options. Key is push option code, value is on/off status.
     * @return the result of updating the player.
     */
    public static NZResult<Void> setPushOption(Map<String, Boolean> pushOptions) {
        NZLog.i(TAG, "setPushOption: " + pushOptions);

        NZResult<Void> result;

        try {
            Map<String, String> pushOptionMap = new LinkedHashMap<String, String>();

            // A null map or null Boolean value throws. It is caught below as 4001 and the player
            // is not updated.
            for (Map.Entry<String, Boolean> option : pushOptions.entrySet()) {
                pushOptionMap.put(option.getKey(), getStringValue(option.getValue().booleanValue()));
            }

            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("pushOption", pushOptionMap);

            result = CoreManager.getInstance().getPlayer().updatePlayer(data);

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = NZResult.getResult(4001, e.toString());
        }

        return result;
    }

    /**
     * Get all push option.
     * 
     * @return the push options. Stored {@link #VALUE_FALSE} becomes false, anything else true.
     */
    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, Boolean> getPushOptions() {
        LinkedHashMap<String, Boolean> pushOptions = new LinkedHashMap<String, Boolean>();

        try {
            // A non-map stored value throws ClassCastException. That is caught, and an empty map
            // is returned.
            Map<String, String> pushOptionMap =
                    (Map<String, String>) CoreManager.getInstance().getPlayer().get("pushOption");

            NZLog.d(TAG, "getPushOptions: " + pushOptionMap);

            if (pushOptionMap != null) {
                for (Map.Entry<String, String> entry : pushOptionMap.entrySet()) {
                    pushOptions.put(entry.getKey(), getBooleanValue(entry.getValue()));
                }
            }

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }

        // Never null. It is empty when nothing is stored or reading failed.
        return pushOptions;
    }

    private static String getStringValue(boolean value) {
        return value ? PushOptionManager.VALUE_TRUE : PushOptionManager.VALUE_FALSE;
    }

    private static boolean getBooleanValue(String value) {
        // Only "n" in any case maps to false. "y", "", null or any other string map to true, e.g.
        // "N" gives false and "x" gives true.
        return PushOptionManager.VALUE_FALSE.equalsIgnoreCase(value) ? false : true;
    }

}
