/*
 * Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm), which is
 * not served outside Google's own repository. Registering gets the app instance's token for the
 * senders from the InstanceID stand-in.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.length() == 0) {
                throw new IOException("INVALID_SENDER");
            }
        }
        return InstanceID.getInstance(context).getToken(TextUtils.join(",", senderIds), "GCM");
    }
}
