package com.welrador.zinny.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.core.CoreManager;

/**
 * 디바이스 기기와 관련된 유틸 클래스입니다.
 */
public final class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    private DeviceUtil() {
        /* empty */
    }

    /**
     * 디바이스 모델명을 반환한다.
     *
     * @return 디바이스 모델명
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 디바이스 제조사명을 반환한다.
     *
     * @return 디바이스 제조사명
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 디바이스 SN 값을 반환한다.
     *
     * @return 디바이스 SN 값
     */
    public static String getSerial() {
        return Build.SERIAL;
    }

    /**
     * 디바이스 ID 값을 반환한다.
     *
     * @param context 컨텍스트 객체
     * @return 디바이스 ID 값
     */
    public static String getDeviceId(Context context) {
        if (context == null) {
            return "";
        }

        // SDK 초기화 전에는 빈 값을 반환한다.
        if (CoreManager.getInstance().getConfiguration() == null) {
            return "";
        } else if (CoreManager.getInstance().getConfiguration().getMarket() == null) {
            return "";
        }

        // Every early exit returns "". Callers cannot tell a null context, a missing configuration
        // or market, and an empty Android ID apart.
        String androidId = getAndroidId(context);
        if (TextUtils.isEmpty(androidId)) {
            return "";
        }

        // Encoding turns the Android ID into the device ID. If encoding returns null, the raw
        // Android ID is used below, so a non-empty Android ID never yields a null result.
        String deviceId = AES256Cipher.encodeString("YOUR_AES_KEY", androidId);
        NZLog.d(TAG, "Android ID: " + androidId);
        NZLog.d(TAG, "Encrypted Device ID: " + deviceId);

        // 암호화에 실패하면 Android ID 를 그대로 사용한다.
        if (deviceId == null) {
            deviceId = androidId;
        }

        return deviceId;
    }

    /**
     * 디바이스의 Android ID 값을 반환한다.
     *
     * @param context 컨텍스트 객체
     * @return 디바이스의 Android ID 값
     */
    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        // The platform value may be null. getDeviceId treats null and empty the same way.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
