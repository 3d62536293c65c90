/*
 * Registers the device for GCM push once a player is logged in and saves the resulting token on
 * the player record. initialize stores the context and adds a login listener, and each login runs
 * register on a ThreadPoolManager thread. register looks up the project id from the app profile
 * only while none is cached. It then asks GCMPushManager for a registration id and, if one comes
 * back, writes it with the device id through updatePlayer.
 */
package com.pridemex.sdk.push;

import android.content.Context;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.common.ThreadPoolManager;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.profile.AppProfileService;
import com.welrador.zinny.util.DeviceUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 푸시 서비스 클래스입니다.
 */
public final class PushService {

    private static final String TAG = "PushService";
    /**
     * Field requested from the app profile and also the key read back from the returned map.
     */
    private static final String FIELD_KEY_GCM_PROJECT_ID = "gcmProjectId";

    private PushService() {
    }

    /**
     * Static state shared by all calls: context is set by the first initialize, and gcmProjectId
     * is cached after the first successful profile lookup.
     */
    private static Context context;
    private static String gcmProjectId;

    /**
     * 푸시 서비스 초기화를 실행합니다.
     * 게임 어플리케이션 생명 주기 내에서 최초 한번만 호출되어야 하며 이 후 반복 호출 시에는 아무 작업도 수행되지 않습니다.
     *
     * @param context 시스템 context
     */
    public static void initialize(Context context) {
        NZLog.i(TAG, "initialize");

        // Only the first call stores a context and adds a listener, so repeated calls cannot stack
        // duplicate login listeners.
        if (PushService.context == null) {
            PushService.context = context;

            CoreManager.getInstance().addCoreStateListener(new CoreManager.CoreStateListener() {
                @Override
                public void onLogin() {
                    // register runs on a pool thread, not on the thread that delivers the login
                    // callback.
                    ThreadPoolManager.run(new Runnable() {
                        @Override
                        public void run() {
                            register();
                        }
                    });
                }
            });
        }
    }

    /**
     * 푸시 서비스를 시작합니다.
     * 사용자가 로그인이 된 경우 실행하면 GCM에 등록 후 등록한 토큰을 플레이어 정보에 저장하게 되어 있습니다.
     */
    public static void register() {
        NZLog.i(TAG, "register");

        // Each early return below leaves gcmProjectId empty, so the next register call repeats the
        // profile lookup.
        if (TextUtils.isEmpty(gcmProjectId) == true) {
            List<String> fieldList = Arrays.asList(FIELD_KEY_GCM_PROJECT_ID);
            NZResult<Map<String, Object>> getAppInfoResult = AppProfileService.getAppInfo(fieldList);
            if (getAppInfoResult.isSuccess() == false) {
                NZLog.e(TAG, "getAppInfoResult: " + getAppInfoResult);
                return;
            }

            Map<String, Object> fieldMap = getAppInfoResult.getContent();
            if (fieldMap.containsKey(FIELD_KEY_GCM_PROJECT_ID) == false) {
                NZLog.e(TAG, "gcm project id is not registered in app profile");
                return;
            }

            // The value is cached before it is checked, but an empty value fails the emptiness
            // test on the next call, so it is fetched again.
            gcmProjectId = (String) fieldMap.get(FIELD_KEY_GCM_PROJECT_ID);
            if (TextUtils.isEmpty(gcmProjectId) == true) {
                NZLog.e(TAG, "gcm project id is invalid: " + gcmProjectId);
                return;
            }
        }

        // GCM 등록
        String regId = GCMPushManager.register(context, gcmProjectId);
        // An empty registration id stores nothing on the player.
        if (TextUtils.isEmpty(regId) == true) {
            NZLog.w(TAG, "GCM Push Register Failed");

        } else {
            // The update result is only logged; register gives the caller no success or failure.
            NZResult<Void> registerPushTokenResult = registerPushToken(regId);
            NZLog.i(TAG, "registerDeviceToken: " + registerPushTokenResult);
        }
    }

    /**
     * 플레이어 정보에 푸시 토큰을 등록하는 메소드입니다.
     *
     * @param pushToken 푸시 토큰
     * @return 작업 결과 객체
     */
    private static NZResult<Void> registerPushToken(String pushToken) {
        NZLog.i(TAG, "registerPushToken: " + pushToken);

        // The keys go in insertion order: pushToken, then deviceId.
        Map<String, Object> fieldMap = new LinkedHashMap<>();
        fieldMap.put("pushToken", pushToken);
        fieldMap.put("deviceId", DeviceUtil.getDeviceId(context));

        return CoreManager.getInstance().getPlayer().updatePlayer(fieldMap);
    }
}
