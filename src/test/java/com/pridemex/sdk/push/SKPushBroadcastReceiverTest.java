/*
 * Delivers GCM pushes to the app as ordered broadcasts and checks the notifications it posts.
 * deliverPush builds a RECEIVE intent from key and value extras, then waits until a final receiver
 * sees the broadcast end and records, in resultCodes, the result code that the app's receiver
 * left. Tests read the posted notifications from Robolectric's notification manager; a push with
 * an image URL makes the app fetch that image from the PlatformServer, which serves it from
 * state.images.
 */
package com.pridemex.sdk.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.platform.PlatformServer;
import testsupport.PlatformTest;

public class SKPushBroadcastReceiverTest extends PlatformTest {

    /**
     * Robolectric's shadow of the notification service records every posted notification.
     */
    private ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private List<Notification> notifications() {
        return notificationManager().getAllNotifications();
    }

    /** The result code of each push, as GCM gets it when the broadcast ends. */
    private final List<Integer> resultCodes = new CopyOnWriteArrayList<Integer>();

    /** GCM delivers one push at a time: the next one once the last broadcast has ended. */
    private void deliverPush(String... extras) throws Exception {
        // The category is the app's package, which addresses the push to this app.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(activity.getPackageName());
        // Extras come as alternating key and value, so the count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Taken before sending, so the wait below ends on this push's own result code.
        int delivered = resultCodes.size();
        // The final receiver runs after every other receiver, so the code it reads is the one the
        // app's receiver set.
        activity.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resultCodes.add(getResultCode());
            }
        }, null, 0, null, null);
        idleUntil(() -> resultCodes.size() > delivered);
    }

    @Test
    public void postsTheNotificationThePushCarried() throws Exception {
        deliverPush("title", "Abyss Lord", "message", "The raid opens at nine.", "ticker", "Raid tonight",
                "sound", "content://media/internal/audio/media/7", "vibrate", "0,300,200,300");
        idleUntil(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("Abyss Lord", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The raid opens at nine.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Raid tonight", notification.tickerText.toString());
        // Without an imageUrl, no style template is set.
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), notification.sound);
        // The vibrate extra is split on commas into the pattern.
        assertArrayEquals(new long[] {0, 300, 200, 300}, notification.vibrate);
        // Neither default bit is set, since the push gave its own sound and vibration.
        assertEquals(0, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        // The app's receiver leaves RESULT_OK for the sender.
        assertEquals(List.of(Activity.RESULT_OK), resultCodes);
    }

    @Test
    public void postsANamedImageAsBigPictureAndAMissingOneWithout() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 4 PNG that the server will serve under raid.png.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        synchronized (state) {
            state.images.put("raid.png", png.toByteArray());
        }
        // notificationId sets the id each notification is posted under, so each one can be fetched
        // by it; the second URL has no image in state.
        deliverPush("notificationId", "1", "message", "The raid opens at nine.", "imageUrl", PlatformServer.INFO_URL + "/images/raid.png");
        deliverPush("notificationId", "2", "message", "The raid ends at ten.", "imageUrl", PlatformServer.INFO_URL + "/images/none.png");
        idleUntil(() -> notifications().size() == 2);
        assertEquals(List.of(Activity.RESULT_OK, Activity.RESULT_OK), resultCodes);
        Notification notification = notificationManager().getNotification(1);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
        notification = notificationManager().getNotification(2);
        assertEquals("The raid ends at ten.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A missing image still posts the text, only without the big-picture style.
        assertNull(notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }
}
