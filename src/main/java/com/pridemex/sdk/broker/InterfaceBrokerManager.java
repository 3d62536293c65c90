package com.pridemex.sdk.broker;

import android.app.Activity;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.json.JSONArray;
import com.welrador.zinny.util.json.JSONObject;
import com.welrador.zinny.util.json.JSONValue;
import com.welrador.zinny.util.json.parser.ParseException;
import com.pridemex.sdk.SKApplication;
import com.pridemex.sdk.SKResult;

import java.util.LinkedHashMap;
import java.util.Map;

public class InterfaceBrokerManager {

    private static final String TAG = "InterfaceBrokerManager";

    /**
     * This registry is keyed by the exact request URI and is shared by all callers. Writes
     * synchronize on the map object itself.
     */
    public static Map<String, InterfaceBroker> brokerMap = new LinkedHashMap<String, InterfaceBroker>();

    static {
        // This runs once when the class loads, so the Application.start handler exists before any
        // other registration or request.
        initialize();
    }

    /**
     * Registering a URI a second time replaces the earlier handler.
     */
    public static void registerInterfaceBroker(String requestUri, InterfaceBroker broker) {

        NZLog.d(TAG, "registerInterfaceBroker: " + requestUri);

        synchronized (brokerMap) {
            brokerMap.put(requestUri, broker);
        }
    }

    public static String request(Activity activity, String requestString) {

        NZLog.d(TAG, "request: " + requestString);

        SKResult<?> result = requestInternal(activity, requestString);

        JSONArray resultArray = new JSONArray();
        resultArray.add(result.getCode());

        // Substituting "" for a null description and {} for null content keeps positions 1 and 2
        // always filled with a string and an object.
        if (result.getDescription() != null) {
            resultArray.add(result.getDescription());
        } else {
            resultArray.add("");
        }

        if (result.getContent() != null) {
            resultArray.add(result.getContent());
        } else {
            resultArray.add(new JSONObject());
        }

        String resultJSONString = resultArray.toJSONString();

        NZLog.d(TAG, "result: " + resultJSONString);

        return resultJSONString;
    }

    private static SKResult<?> requestInternal(Activity activity, String requestString) {

        SKResult<?> result;

        try {
            if (activity == null) {
                result = SKResult.getResult(4000, "activity is null");
                return result;
            }

            if (requestString == null) {
                result = SKResult.getResult(4000, "requestString is null");
                return result;
            }

            // If the text is not a JSON array, the cast in the constructor throws. The exception
            // is caught below and reported as 4001.
            InterfaceRequest request = new InterfaceRequest(requestString);

            InterfaceBroker broker = brokerMap.get(request.getRequestUri());

            if (broker == null) {
                result = SKResult.getResult(4000, request.getRequestUri() + " is not registered");
                return result;
            }

            result = broker.request(activity, request);

            // A handler that returns null is reported as 9999, so request() always has a result to
            // encode.
            if (result == null) {
                result = SKResult.getResult(9999, "result is null");
            }

        } catch (Exception e) {
            // This catch also covers exceptions thrown inside a handler's own request method.
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }

        return result;
    }

    private static void initialize() {
        registerInterfaceBroker("SKNS://Application.start", new InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceRequest request) {
                // SKApplication.start's result is reshaped so that its content always appears
                // under "isAuthorized". On failure that value is false, while the original code
                // and description are kept.
                SKResult<?> result = SKApplication.start(activity);

                SKResult<?> startResult;

                if (result.isSuccess()) {
                    Map<String, Object> content = new LinkedHashMap<String, Object>();
                    content.put("isAuthorized", result.getContent());
                    startResult = SKResult.getSuccessResult(content);
                } else {
                    Map<String, Object> content = new LinkedHashMap<String, Object>();
                    content.put("isAuthorized", false);
                    startResult =
                            SKResult.getResult(result.getCode(), result.getDescription(), content);
                }

                return startResult;
            }
        });
    }

    /**
     * A handler returns the result to encode. Returning null becomes code 9999, and throwing
     * becomes code 4001.
     */
    public static interface InterfaceBroker {
        public SKResult<?> request(Activity activity, InterfaceRequest request);
    }

    public static class InterfaceRequest {
        private final String requestUri;
        private final Map<String, Object> parameter;

        /**
         * The constructor is private, so only the manager builds requests. Elements after index 1
         * are ignored. A second element that is not a map fails the cast and throws.
         */
        private InterfaceRequest(String request) throws ParseException {
            JSONArray requestArray = (JSONArray) JSONValue.parse(request);

            requestUri = (String) requestArray.get(0);

            if (requestArray.size() >= 2) {
                parameter = (Map<String, Object>) requestArray.get(1);
            } else {
                parameter = null;
            }
        }

        public String getRequestUri() {
            return requestUri;
        }

        /**
         * This returns null both when the key is missing and when there are no parameters.
         * containsParameterKey tells a key that is present with a null value apart from an absent
         * one.
         */
        public Object getParameter(String key) {
            return parameter != null ? parameter.get(key) : null;
        }

        public boolean containsParameterKey(String key) {
            return parameter != null ? parameter.containsKey(key) : false;
        }
    }
}
