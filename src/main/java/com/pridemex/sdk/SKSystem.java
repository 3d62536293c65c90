package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;

import com.welrador.zinny.NZSystem;
import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.pridemex.sdk.broker.InterfaceBrokerManager.InterfaceBroker;
import com.pridemex.sdk.broker.InterfaceBrokerManager.InterfaceRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The system information manager.
 */
public class SKSystem {

    private static final String TAG = "SKSystem";

    /**
     * The network type Cellular(3G, LTE).
     */
    public static final String NETWORK_TYPE_CELLULAR = "cellular";

    /**
     * The network type WiFi.
     */
    public static final String NETWORK_TYPE_NETWORK = "wifi";

    /**
     * The unknown network type.
     */
    public static final String NETWORK_TYPE_UNKNOWN = "unknown";

    /**
     * The private constructor keeps this a holder of static methods only.
     */
    private SKSystem() {
        super();
    }

    /**
     * The context is not used. The only effect is registering the broker handlers. Calling this
     * again registers the same URIs again, and each new handler replaces the previous one, because
     * the registry map overwrites equal keys.
     */
    static void initialize(Context context) {
        initInterfaceBroker();
    }

    /**
     * Get the unique ID of the device.
     *
     * @return the unique ID of the device
     */
    public static String getDeviceId() {
        // Nothing is cached here, so each call asks NZSystem again.
        return NZSystem.getDeviceId();
    }

    /**
     * Get the network connection type.
     *
     * @return one of the following values. <br>
     *         {@link SKSystem#NETWORK_TYPE_NETWORK}, {@link SKSystem#NETWORK_TYPE_CELLULAR},
     *         {@link SKSystem#NETWORK_TYPE_UNKNOWN}
     */
    public static String getNetworkType() {
        return NZSystem.getNetworkType();
    }

    /**
     * Get the country code.
     *
     * @return the country code
     */
    public static String getCountryCode() {
        return NZSystem.getCountryCode();
    }

    /**
     * Get the device language code.
     *
     * @return the device language code
     */
    public static String getLanguageCode() {
        return NZSystem.getLanguageCode();
    }

    /**
     * Get the device model name.
     *
     * @return the device model name.
     */
    public static String getDeviceModel() {
        return NZSystem.getDeviceModel();
    }

    private static void initInterfaceBroker() {
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://System.getDeviceId",
                new InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceRequest request) {
                        String deviceId = getDeviceId();

                        // The single key of this map becomes the third element of the JSON array
                        // built by InterfaceBrokerManager.request. For example, the result looks
                        // like [code, description, {"deviceId": "..."}].
                        Map<String, Object> content = new LinkedHashMap<String, Object>();
                        content.put("deviceId", deviceId);

                        // The result is reported as a success even when the value is null. A null
                        // value is still stored under its key.
                        return SKResult.getSuccessResult(content);
                    }
                });

        // This handler follows the same pattern as the one above, but the key is "networkType".
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://System.getNetworkType",
                new InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceRequest request) {
                        String networkType = getNetworkType();

                        Map<String, Object> content = new LinkedHashMap<String, Object>();
                        content.put("networkType", networkType);

                        return SKResult.getSuccessResult(content);
                    }
                });

        InterfaceBrokerManager.registerInterfaceBroker("SKNS://System.getCountryCode",
                new InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceRequest request) {
                        String countryCode = getCountryCode();

                        Map<String, Object> content = new LinkedHashMap<String, Object>();
                        content.put("countryCode", countryCode);

                        return SKResult.getSuccessResult(content);
                    }
                });

        InterfaceBrokerManager.registerInterfaceBroker("SKNS://System.getLanguageCode",
                new InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceRequest request) {
                        String languageCode = getLanguageCode();

                        Map<String, Object> content = new LinkedHashMap<String, Object>();
                        content.put("languageCode", languageCode);

                        return SKResult.getSuccessResult(content);
                    }
                });

        // This handler follows the same pattern, with the key "deviceModel". It is the last of the
        // five registrations.
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://System.getDeviceModel",
                new InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceRequest request) {
                        String deviceModel = getDeviceModel();

                        Map<String, Object> content = new LinkedHashMap<String, Object>();
                        content.put("deviceModel", deviceModel);

                        return SKResult.getSuccessResult(content);
                    }
                });
    }

}
