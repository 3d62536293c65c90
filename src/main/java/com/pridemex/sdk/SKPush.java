package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.util.json.JSONObject;
import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.pridemex.sdk.push.PushOptionManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SKN Push 설정 API
 *
 */
public class SKPush {
    private static final String TAG = "SKPush";

    /** Push 설정 옵션 : 기기 Push 설정, 서비스 약관 항목에 속함 */
    public static final String PUSH_OPTION_DEVICE = "device";
    /** Push 설정 옵션 : 게임 내 Push 설정, 서비스 약관 항목에 속함 */
    public static final String PUSH_OPTION_PLAYER = "player";
    /** Push 설정 옵션 : 야간 Push 설정, 서비스 약관 항목에 속함 */
    public static final String PUSH_OPTION_NIGHT = "night";

    /* package */static void initialize(Context context) {
        initInterfaceBroker();
    }

    private SKPush() {
    }

    /**
     * Push 설정 정보를 가져옵니다.
     *
     * @param pushOption
     *            Push 설정 옵션
     * @return 설정 값: true - 알림 설정 상태, false - 알림 해지 상태
     */
    public static boolean isEnablePush(String pushOption) {
        NZLog.d(TAG, "isEnablePush: " + pushOption);
        boolean result = false;
        try {
            // A null or empty option returns false without consulting PushOptionManager.
            if (TextUtils.isEmpty(pushOption)) {
                return result;
            }

            Map<String, Boolean> pushOptions = PushOptionManager.getPushOptions();
            if (pushOptions.containsKey(pushOption)) {
                // The containsKey check means an option the manager does not report leaves the
                // result false.
                result = pushOptions.get(pushOption);
            }
        } catch (Exception ex) {
            NZLog.e(TAG, ex.toString(), ex);
            result = false;
        }
        return result;
    }

    /**
     * Push 설정 정보를 변경합니다.
     *
     * @param pushOption
     *            Push 설정 옵션
     * @param enable
     *            설정 값: true - 알림 설정 상태로 변경, false - 알림 해지 상태로 변경
     * @return 성공 여부 결과
     *            <br>- 4000(SK_ERROR_INVALID_PARAMETER) - 잘못된 파라미터가 입력되었습니다.
     *            <br>- 4001(SK_ERROR_INVALID_STATE) - 잘못된 상태입니다.
     */
    public static SKResult<Void> enablePush(String pushOption, boolean enable) {
        NZLog.d(TAG, "enablePush: " + pushOption + " : " + enable);
        SKResult<Void> result = null;
        try {
            if (TextUtils.isEmpty(pushOption)) {
                // Code 4000 is used for both null and empty input. The message echoes the value
                // received.
                return SKResult.getResult(4000, "pushOption is null: " + pushOption);
            }

            // 기기 Push 설정
            if ("device".equalsIgnoreCase(pushOption)) {
                Map<String, Boolean> agreementMap = new LinkedHashMap<String, Boolean>();
                agreementMap.put("N001", enable);

                // Only this one agreement entry is saved. On failure, its code and message are
                // carried into the returned result.
                SKResult<Void> setAgreementResult = SKTerms.saveAgreement(agreementMap);
                if (!setAgreementResult.isSuccess()) {
                    result = SKResult.getResult(setAgreementResult);
                } else {
                    result = SKResult.getSuccessResult();
                }
            } else if ("player".equalsIgnoreCase(pushOption)) {
                // 게임 내 Push 설정
                Map<String, Boolean> agreementMap = new LinkedHashMap<String, Boolean>();
                agreementMap.put("N002", enable);

                SKResult<Void> setAgreementResult = SKTerms.saveAgreement(agreementMap);
                if (!setAgreementResult.isSuccess()) {
                    result = SKResult.getResult(setAgreementResult);
                } else {
                    result = SKResult.getSuccessResult();
                }
            } else if ("night".equalsIgnoreCase(pushOption)) {
                // 야간 Push 설정
                Map<String, Boolean> agreementMap = new LinkedHashMap<String, Boolean>();
                agreementMap.put("N003", enable);

                SKResult<Void> setAgreementResult = SKTerms.saveAgreement(agreementMap);
                if (!setAgreementResult.isSuccess()) {
                    result = SKResult.getResult(setAgreementResult);
                } else {
                    result = SKResult.getSuccessResult();
                }
            } else {
                // 이외 Push 설정은 PushOptionManager로 처리
                Map<String, Boolean> pushOptions = PushOptionManager.getPushOptions();
                pushOptions.put(pushOption, enable);

                NZResult<Void> setOptionResult = PushOptionManager.setPushOption(pushOptions);
                result = SKResult.getResult(setOptionResult);
            }
        } catch (Exception ex) {
            NZLog.e(TAG, ex.toString(), ex);
            // Any exception, including one from the terms save, becomes code 4001 carrying the
            // exception text.
            result = SKResult.getResult(4001, ex.toString());
        }
        return result;
    }

    /**
     * Push 설정 정보를 변경합니다.
     *
     * @param pushOption
     *            Push 설정 옵션
     * @param enable
     *            설정 값: true - 알림 설정 상태로 변경, false - 알림 해지 상태로 변경
     * @param callback
     *            SKResultCallback {@link SKResultCallback}
     * - public void onResult (SKResult result)<br>
     * 성공 여부 결과
     */
    public static void enablePush(final String pushOption, final boolean enable, SKResultCallback<Void> callback) {
        // This runs the synchronous enablePush off the main thread and delivers its result on the
        // main thread through onPostExecute. A null callback means the result is discarded.
        final AsyncTask<Object, Integer, SKResult<Void>> task = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                SKResult<Void> result = enablePush(pushOption, enable);
                return result;
            }

            @Override
            protected void onPostExecute(SKResult<Void> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        AsyncTaskManager.execute(task);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Interface Broker 초기화
     */
    private static void initInterfaceBroker() {
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Push.isEnablePush", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                final String pushOption = (String) request.getParameter("pushOption");

                final JSONObject jsonResult = new JSONObject();
                // The reply is always a success wrapping {"enable": value}. A failed lookup shows
                // up only as false.
                jsonResult.put("enable", isEnablePush(pushOption));

                return SKResult.getSuccessResult(jsonResult);
            }
        });

        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Push.enablePush", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                final String pushOption = (String) request.getParameter("pushOption");
                // The request must carry enable as a Boolean. The synchronous variant is called
                // directly on the broker's calling thread.
                final boolean enable = (Boolean) request.getParameter("enable");

                final SKResult<Void> result = enablePush(pushOption, enable);
                return result;
            }
        });
    }
}
