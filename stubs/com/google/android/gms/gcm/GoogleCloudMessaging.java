// Stand-in for Google Cloud Messaging of Google Play services: the members the push code calls.
// There is no push service here; register answers a registration id computed from the sender ids
// and the device (app package and Android ID), the same for the same sender on the same device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        StringBuilder senders = new StringBuilder();
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("no sender id");
            }
            senders.append(senders.length() == 0 ? "" : ",").append(senderId);
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String device = context.getPackageName() + "/" + androidId;
        return senders + ":" + UUID.nameUUIDFromBytes((senders + "@" + device).getBytes(StandardCharsets.UTF_8));
    }
}
