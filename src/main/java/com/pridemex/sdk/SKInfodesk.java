package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.NZSystem;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.infodesk.InfodeskData;
import com.welrador.zinny.util.AndroidManifestUtil;
import com.welrador.zinny.util.AppUtil;
import com.welrador.zinny.util.json.JSONArray;
import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.pridemex.sdk.ui.AppUpdateManager;
import com.pridemex.sdk.ui.InfodeskNoticeManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 인포데스크와 관련된 작업을 제공한다
 */
public class SKInfodesk extends SKObject {
    private static final String TAG = "SKInfodesk";
    private static final long serialVersionUID = -619472086499887735L;

    /**
     * 앱 업데이트 상태
     */
    public enum SKInfodeskAppUpdateStatus {
        /** 업데이트 필요없음. 최신 버전. */
        LATEST("noNeedToUpdate"),
        /** 업데이트 권장. 업데이트 없이도 실행 가능. */
        UPDATE_RECOMMEND("updateRecommended"),
        /** 업데이트 필요. 업데이트 없이 실행 불가. */
        UPDATE_REQUIRED("updateRequired");
        /**
         * Server string for this status; getAppUpdateStatus compares it with the "appVerStatus"
         * entry, ignoring case.
         */
        private final String value;

        SKInfodeskAppUpdateStatus(String value) {
            this.value = value;
        }
    }

    /**
     * 앱 서비스 상태
     */
    public enum SKInfodeskAppServiceStatus {
        /** 서비스 제공 준비중. 서비스 이용 불가. */
        READY("ready"),
        /** 서비스 중. 서비스 이용 가능. */
        OPEN("open"),
        /** 서비스가 종료됨. 서비스 이용 불가. */
        CLOSE("close");
        /**
         * Server string for this status; getAppServiceStatus compares it with the "svcStatus"
         * entry, ignoring case.
         */
        private final String value;

        SKInfodeskAppServiceStatus(String value) {
            this.value = value;
        }
    }

    /**
     * 인포데스크 앱 옵션 정보
     */
    public static class SKInfodeskAppOption extends SKObject {
        private static final long serialVersionUID = 2821952231547708654L;

        private SKInfodeskAppOption(Map<String, Object> map) {
            super(map);
        }

        /**
         * @return 약관 동의창 링크 주소
         */
        public String getAgreementUrl() {
            // Returns null when the key is absent; a non-string value throws ClassCastException
            // here.
            return (String) this.get("termsOfServiceUrl");
        }

        /**
         * @return 약관 동의창 버전. 값이 없으면 "0.0.0"
         */
        public String getAgreementVersion() {
            String result = (String) this.get("termsOfServiceVer");
            // Only an absent or null entry is replaced; an empty string is returned as is.
            if (result == null) {
                result = "0.0.0";
            }

            return result;
        }

        @Override
        public Object get(String key) {
            return super.get(key);
        }
    }

    /**
     * 인포데스크 공지
     */
    public static class SKInfodeskNotice extends SKObject {
        /**
         * 인포데스크 공지 닫힘 처리
         */
        public enum SKInfodeskNoticeActionOnClose {
            /**
             * Each value string is matched against the "actionOnClose" entry, ignoring case, by
             * getActionOnClose.
             */
            NONE("none"), TERMINATE("terminate");
            private final String value;

            SKInfodeskNoticeActionOnClose(String value) {
                this.value = value;
            }
        }

        /**
         * 인포데스크 공지 노출 조건
         */
        public enum SKInfodeskNoticeDisplayRule {
            ONCE("once"), DAILY("daily"), ALWAYS("always");
            private final String value;

            SKInfodeskNoticeDisplayRule(String value) {
                this.value = value;
            }
        }

        private static final long serialVersionUID = -2077740676410310224L;

        private SKInfodeskNotice(Map<String, Object> map) {
            super(map);
        }

        /**
         * @return 공지사항 식별자
         */
        public String getNoticeId() {
            return (String) get("noticeId");
        }

        /**
         * @return 공지 메시지
         */
        public String getMessage() {
            return (String) get("msg");
        }

        /**
         * @return 공지 메시지에 포함된 연결 주소
         */
        public String getLink() {
            return (String) get("link");
        }

        /**
         * @return 공지 팝업창을 닫기위한 추가 처리사항
         */
        public SKInfodeskNoticeActionOnClose getActionOnClose() {
            String actionOnClose = (String) get("actionOnClose");

            // equalsIgnoreCase(null) is false, so a missing entry falls through to NONE, as does
            // any unknown text; "Terminate" matches TERMINATE.
            for (SKInfodeskNoticeActionOnClose code : SKInfodeskNoticeActionOnClose.values()) {
                if (code.value.equalsIgnoreCase(actionOnClose)) {
                    return code;
                }
            }

            return SKInfodeskNoticeActionOnClose.NONE;
        }

        /**
         * @return 공지 팝업창 노출 조건
         */
        public SKInfodeskNoticeDisplayRule getDisplayRule() {
            String displayRule = (String) get("displayRule");

            // An absent or unrecognised rule, such as "weekly", matches no constant and yields
            // ALWAYS.
            for (SKInfodeskNoticeDisplayRule code : SKInfodeskNoticeDisplayRule.values()) {
                if (code.value.equalsIgnoreCase(displayRule)) {
                    return code;
                }
            }

            return SKInfodeskNoticeDisplayRule.ALWAYS;
        }
    }

    /**
     * SKInfodesk 클래스 초기화
     *
     * @param context
     *            초기화에 사용할 context
     */
    static void initialize(Context context) {
        initInterfaceBroker();
    }

    /**
     * SKInfodesk 생성자.
     *
     * @param map
     *            인포데스크 데이터
     */
    SKInfodesk(Map<String, Object> map) {
        super(map);
    }

    /**
     * 현재 인포데스크 정보를 반환한다.
     *
     * @return 현재 SKInfodesk. 정보가 없으면 null
     */
    public static SKInfodesk getCurrentInfodesk() {
        SKInfodesk result = null;
        try {
            // The returned InfodeskData is passed straight to the map constructor. Any exception
            // is logged and turns into null, so callers cannot tell a failure from absent data.
            InfodeskData data = CoreManager.getInstance().getInfodesk();
            if (data != null) {
                result = new SKInfodesk(data);
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }

        return result;
    }

    /**
     * 디바이스 닉네임을 화이트리스트에 등록한다.
     *
     * @param deviceNickname
     *            등록할 디바이스 닉네임
     * @return 작업 결과
     */
    public static SKResult<Void> registerWhitelist(String deviceNickname) {
        SKResult<Void> result = null;

        try {
            // A null or empty nickname returns code 4000 without sending any request.
            if (TextUtils.isEmpty(deviceNickname) == true) {
                result = SKResult.getResult(4000, "deviceNickname is null");
            } else {
                final String IWARP_API_PATH = "infodesk://v2/registerWhitelist";

                Map<String, Object> requestEntity = new LinkedHashMap<String, Object>();
                // The request needs the configured app id, the current player's id and the device
                // id. If getCurrentPlayer returns null, the NullPointerException is caught below
                // and the result is code 4001.
                requestEntity.put("appId", SKApplication.getConfiguration().getAppId());
                requestEntity.put("deviceNick", deviceNickname);
                requestEntity.put("modUser", SKLocalPlayer.getCurrentPlayer().getPlayerId());
                requestEntity.put("deviceId", NZSystem.getDeviceId());
                // The last argument is a 20,000 ms timeout (20 * 1000L); the server response is
                // converted into an SKResult unchanged.
                NZResult<Map<String, Object>> response = CoreManager.getInstance().request(IWARP_API_PATH, null, requestEntity, 20 * 1000L);

                result = SKResult.getResult(response);
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }

        return result;
    }

    /**
     * 디바이스 닉네임을 화이트리스트에 비동기로 등록한다.
     *
     * @param deviceNickname
     *            등록할 디바이스 닉네임
     * @param callback
     *            작업 결과 콜백.
     */
    public static void registerWhitelist(final String deviceNickname, final SKResultCallback<Void> callback) {
        // Runs the synchronous registerWhitelist off the calling thread and hands the result to
        // the callback in onPostExecute. With a null callback the result is dropped.
        AsyncTask<Object, Integer, SKResult<Void>> asyncTask = new AsyncTask<Object, Integer, SKResult<Void>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<Void> doInBackground(Object... params) {
                SKResult<Void> result = registerWhitelist(deviceNickname);
                return result;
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

    /**
     * @return 최신 앱 버전
     */
    public String getAppLatestVersion() {
        String result = null;

        // The check is for the key, not its value: a "verRecent" key mapped to null returns null
        // rather than "0.0.0".
        if (this.containsKey("verRecent") == true) {
            result = (String) get("verRecent");
        } else {
            result = "0.0.0";
        }

        return result;
    }

    /**
     * @return 앱 업데이트 상태
     */
    public SKInfodeskAppUpdateStatus getAppUpdateStatus() {
        // A missing or unknown "appVerStatus" yields LATEST, so no update is requested.
        String appUpdateStatus = (String) get("appVerStatus");

        for (SKInfodeskAppUpdateStatus status : SKInfodeskAppUpdateStatus.values()) {
            if (status.value.equalsIgnoreCase(appUpdateStatus)) {
                return status;
            }
        }

        return SKInfodeskAppUpdateStatus.LATEST;
    }

    /**
     * @return 앱 서비스 상태
     */
    public SKInfodeskAppServiceStatus getAppServiceStatus() {
        // A missing or unknown "svcStatus" yields READY, not OPEN.
        String appServiceStatus = (String) get("svcStatus");

        for (SKInfodeskAppServiceStatus status : SKInfodeskAppServiceStatus.values()) {
            if (status.value.equalsIgnoreCase(appServiceStatus)) {
                return status;
            }
        }

        return SKInfodeskAppServiceStatus.READY;
    }

    /**
     * @return 마켓 url
     */
    public String getMarketUrl() {
        String result = null;

        try {
            result = (String) get("marketUrl");
            // A fallback is built only when no market URL was sent, an activity is available and
            // the configured market equals "googlePlay" ignoring case. It is a market "details"
            // URI holding the app's package name. Otherwise the empty or null value is returned.
            if (TextUtils.isEmpty(result) == true) {
                Context context = SKApplication.getActivity();
                if (context != null) {
                    if ("googlePlay".equalsIgnoreCase(SKApplication.getConfiguration().getMarket())) {
                        result = "market://details?id=" + AndroidManifestUtil.getPackageName(context);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including one from the configuration lookup, makes the result null.
            NZLog.e(TAG, e.toString(), e);
            result = null;
        }
        return result;
    }

    /**
     * @return 인포데스크 공지 메시지
     */
    public List<SKInfodeskNotice> getNotices() {
        List<SKInfodeskNotice> result = new ArrayList<SKInfodeskNotice>();

        // Absent notices give an empty list. Every element must be a map, or the cast below throws
        // ClassCastException, which is not caught here.
        JSONArray noticesJson = (JSONArray) get("notices");
        if (noticesJson != null) {
            for (Object noticeJson : noticesJson) {
                SKInfodeskNotice notice = new SKInfodeskNotice((Map<String, Object>) noticeJson);
                result.add(notice);
            }
        }

        return result;
    }

    /**
     * @return 인포데스크 옵션 값
     */
    public SKInfodeskAppOption getAppOption() {
        // Builds a new option wrapper on every call from whatever "appOption" holds; a non-map
        // value fails the cast.
        SKInfodeskAppOption result = new SKInfodeskAppOption((Map<String, Object>) get("appOption"));

        return result;
    }

    /**
     * Returns 3001 for a null infodesk. Notices are shown first, and the update check runs only if
     * they succeed. A failure from either step with code 9900 calls AppUtil.killAppProcess before
     * its result is copied out; other failures are returned as they are.
     */
    static SKResult<Void> handleInfodesk(Activity activity, SKInfodesk infodesk) {
        NZLog.d(TAG, "handleInfodesk: " + infodesk);

        SKResult<Void> result;
        if (infodesk == null) {
            result = SKResult.getResult(3001);
        } else {
            // notices
            SKResult<Void> noticesResult = InfodeskNoticeManager.showNotices(activity, infodesk);
            if (noticesResult.isSuccess() == false) {
                if (noticesResult.getCode() == 9900) {
                    AppUtil.killAppProcess();
                }

                result = SKResult.getResult(noticesResult);
            } else {
                SKResult<Void> updateResult = AppUpdateManager.checkUpdate(activity, infodesk);
                if (updateResult.isSuccess() == false) {
                    if (updateResult.getCode() == 9900) {
                        AppUtil.killAppProcess();
                    }

                    result = SKResult.getResult(updateResult);
                } else {
                    result = SKResult.getSuccessResult();
                }
            }
        }

        return result;
    }

    /**
     * Registers two handlers, one per request name; each handler calls the matching public method
     * and returns its result to the broker.
     */
    private static void initInterfaceBroker() {
        // 현재 Infodesk 정보 가져오기
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Infodesk.getCurrentInfodesk",
                new InterfaceBrokerManager.InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                        SKInfodesk infodesk = SKInfodesk.getCurrentInfodesk();

                        Map<String, Object> resultInfo = new LinkedHashMap<String, Object>();
                        // A missing infodesk still gives a success result, with null stored under
                        // the "infodesk" key.
                        resultInfo.put("infodesk", infodesk != null ? infodesk.getObject() : null);

                        SKResult<Map<String, Object>> result = SKResult.getSuccessResult(resultInfo);

                        return result;
                    }
                });

        // 화이트리스트 등록하기
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Infodesk.registerWhitelist",
                new InterfaceBrokerManager.InterfaceBroker() {
                    @Override
                    public SKResult<?> request(Activity activity, InterfaceBrokerManager.InterfaceRequest request) {
                        // The parameter is cast to String. A missing or empty nickname reaches
                        // registerWhitelist and comes back as code 4000.
                        String deviceNickname = (String) request.getParameter("deviceNickname");
                        SKResult<Void> registerResult = SKInfodesk.registerWhitelist(deviceNickname);
                        return registerResult;
                    }
                });
    }
}
