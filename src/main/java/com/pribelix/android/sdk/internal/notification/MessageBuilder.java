package com.pribelix.android.sdk.internal.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageBuilder {

    private final HttpClient client;
    private final Settings settings;
    private final Resources resources;
    private Class<? extends Activity> overrideActivity;
    /**
     * A push code must be longer than this, i.e. at least 6 characters; shorter "p" values are
     * passed along as ordinary data.
     */
    static final Integer pCodeLength = 5;

    public void setOverrideActivity(Class<? extends Activity> overrideActivity) {
        this.overrideActivity = overrideActivity;
    }

    public MessageBuilder(Settings settings, HttpClient client) {
        this.settings = settings;
        this.resources = settings.getContext().getResources();
        this.client = client;
    }

    /**
     * Builds a message from a bundle
     */
    public void buildMessage(Bundle extras) {
        // In case the bundle is populated with other fields
        String msg = null;
        String p = null;

        JSONObject bundleData = new JSONObject();

        try {
            // Any exception while scanning, including a null bundle, is caught below; the
            // notification is still built from whatever was collected.
            Iterator<String> it = extras.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();

                // If the p key is present and its length greater than 5, keep it as the push code
                if (key.compareToIgnoreCase("p") == 0 && extras.getString(key).length() > pCodeLength) {
                    p = extras.getString(key);

                    // The message text is taken from the payload key if it is not empty
                } else if (key.compareToIgnoreCase("payload") == 0 && extras.getString(key).length() > 0) {
                    msg = extras.getString(key);
                } else
                    // Else put it inside the JSON to be used later inside the activity
                    bundleData.put(key, extras.get(key));
            }
        } catch (Exception e) {
            Logger.e("Error with push payload", e);
        }

        this.buildMessage(msg, bundleData, p);
    }

    /**
     * Build a message in response to a launch local notification function call.
     */
    public void buildMessage(String message, String payload, String p) {
        // In case the bundle is populated with other fields
        JSONObject bundleData = new JSONObject();

        // Invalid JSON is only logged, so a notification is still shown with no extra data.
        try {
            // If we have data to process
            if (payload != null && payload.length() != 0) {
                // Create json object
                JSONObject data = null;
                try {
                    data = new JSONObject(payload);
                } catch (JSONException e) {
                    Logger.e("Json error in launch local notification", e);
                }

                // If we have something to process
                if (data != null) {
                    // Run through all json items and add them to the necessary object
                    Iterator<String> it = data.keys();

                    while (it.hasNext()) {
                        String key = it.next();

                        try {
                            // getString coerces non-string values such as numbers to their string
                            // form, so all extras reach the intent as strings.
                            bundleData.put(key, data.getString(key));
                        } catch (JSONException e) {
                            // nothing to do
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e("Error with push payload", e);
        }

        this.buildMessage(message, bundleData, p);
    }

    public void buildMessage(String msg, JSONObject bundleData, String p) {

        // On the main thread the notification is built in the background
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // Final copies are needed so the anonymous task can capture them.
            final String pushText = msg;
            final JSONObject metadata = bundleData;
            final String pushCode = p;

            new AsyncTask<Void, Void, NotificationCompat.Builder>() {
                @Override
                protected NotificationCompat.Builder doInBackground(Void... voids) {
                    buildMessageSync (pushText, metadata, pushCode);
                    return null;
                }
            }.execute();
        }
        else {
            buildMessageSync (msg, bundleData, p);
        }
    }


    public void buildMessageSync(String msg, JSONObject bundleData, String p) {
        // Prepare intent for activity

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(settings.getContext())
                .setContentTitle(settings.getAppName())

                .setContentText(msg)
                .setSmallIcon(settings.getAppIcon())
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        //If icon background color specified, set color
        int backgroundColor = settings.getIconBackgroundColor();
        // -1 means no icon background color is configured.
        if(backgroundColor != -1) {
            mBuilder.setColor(backgroundColor);
        }

        mBuilder.setAutoCancel(true);

        //By default, use the default sound, vibrate and lights
        int defaults = NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS;

        //If a custom sound was assigned, keep only the vibrate and lights defaults
        if(assignSoundToNotification(bundleData, mBuilder)) {
            defaults = NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE;
        }

        mBuilder.setDefaults(defaults);

        //Apply rich media style if rich media payload provided
        assignStyle(bundleData, mBuilder, msg);

        Class<?> activity = null;
        if (this.overrideActivity != null) {
            activity = overrideActivity;
        } else {
            try {
                activity = Class.forName(settings.getNotificationActivity());
            } catch (ClassNotFoundException e) {
                Logger.e("Failed to create activity for notification intent", e);
            }
        }
        // Extras from bundleData are copied to the intent as strings; "p" is always added, even
        // when null. An activity that can't be found gives way to the app's launch activity.
        final Intent mainIntent = activity != null ? new Intent(settings.getContext(), activity)
                : settings.getContext().getPackageManager().getLaunchIntentForPackage(settings.getContext().getPackageName());

        // add all extra bundle data to the intent
        mainIntent.putExtra("p", p);

        // If bundle data is not null process and add to the intent
        if (bundleData != null) {
            // Run through all json items and add them to the necessary object
            Iterator<String> it = bundleData.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    mainIntent.putExtra(key, bundleData.getString(key));
                } catch (JSONException e) {
                    // nothing to do
                }
            }
        }
        // Current millis cast to int keeps only the low 32 bits. The same value is the request
        // code and the notification id, so notifications made in different milliseconds get
        // separate PendingIntents and do not replace each other.
        final int id = (int) System.currentTimeMillis();
        final PendingIntent mContentIntent = PendingIntent.getActivity(settings.getContext(), id, mainIntent, 0);
        mBuilder.setContentIntent(mContentIntent);

        NotificationManager notificationManager = (NotificationManager) settings.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, mBuilder.build());
    }

    /**
     * Assigns a sound to the notification if a raw sound resource is provided.
     * @return true if a sound was assigned
     */
    private boolean assignSoundToNotification(JSONObject bundleData, NotificationCompat.Builder builder) {
        boolean isAssignedSound = false;

        if (bundleData != null) {
            final String soundName = bundleData.optString("sound");
            if (soundName.length() >= 1) {
                // getIdentifier returns 0 when no raw resource has that name; the default sound
                // is then kept.
                int resourceId = resources.getIdentifier(soundName, "raw", settings.getContext().getPackageName());
                if (resourceId != 0) {
                    builder.setSound(Uri.parse("android.resource://" + settings.getContext().getPackageName() + "/" + resourceId));

                    isAssignedSound = true;
                }
            }
        }

        return isAssignedSound;
    }

    /**
     * Try to load image specified in "big_picture" payload and apply a style to the notification.
     * @param bundleData: Notification payload
     * @param mBuilder: Notification builder
     * @param msg: Notification message
     */
    private void assignStyle(JSONObject bundleData, NotificationCompat.Builder mBuilder, String msg) {
        if (bundleData != null) {
            // optString returns "" when the key is absent, so a missing URL skips the style.
            final String bigPictureUrl = bundleData.optString("big_picture");
            //If rich media payload provided
            if (bigPictureUrl.length() >= 1) {
                try {
                    // Blocking network load. On IOException the notification keeps the default
                    // style.
                    Bitmap bitmap = client.loadBitMap(bigPictureUrl);

                    NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                    bigPicStyle.setBigContentTitle(settings.getAppName());
                    bigPicStyle.bigPicture(bitmap);
                    bigPicStyle.setSummaryText(msg);

                    mBuilder.setStyle(bigPicStyle);

                } catch (IOException e) {
                    Logger.e("Failed to load image", e);
                }
            }
        }
    }
}
