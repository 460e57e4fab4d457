package com.pribelix.android.sdk.internal.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.handlers.LocalNotificationHandler;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Schedules and cancels local notifications and keeps track of the scheduled ones in the settings.
 */
public class LocalNotificationService {

    private Settings settings;

    /**
     * Starts at the epoch milliseconds cast to int and counts up, so notifications scheduled in the
     * same millisecond still get different IDs.
     */
    private static final AtomicInteger lastNotificationId = new AtomicInteger((int) new Date().getTime());

    public LocalNotificationService(Settings settings) {
        this.settings = settings;
    }

    /**
     * Schedules a local notification and adds it to the list of scheduled local notifications. It assigns
     * a unique ID to the notification.
     *
     * @param text notification text
     * @return notification ID, or an empty string if the receiver is missing from the manifest
     */
    public String scheduleLocalNotification(String text, String campaign, long delayInMillis, String metadata, Class<? extends Activity> openActivityClass, int smallIconId) {
        // Stays empty when the receiver is not declared or its lookup fails, so callers get no ID
        // in those cases.
        String notificationId = "";
        try {
            // The alarm broadcast targets ServiceReceiver, so nothing is scheduled unless that
            // receiver is declared in the manifest.
            if (Utils.validateReceiverInManifest(settings.getContext().getApplicationContext(), ServiceReceiver.class)) {
                notificationId = scheduleLocalNotification(new Intent(settings.getContext(), ServiceReceiver.class), text, campaign, delayInMillis, metadata, openActivityClass, smallIconId);
            } else {
                Logger.e("The expected local notification broadcast receiver doesn't exist in the manifest: " + ServiceReceiver.class.toString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.toString());
        }
        return notificationId;
    }

    /**
     * Schedules a local notification and adds it to the list of scheduled local notifications. It assigns
     * a unique ID to the notification.
     *
     * @param intent        intent to broadcast when the notification is due
     * @param text          notification text
     * @return notification ID
     */
    public String scheduleLocalNotification(Intent intent, String text, String campaign, long delayInMillis, String metadata, Class<? extends Activity> openActivityClass, int smallIconId) {
        // The ID can be negative; Integer.parseInt in the cancel path reads it back.
        final int notificationId = lastNotificationId.incrementAndGet();
        final String notificationIdStr = Integer.toString(notificationId);

        intent.putExtra(LocalNotificationHandler.PUSH_TEXT, text);
        intent.putExtra(LocalNotificationHandler.CAMPAIGN, campaign);
        intent.putExtra(LocalNotificationHandler.NOTIFICATION_ID, notificationIdStr);

        if (smallIconId > 0) {
            intent.putExtra(LocalNotificationHandler.SMALL_ICON_ID, smallIconId);
        }

        intent.putExtra(LocalNotificationHandler.METADATA, metadata);

        if (openActivityClass != null) {
            intent.putExtra(LocalNotificationHandler.ACTIVITY_ON_NOTIFICATION_OPEN, openActivityClass.getName());
        }

        scheduleIntent(notificationId, intent, delayInMillis);
        return notificationIdStr;
    }

    /**
     * Responsible for scheduling the intent and adding its ID to the local notification list
     */
    private void scheduleIntent(int notificationId, Intent intent, long delayInMillis) {
        // Alarms are matched by intent action and component, not by extras. Schedule and cancel
        // must set the same action, or cancel will not find the alarm.
        intent.setAction("com.pribelix.action.local");
        // The notification ID is the request code, giving each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras if one with the same code and intent already
        // exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(settings.getContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Elapsed realtime counts from boot and includes sleep, so changes to the wall clock do
        // not shift the delay. The WAKEUP type wakes the device when it fires.
        long scheduledTime = SystemClock.elapsedRealtime() + delayInMillis;

        AlarmManager alarmManager = (AlarmManager) settings.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduledTime, pendingIntent);

        // Stored only after the action and extras are set, so the saved intent matches the one the
        // alarm was scheduled with.
        settings.addScheduledLocalNotificationId(intent);
    }

    /**
     * Cancels a scheduled local notification.
     *
     * @param notificationId ID of the local notification to cancel
     * @param intent         intent with which the notification was scheduled
     */
    public void cancelScheduledLocalNotification(String notificationId, Intent intent) {
        intent.setAction("com.pribelix.action.local");
        AlarmManager alarmManager = (AlarmManager) settings.getContext().getSystemService(Context.ALARM_SERVICE);
        // A non-numeric ID throws NumberFormatException here, before anything is canceled or
        // removed from settings.
        final int notificationIdInt = Integer.parseInt(notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(settings.getContext(), notificationIdInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Logger.d("Local notification was not canceled. " + e.toString());
        }

        // Runs even if cancel threw, so the entry never outlives a cancel attempt.
        settings.removeScheduledLocalNotification(notificationId);
    }

    /**
     * Cancels all scheduled local notifications with intents default constructed
     */
    public void cancelAllScheduledLocalNotifications() {
        clearAllScheduledLocalNotifications(getDefaultLocalNotificationIntent());
    }

    /**
     * cancels all scheduled local notifications
     *
     * @param intent intent with which the notifications were scheduled
     */
    public void clearAllScheduledLocalNotifications(Intent intent) {

        for (Iterator<String> iterator = settings.getScheduledLocalNotifications().keys(); iterator.hasNext(); ) {
            cancelScheduledLocalNotification(iterator.next(), intent);
        }

        // Clears the stored list as a whole after each ID has been canceled one by one.
        settings.clearAllScheduledLocalNotifications();
    }

    /**
     * @return intent for ServiceReceiver broadcast receiver
     */
    private Intent getDefaultLocalNotificationIntent() {
        return new Intent(settings.getContext(), ServiceReceiver.class);
    }

}
