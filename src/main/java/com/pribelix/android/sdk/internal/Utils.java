package com.pribelix.android.sdk.internal;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;

import com.pribelix.android.sdk.internal.log.Logger;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers for checking this app's manifest and for scheduling broadcasts through
 * AlarmManager.
 */
public class Utils
{
    public static int getApplicationIcon(Context context) {
        Application application;
        // The context is cast to Application either way, so getApplicationContext() must return an
        // Application.
        if (context instanceof Application) application = (Application)context; else application = (Application)context.getApplicationContext();
        return application.getApplicationInfo().icon;
    }

    /**
     * @return true if there is at least one receiver for this action and category in this application
     * @throws PackageManager.NameNotFoundException
     */
    public static boolean checkForReciver(Context context, String action, final String category) throws PackageManager.NameNotFoundException {
        Application application;
        if (context instanceof Application) application = (Application)context; else application = (Application)context.getApplicationContext();
        PackageManager packageManager = application.getPackageManager();
        String packageName = application.getPackageName();

        Intent testIntent = new Intent();
        testIntent.setAction(action);
        testIntent.addCategory(category);
        // The query covers every installed package. Only matches declared in this package count as
        // this app's own.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(testIntent, PackageManager.GET_RESOLVED_FILTER);

        for (ResolveInfo receiver : receivers) {
            // Entries with no activityInfo are skipped, never matched.
            if (receiver.activityInfo != null) {
                if (packageName.equals(receiver.activityInfo.packageName)) return true;
            }
        }
        // Also the result when the query returns an empty list.
        return false;
    }

    /**
     * @return the name of this application's activity with action MAIN and category LAUNCHER, or null if no such activity exists
     * @throws PackageManager.NameNotFoundException
     */
    public static String getDefaultActivity(Context context) throws PackageManager.NameNotFoundException {
        Application application;
        if (context instanceof Application) application = (Application)context; else application = (Application)context.getApplicationContext();
        PackageManager packageManager = application.getPackageManager();
        String packageName = application.getPackageName();

        Intent testIntent = new Intent();
        testIntent.setAction(Intent.ACTION_MAIN);
        testIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The first match in query order wins, and its class name is returned.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(testIntent, PackageManager.GET_RESOLVED_FILTER);

        for (ResolveInfo activity : activities) {
            if (activity.activityInfo != null) {
                if (packageName.equals(activity.activityInfo.packageName)) return activity.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * True only when the exact class name appears among the receivers declared in this app's
     * manifest.
     */
    public static boolean validateReceiverInManifest(Context context, Class<? extends BroadcastReceiver> clazz) throws PackageManager.NameNotFoundException {
        Application application;
        if (context instanceof Application) application = (Application)context; else application = (Application)context.getApplicationContext();
        PackageManager packageManager = application.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_RECEIVERS);
        // This is null when the manifest declares no receivers. That is reported as false, not
        // thrown.
        ActivityInfo[] receivers = packageInfo.receivers;
        if (receivers != null) {
            String name = clazz.getName();
            for (ActivityInfo receiver : receivers) {
                // Compared with Class.getName(), so a nested class must be declared with its '$'
                // binary name.
                if (receiver.name.equals(name)) return true;
            }
            return false;
        }
        else {
            Logger.d("No receivers found in Manifest");
            return false;
        }
    }

    /**
     * True only when the exact class name appears among the services declared in this app's
     * manifest. A null list means none are declared.
     */
    public static boolean validateServiceInManifest(Context context, Class<? extends Service> clazz) throws PackageManager.NameNotFoundException {
        Application application;
        if (context instanceof Application) application = (Application)context; else application = (Application)context.getApplicationContext();
        PackageManager packageManager = application.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_SERVICES);
        ServiceInfo[] services = packageInfo.services;
        if (services != null) {
            String name = clazz.getName();
            for (ServiceInfo service : services) {
                if (service.name.equals(name)) return true;
            }
            return false;
        }
        else {
            Logger.d("No services found in Manifest");
            return false;
        }
    }

    /**
     * Delayed repeating execution based on target action.
     *
     * @param context       Application context
     * @param action        Target action
     * @param delay         Delay and repeating interval in milliseconds
     * @param bundle        Extra bundle data
     */
    public static void delayRepeatingExecution(Context context, String action, Class<?> targetClass, long delay, Bundle bundle) {
        PendingIntent pendingIntent = createPendingIntent(context, action, targetClass, bundle);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time since boot counts sleep, and the alarm wakes the device, so wall-clock
        // changes do not move it.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, delay, pendingIntent);
    }

    /**
     * Delayed execution based on target action and class.
     *
     * @param context       Application context
     * @param action        Target action
     * @param bundle        Extra bundle data
     * @param delay         Delay in milliseconds
     */
    public static void delayExecution(Context context, String action, Class<?> targetClass, long delay, Bundle bundle) {
        PendingIntent pendingIntent = createPendingIntent(context, action, targetClass, bundle);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // One-shot alarm, also on the elapsed-since-boot clock and able to wake the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    /**
     * Create pending intent based on target action and class. The intent is created with
     * {@link PendingIntent#FLAG_CANCEL_CURRENT} which will prevent multiple schedule in the
     * alarm manager.
     *
     * @param context       Application context
     * @param action        Target action
     */
    public static PendingIntent createPendingIntent(Context context, String action, Class<?> targetClass) {
        // No extras and no category.
        return createPendingIntent(context, action, targetClass, null);
    }
    
    public static PendingIntent createPendingIntent(Context context, String action, Class<?> targetClass, Bundle bundle) {
        // No category. Unregistering only matches intents created without a category.
        return createPendingIntent(context, action, targetClass, bundle, null);
    }

    /**
     * Create pending intent based on target action and class. The intent is created with
     * {@link PendingIntent#FLAG_CANCEL_CURRENT} which will prevent multiple schedule in the
     * alarm manager.
     *
     * @param context       Application context
     * @param action        Target action
     * @param bundle        Extra bundle data
     * @param category      Intent category
     */
    public static PendingIntent createPendingIntent(Context context, String action, Class<?> targetClass, Bundle bundle, String category) {
        // Explicit intent sent as a broadcast, so targetClass is expected to be a receiver.
        Intent intent = new Intent(context, targetClass);
        if (category != null) {
            intent.addCategory(category);
        }

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        if (action != null) {
            intent.setAction(action);
        }
        // The request code is always 0, and extras play no part in matching. A later call with the
        // same action, class and categories cancels this one even if its bundle differs.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }

    /**
     * Cancel delayed (repeated) execution based on target action.
     */
    public static void unregisterDelayedExecution(Context context, String action, Class<?> targetClass) {
        // Rebuilds an intent with the same action and class and no category, so only alarms
        // created that way are matched. Extras do not matter.
        PendingIntent pendingIntent = createPendingIntent(context, action, targetClass);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        pendingIntent.cancel();
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Linear scan that stops at the first element the comparator reports equal (0). The element is
     * passed first and o second. An empty collection gives false; a null one throws.
     */
    public static boolean collectionContains(Collection<?> collection, Object o, Comparator comparator) {
        for (Object object : collection) {
            if (comparator.compare(object, o) == 0) {
                return true;
            }
        }
        return false;
    }
}
