/*
 * Sends one player log record through LogBucketService after checking that the player is
 * authorized and the code is not empty. The same work is available as a blocking call, as a
 * callback call run on an AsyncTask, and as the SKNS broker entry registered by initialize. The
 * service's NZResult is turned into an SKResult, and the failures 3002, 4000 and 4001 follow the
 * same pattern as the other SK classes.
 */
package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.log.LogBucketService;
import com.pridemex.sdk.broker.InterfaceBrokerManager;

import java.util.Map;

/**
 * Not instantiable; every member is static.
 */
public class SKLogBucket {
    private static final String TAG = "SKLogBucket";

    static void initialize(Context context) {
        initInterfaceBroker();
    }

    private SKLogBucket() {
    }

    /**
     * Only code is validated, and TextUtils.isEmpty treats null and "" alike; tag1, tag2 and
     * logBody are passed on as given, including null.
     */
    public static SKResult<Void> sendLog(String code, String tag1, String tag2, Map<String, Object> logBody) {
        NZLog.d(TAG, "sendLog : " + code + " : " + tag1 + " : " + tag2 + " : " + logBody);

        SKResult<Void> skResult = null;
        try {
            if (!SKAuth.isAuthorized()) {
                skResult = SKResult
                        .getResult(3002, "Not Authorized");
            } else if (TextUtils.isEmpty(code)) {
                skResult = SKResult.getResult(
                        4000, "code is null");
            } else {
                NZResult<Void> result = LogBucketService.writePlayerLogForApp(code, tag1, tag2, logBody);
                skResult = SKResult.getResult(result);
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            skResult = SKResult.getResult(4001,
                    e.toString());
        }
        return skResult;
    }

    /**
     * Runs sendLog in the background and passes its result to the callback, which may be null.
     */
    public static void sendLog(final String code, final String tag1, final String tag2, final Map<String, Object> logBody, final SKResultCallback<Void> callback) {
        AsyncTask<Object, Integer, SKResult<Void>> asyncTask = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                return sendLog(code, tag1, tag2, logBody);
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        AsyncTaskManager.execute(asyncTask);
    }

    private static void initInterfaceBroker() {
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://LogBucket.sendLog", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(final Activity activity, final InterfaceBrokerManager.InterfaceRequest request) {
                // A missing parameter arrives as null, so a request without code ends in a 4000
                // result. A non-String value throws here, outside sendLog's try block.
                String code = (String) request.getParameter("code");
                String tag1 = (String) request.getParameter("tag1");
                String tag2 = (String) request.getParameter("tag2");
                Map<String, Object> logBody = (Map<String, Object>) request.getParameter("logBody");

                SKResult<?> skResult = SKLogBucket.sendLog(code, tag1, tag2, logBody);
                return skResult;
            }
        });
    }
}
