/*
 * Turns an incoming push broadcast into a system notification. onReceive parses the intent into an
 * NZPushMessage. If the message names a big-picture URL, it keeps the broadcast open with goAsync
 * and downloads the image. The image loader's callbacks then post the notification, with or
 * without the bitmap. Without an image URL, the notification is posted right away on the receiver
 * thread. handlePushMessage builds the notification and applies the message's own sound and
 * vibration over the defaults. It then sets the result code on the PendingResult or on the
 * receiver, and finishes the PendingResult when there is one.
 */
package com.pridemex.sdk.push;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welrador.zinny.NZLog;
import com.pridemex.sdk.util.ImageDownloader;

/**
 * 푸시 브로드캐스트 리시버 클래스입니다.
 * 푸시가 도착한 경우 해당 메시지를 파싱 한 후 NotificationManager에 등록합니다.
 */
public class SKPushBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SKPushBroadcastReceiver";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // Any exception from parsing or from starting the download is logged by the catch
            // below, and no notification is posted.
            final NZPushMessage pushMessage = NZPushMessage.getPushMessage(context, intent);

            // 이미지가 푸시 메시지에 등록된 경우의 처리
            if (TextUtils.isEmpty(pushMessage.getBigPictureUrl()) == false) {
                // The downloader is initialized on every image-bearing push, before downloadImage.
                ImageDownloader.initialize(context);
                // The notification is posted from the loader callbacks, after onReceive has
                // returned, so the broadcast is kept open until then. Cancel and failure still
                // post it without an image, so a bad image URL does not lose the message.
                // onLoadingStarted posts nothing.
                final PendingResult pendingResult = goAsync();
                // Every outcome except onLoadingStarted passes pendingResult to handlePushMessage,
                // and its finally block calls finish.
                ImageDownloader.downloadImage(pushMessage.getBigPictureUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        NZLog.d(TAG, "onLoadingCancelled: " + imageUri);
                        handlePushMessage(context, pushMessage, null, pendingResult);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        NZLog.d(TAG, "onLoadingComplete: " + loadedImage);
                        handlePushMessage(context, pushMessage, loadedImage, pendingResult);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        NZLog.d(TAG, "onLoadingFailed: " + failReason);
                        handlePushMessage(context, pushMessage, null, pendingResult);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        NZLog.d(TAG, "onLoadingStarted: " + imageUri);
                    }
                });

            } else {
                // A null pendingResult tells handlePushMessage to set the result code on the
                // receiver itself and to skip finish.
                handlePushMessage(context, pushMessage, null, null);
            }

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handlePushMessage(Context context, NZPushMessage pushMessage, Bitmap imageBitmap, PendingResult pendingResult) {
        NZLog.d(TAG, "handlePushMessage: " + pushMessage);

        if (context == null || pushMessage == null) {
            return;
        }

        try {
            // NotificationManager.notify replaces a posted notification that has the same id, so
            // messages sharing an id overwrite each other.
            int notificationId = pushMessage.getNotificationId();
            PendingIntent pendingIntent = pushMessage.getAppPendingIntent();
            CharSequence ticker = pushMessage.getTicker();
            CharSequence contentTitle = pushMessage.getContentTitle();
            CharSequence contentText = pushMessage.getContentText();
            int iconId = pushMessage.getIconId();
            Uri soundUri = pushMessage.getSoundUri();
            long[] vibratePattern = pushMessage.getVibratePattern();

            // The timestamp shown is when the notification is built, which is after the image
            // download on the image path.
            long when = System.currentTimeMillis();

            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(pendingIntent);
            builder.setTicker(ticker);
            builder.setSmallIcon(iconId);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setWhen(when);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

            // A big-picture style needs both a loaded bitmap and API 16 or higher. On a failed
            // download, or on an older device, the notification uses the plain title and text
            // layout.
            if ((imageBitmap != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
                bigPictureStyle.bigPicture(imageBitmap);

                builder.setStyle(bigPictureStyle);
                NZLog.i(TAG, "Set BigPictureStyle");
            }

            Notification notification;

            // build() and setPriority exist from API 16; older devices use the deprecated
            // getNotification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_MAX);
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }

            // These fields are written after the builder produced the notification, so they
            // replace what the builder set, and the matching default is dropped so that the
            // message's own sound or pattern plays. A null sound or an empty pattern keeps the
            // builder's result.
            if (soundUri != null) {
                notification.sound = soundUri;
                notification.defaults &= ~Notification.DEFAULT_SOUND;
            }

            // For example, a pattern of {0, 500} has a length of 2, so it replaces the default
            // vibration. A zero-length pattern keeps DEFAULT_VIBRATE.
            if (1 <= vibratePattern.length) {
                notification.vibrate = vibratePattern;
                notification.defaults &= ~Notification.DEFAULT_VIBRATE;
            }

            // FLAG_AUTO_CANCEL removes the notification when it is tapped, and FLAG_SHOW_LIGHTS
            // turns on the LED.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notificationId, notification);

            // On the async path the result code goes through the PendingResult returned by
            // goAsync, which now holds the broadcast.
            if (pendingResult != null) {
                pendingResult.setResultCode(Activity.RESULT_OK);
            } else {
                setResultCode(Activity.RESULT_OK);
            }

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        } finally {
            // Finishing in finally releases the async broadcast even when building or posting the
            // notification throws.
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }
    }
}
