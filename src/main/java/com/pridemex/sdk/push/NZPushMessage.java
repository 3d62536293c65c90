/*
 * Turns the string extras of a received push intent into the values a notification needs: the id,
 * texts, icon, sound, vibration, image URL and a tap action. getPushMessage is the only way to
 * build one, so every field is set once there and afterwards only read through getters. The tap
 * action is a PendingIntent that opens the app's launcher activity.
 */
package com.pridemex.sdk.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;

import java.util.Arrays;

/**
 * 푸시 메시지 클래스입니다.
 * 도착한 푸시의 데이터를 인텐트의 extra에서 읽어 알림에 필요한 값으로 제공합니다.
 */
public class NZPushMessage {

    private static final String TAG = "NZPushMessage";

    /** Extra keys of the push data. Every value arrives as a string. */
    private static final String KEY_NOTIFICATION_ID = "notificationId";
    private static final String KEY_TICKER = "ticker";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SOUND = "sound";
    /** Comma separated milliseconds, e.g. "0,300,200,300". */
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_IMAGE_URL = "imageUrl";

    private int notificationId;
    private PendingIntent appPendingIntent;
    private CharSequence ticker;
    private CharSequence contentTitle;
    private CharSequence contentText;
    private int iconId;
    private Uri soundUri;
    private long[] vibratePattern;
    private String bigPictureUrl;

    private NZPushMessage() {
    }

    /**
     * 인텐트로 전달된 푸시 메시지를 읽습니다.
     *
     * @param context 컨텍스트 객체
     * @param intent 푸시 수신 인텐트
     * @return 푸시 메시지
     */
    public static NZPushMessage getPushMessage(Context context, Intent intent) {
        NZPushMessage pushMessage = new NZPushMessage();

        // A missing or non-numeric id gives 0, so such messages replace one another.
        try {
            pushMessage.notificationId = Integer.parseInt(intent.getStringExtra(KEY_NOTIFICATION_ID));
        } catch (NumberFormatException e) {
            pushMessage.notificationId = 0;
        }

        pushMessage.ticker = intent.getStringExtra(KEY_TICKER);
        pushMessage.contentTitle = intent.getStringExtra(KEY_TITLE);
        pushMessage.contentText = intent.getStringExtra(KEY_MESSAGE);
        // Always the app icon from the manifest; the push data cannot choose it.
        pushMessage.iconId = context.getApplicationInfo().icon;

        String sound = intent.getStringExtra(KEY_SOUND);
        // A missing or empty sound gives null rather than an empty Uri.
        pushMessage.soundUri = TextUtils.isEmpty(sound) ? null : Uri.parse(sound);

        String vibrate = intent.getStringExtra(KEY_VIBRATE);
        // "0, 300,200" splits into three entries, which are trimmed and parsed into {0, 300, 200}.
        // A missing or empty value gives an empty array. An entry that is not a whole number makes
        // Long.parseLong throw NumberFormatException out of this method.
        String[] vibrateValues = TextUtils.isEmpty(vibrate) ? new String[0] : vibrate.split(",");
        pushMessage.vibratePattern = new long[vibrateValues.length];
        for (int i = 0; i < vibrateValues.length; i++) {
            pushMessage.vibratePattern[i] = Long.parseLong(vibrateValues[i].trim());
        }

        pushMessage.bigPictureUrl = intent.getStringExtra(KEY_IMAGE_URL);

        // 알림을 누르면 앱의 런처 액티비티를 실행합니다.
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT lets a later message with the same id update the existing
        // PendingIntent instead of creating a new one. FLAG_IMMUTABLE exists only from API 23,
        // hence the version check, and newer platforms require a mutability flag.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The notification id is the request code, so messages with different ids get separate
        // PendingIntents instead of sharing one.
        pushMessage.appPendingIntent = PendingIntent.getActivity(context, pushMessage.notificationId, appIntent, flags);

        NZLog.d(TAG, "getPushMessage: " + pushMessage);
        return pushMessage;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public PendingIntent getAppPendingIntent() {
        return appPendingIntent;
    }

    public CharSequence getTicker() {
        return ticker;
    }

    public CharSequence getContentTitle() {
        return contentTitle;
    }

    public CharSequence getContentText() {
        return contentText;
    }

    public int getIconId() {
        return iconId;
    }

    /**
     * @return 알림음 URI, 없으면 null
     */
    public Uri getSoundUri() {
        return soundUri;
    }

    /**
     * @return 진동 패턴, 없으면 빈 배열
     */
    public long[] getVibratePattern() {
        return vibratePattern;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    @Override
    public String toString() {
        // Used by the debug log in getPushMessage; Arrays.toString prints the vibration array
        // element by element.
        return "NZPushMessage{notificationId=" + notificationId + ", ticker=" + ticker + ", contentTitle=" + contentTitle
                + ", contentText=" + contentText + ", iconId=" + iconId + ", soundUri=" + soundUri
                + ", vibratePattern=" + Arrays.toString(vibratePattern) + ", bigPictureUrl=" + bigPictureUrl + "}";
    }
}
