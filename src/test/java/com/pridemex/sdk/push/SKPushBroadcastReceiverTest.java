package com.pridemex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.List;

import standin.platform.PlatformServer;
import testsupport.PlatformTest;

public class SKPushBroadcastReceiverTest extends PlatformTest {

    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<Notification> notifications() {
        return notificationManager().getAllNotifications();
    }

    private void deliverPush(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(activity.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        activity.sendBroadcast(intent);
    }

    @Test
    public void postsTheNotificationThePushCarried() throws Exception {
        deliverPush("title", "Abyss Lord", "message", "The raid opens at nine.", "ticker", "Raid tonight");
        idleUntil(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Abyss Lord", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The raid opens at nine.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Raid tonight", notification.tickerText.toString());
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void postsANamedImageAsBigPictureAndAMissingOneWithout() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        synchronized (state) {
            state.images.put("raid.png", png.toByteArray());
        }
        deliverPush("notificationId", "1", "message", "The raid opens at nine.", "imageUrl", PlatformServer.INFO_URL + "/images/raid.png");
        deliverPush("notificationId", "2", "message", "The raid ends at ten.", "imageUrl", PlatformServer.INFO_URL + "/images/none.png");
        idleUntil(() -> notifications().size() == 2);
        Notification notification = notificationManager().getNotification(1);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
        notification = notificationManager().getNotification(2);
        assertEquals("The raid ends at ten.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
