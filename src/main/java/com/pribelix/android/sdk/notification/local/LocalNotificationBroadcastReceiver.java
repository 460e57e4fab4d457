package com.pribelix.android.sdk.notification.local;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delivers Local Notifications
 */
@Deprecated
public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * These hold the context and settings of the latest broadcast, because launchNotification
     * reads them when the async response arrives.
     */
    Context context;
    Settings settings;


    // Attributes that may be set in an Intent in order for this class to display a notification
    public static String PUSH_TEXT = "OL_TEXT";


    // The campaign parameter is optional
    public static String CAMPAIGN = "CAMPAIGN";


    // Should be an SDK notification icon.
    public static String SMALL_ICON_ID = "SMALL_ICON_ID";


    // JSON object whose entries are added to the notification intent as string extras.
    public static String METADATA = "METADATA";

    public static String NOTIFICATION_ID = "NOTIFICATION_ID";


    // This will be used to create the intent on the user notification click.
    public static String ACTIVITY_ON_NOTIFICATION_OPEN = "ACTIVITY_ON_NOTIFICATION_OPEN";

    @Override
    public void onReceive(Context context, final Intent intent) {

        Logger.v(": Local notification fired: " + dumpIntent(intent));

        this.context = context;

        settings = Settings.getInstance(context);
        final HttpClient httpClient = HttpClient.getInstance(context);

        // The split-tested push text comes back from the server asynchronously, so the
        // notification is launched from the response handler
        RemoteNotificationService remoteNotificationService = new RemoteNotificationService
                (settings, httpClient);

        remoteNotificationService.splitTestNotification(intent.getStringExtra(PUSH_TEXT), intent
                .getStringExtra(CAMPAIGN), new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(OLSplitTestReturnObject returnObject) {
                String campaign = returnObject.getPhash();
                String pushText = returnObject.getPushText();
                launchNotification(intent, campaign, pushText);
            }
        });
    }


    /**
     * Renders every extra as [key=value] for logging, or returns an empty string when there are no
     * extras. For example, OL_TEXT=Hi and CAMPAIGN=c1 give "[OL_TEXT=Hi][CAMPAIGN=c1]", in bundle
     * key order.
     */
    static String dumpIntent(Intent i) {

        Bundle bundle = i.getExtras();
        String ret = "";
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            while (it.hasNext()) {
                String key = it.next();
                ret += "[" + key + "=" + bundle.get(key) + "]";
            }
        }
        return ret;
    }


    /**
     * Reached only from the split-test success handler, so the text shown is the server's variant
     * rather than the PUSH_TEXT extra.
     */
    void launchNotification(Intent intent, String campaign, String pushText) {

        // Build notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.context)
                        .setContentTitle(settings.getAppName())
                        .setContentText(pushText)
                        .setSmallIcon(intent.getIntExtra(SMALL_ICON_ID, -1));

        builder.setAutoCancel(true);
        int defaults = 0;
        // The flags form a bit mask, so lights, vibration and sound all use the system defaults.
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        defaults = defaults | Notification.DEFAULT_VIBRATE;
        defaults = defaults | Notification.DEFAULT_SOUND;

        builder.setDefaults(defaults);


        Intent contentIntent = getNotificationContentIntent(context, intent);


        // The campaign phash is stored under extra "p" so the opened activity can read it.
        contentIntent.putExtra("p", campaign);
        // Now lets populate the intent with the meta data.

        String metaData = intent.getStringExtra(METADATA);

        // Metadata must be a JSON object string. Unparsable input is logged and adds no extras,
        // but the notification is still shown.
        if ((metaData != null) && (metaData.length() != 0)) {

            JSONObject metaDataDict = null;
            try {
                metaDataDict = new JSONObject(metaData);
            } catch (JSONException e) {
                Logger.e("Json error in launch local notification", e);
            }


            if (metaDataDict != null) {

                Iterator<?> metaDataKeys = metaDataDict.keys();

                while (metaDataKeys.hasNext()) {
                    String key = (String) metaDataKeys.next();

                    try {

                        String val = metaDataDict.getString(key);
                        // Every value is stored as a string extra. A metadata key named "p"
                        // overwrites the campaign extra set above.
                        contentIntent.putExtra(key, val);


                    } catch (JSONException e) {
                        // Values that can't be read are skipped
                    }


                }
            }
        }


        // Request code 0 with FLAG_UPDATE_CURRENT means a later notification's extras replace
        // those in any still-pending intent for the same activity.
        PendingIntent pi = PendingIntent.getActivity(context, 0,
                contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pi);


        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        // The fixed id 0 makes each local notification replace the one currently shown.
        nm.notify(0, builder.build());

        // Clear the selected notification. it should not be fired again.
        String notificationId = intent.getStringExtra(NOTIFICATION_ID);
        // This runs only after the notification is posted, so the scheduled entry stays if this
        // method is never reached.
        settings.removeScheduledLocalNotification(notificationId);

    }


    /**
     * Create the intent to open when a user clicks the notification.
     *
     * @param context The application context.
     * @param intent  The intent that triggered the broadcast receiver.
     */
    @SuppressWarnings("unchecked")
    protected static Intent getNotificationContentIntent(Context context, Intent intent) {
        // Expects a fully qualified activity class name. A failed lookup is logged, and the app's
        // notification activity is opened instead.
        String activityClassName = intent.getStringExtra
                (ACTIVITY_ON_NOTIFICATION_OPEN);
        Class<? extends Activity> activityClass = null;

        try {
            activityClass = (Class<? extends Activity>) Class.forName(activityClassName);
        } catch (ClassNotFoundException e) {
            Logger.e("Failed to create activity for notification intent", e);
        }

        return activityClass != null ? new Intent(context, activityClass)
                : new Intent().setClassName(context, Settings.getInstance(context).getNotificationActivity());
    }

}
