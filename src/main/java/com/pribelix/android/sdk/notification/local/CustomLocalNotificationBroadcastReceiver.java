/*
 * Lets an app show local notifications its own way. On each broadcast it removes the scheduled
 * notification from settings and asks the server for the split-tested push text. It then passes
 * the resolved values to the subclass's abstract onReceive instead of posting a notification
 * itself. The content intent is built before the request, from the broadcast's activity extra or
 * the configured notification activity.
 */
package com.pribelix.android.sdk.notification.local;

import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;

public abstract class CustomLocalNotificationBroadcastReceiver extends
        LocalNotificationBroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Built up front because it depends only on the broadcast intent; the callback below
        // captures it.
        final Intent notificationContentIntent = getNotificationContentIntent(context,
                intent);

        // Clear the selected notification. it should not be fired again.
        final String notificationId = intent.getStringExtra(LocalNotificationBroadcastReceiver
                .NOTIFICATION_ID);
        // The entry is removed before the server request, so it is cleared even if the split test
        // never calls back.
        Settings.getInstance(context).removeScheduledLocalNotification(notificationId);

        // Assigns the inherited settings field. The inherited context field stays unset because
        // this path never calls launchNotification.
        settings = Settings.getInstance(context);
        final HttpClient httpClient = HttpClient.getInstance(context);

        // The split-tested push text comes back from the server asynchronously, so the abstract
        // callback is fired from the response handler
        RemoteNotificationService remoteNotificationService = new RemoteNotificationService
                (settings, httpClient);

        remoteNotificationService.splitTestNotification(intent.getStringExtra(PUSH_TEXT), intent
                .getStringExtra(CAMPAIGN), new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(OLSplitTestReturnObject returnObject) {
                // The campaign handed on is the phash from the split-test result, not the CAMPAIGN
                // extra.
                String campaign = returnObject.getPhash();
                String pushText = returnObject.getPushText();
                // Falls back to -1 when the broadcast carries no icon id.
                int smallIconId = intent.getIntExtra(LocalNotificationBroadcastReceiver.SMALL_ICON_ID, -1);
                String metaData = intent.getStringExtra(LocalNotificationBroadcastReceiver
                        .METADATA);

                CustomLocalNotificationBroadcastReceiver.this.onReceive(context, intent, campaign,
                        pushText, smallIconId, notificationContentIntent, metaData);
            }
        });
    }

    /**
     * Subclasses build and show the notification. They receive smallIconId as -1 when unset and
     * metaData as null when the METADATA extra is absent.
     */
    public abstract void onReceive(final Context context, final Intent intent, String campaign,
                                   String pushText, int smallIconId, Intent
                                           notificationContentIntent, String metaData);
}
