package com.pridemex.sdk.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * SKELETON: a push message read from the intent's extras.
 */
public class NZPushMessage {

    public static NZPushMessage getPushMessage(Context context, Intent intent) {
        return new NZPushMessage();
    }

    public int getNotificationId() { return 0; }

    public PendingIntent getAppPendingIntent() { return null; }

    public CharSequence getTicker() { return null; }

    public CharSequence getContentTitle() { return null; }

    public CharSequence getContentText() { return null; }

    public int getIconId() { return 0; }

    public Uri getSoundUri() { return null; }

    public long[] getVibratePattern() { return new long[0]; }

    public String getBigPictureUrl() { return null; }
}
