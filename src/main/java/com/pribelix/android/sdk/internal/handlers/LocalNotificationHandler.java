/*
 * Turns a fired local-notification intent into a shown notification. handleIntent stores the
 * context and Settings in fields, then asks RemoteNotificationService to split-test the intent's
 * text and campaign. The phash and text it picks go to launchNotification, which builds the
 * message with the intent's metadata and optional activity override, then removes the
 * notification's id from the scheduled local notifications in Settings. launchNotification is
 * reached only through the split test's onSuccess callback.
 */
package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.MessageBuilder;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Set;

public class LocalNotificationHandler implements ServiceHandler {

    /**
     * Intent extra keys read by this handler; whatever schedules a local notification must store
     * its values under these same names.
     */
    public static String PUSH_TEXT = "OL_TEXT";
    public static String CAMPAIGN = "CAMPAIGN";
    public static String SMALL_ICON_ID = "SMALL_ICON_ID";
    public static String METADATA = "METADATA";
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static String ACTIVITY_ON_NOTIFICATION_OPEN = "ACTIVITY_ON_NOTIFICATION_OPEN";

    Context context;
    Settings settings;

	@Override
	public void handleIntent(final Context context, final Intent intent) {
        Logger.v(": Local notification fired: " + dumpIntent(intent));
        this.context = context;
        // The fields are set here, before the split test starts, because launchNotification reads
        // settings when the callback runs.
        settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);
        new InterstitialService(settings, httpClient);
        final RemoteNotificationService remoteNotificationService = new RemoteNotificationService(settings, httpClient);
        remoteNotificationService.splitTestNotification(intent.getStringExtra(PUSH_TEXT), intent.getStringExtra(CAMPAIGN), new OLAndroidAsyncResponseHandler() {
                    @Override
                    public void onSuccess(OLSplitTestReturnObject oLSplitTestReturnObject) {
                        String phash = oLSplitTestReturnObject.getPhash();
                        String pushText = oLSplitTestReturnObject.getPushText();
                        launchNotification(intent, phash, pushText);
                    }
        });
	}

    /**
     * Renders every extra as [key=value] for logging; an intent with no extras gives an empty
     * string.
     */
    static String dumpIntent(Intent i) {
        String dump = "";
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                dump += "[" + key + "=" + bundle.get(key) + "]";
            }
        }
        return dump;
    }

    void launchNotification(Intent intent, String phash, String notificationString) {

        final String metadata = intent.getStringExtra(METADATA);

        final MessageBuilder messageBuilder = new MessageBuilder(settings,
                HttpClient.getInstance(settings.getContext()));

        //Set extra information
        if(intent.hasExtra(ACTIVITY_ON_NOTIFICATION_OPEN)){
            // The extra holds a fully qualified class name; if loading it fails the error is
            // logged and the message is still built without an override.
            try {
                messageBuilder.setOverrideActivity((Class) Class.forName(intent.getStringExtra(ACTIVITY_ON_NOTIFICATION_OPEN)));
            } catch (ClassNotFoundException e) {
                Logger.e("Failed to create activity for notification intent", e);
            }
        }

        messageBuilder.buildMessage(notificationString, metadata, phash);

        // Removal happens only after the message is built; a missing NOTIFICATION_ID extra passes
        // null to Settings.
        String scheduledActiveNotification = intent.getStringExtra(NOTIFICATION_ID);
        settings.removeScheduledLocalNotification(scheduledActiveNotification);
    }
}
