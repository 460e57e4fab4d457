/*
 * Logs the pushed extras, then hands them to a MessageBuilder that shows the notification. A new
 * builder is made per message from the settings and HTTP client that getInstance returns for the
 * given context.
 */
package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.MessageBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

/**
 * Shows a received push message (c2dm RECEIVE) as a notification built from its extras.
 */
public class GCMServiceHandler implements ServiceHandler {

    @Override
    public void handleIntent(Context context, Intent intent) {
        Logger.v("Push message received: " + intent.getExtras());
        Settings settings = Settings.getInstance(context);
        MessageBuilder messageBuilder = new MessageBuilder(settings, HttpClient.getInstance(context));
        messageBuilder.buildMessage(intent.getExtras());
    }
}
