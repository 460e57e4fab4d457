/*
 * Robolectric test of the local-notification path that goes through
 * LocalNotificationBroadcastReceiver: it schedules through LocalNotificationService with an
 * explicit receiver intent, takes the intent saved in the alarm's PendingIntent, and broadcasts it
 * by hand. The intent is sent three ways: as scheduled, with an activity class name that cannot be
 * found, and with its component cleared so that a registered
 * CustomLocalNotificationBroadcastReceiver gets the already split-tested values. The fixture
 * server's comeback split test supplies the text each time.
 */
package com.pribelix.android.sdk.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pribelix.ServerFixture;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.internal.notification.local.LocalNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.server.PribelixServer;
import com.taltatia.mortar.MortarGameActivity;
import com.taltatia.mortar.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationBroadcastReceiverTest {
    private PribelixServer server;

    @Before
    public void setUp() throws Exception {
        server = ServerFixture.start(new JSONObject("{split_tests: {comeback: ['Your fruit misses you!']}}"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void olderReceiversShowOrHandOverTheSplitTestedNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Options options = new Options();
        options.appKey = "0123456789abcdef0123456789abcdef";
        OlAndroidLibrary.init(app, options);
        Settings settings = Settings.getInstance(app);
        // The returned id keys the entry in the stored scheduled notifications, which lets the
        // test check below that the entry is removed once shown.
        String id = new LocalNotificationService(settings).scheduleLocalNotification(new Intent(app, LocalNotificationBroadcastReceiver.class),
                "Come back!", "comeback", 1000L, "{level: 7}", Activity.class, R.mipmap.icon_notification);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The intent saved in the alarm's PendingIntent is exactly what the alarm would deliver,
        // so broadcasting it stands in for the alarm firing.
        Intent fired = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();

        app.sendBroadcast(fired);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ServerFixture.waitFor(() -> notifications.size() == 1);
        Notification shown = notifications.getNotification(0);
        // The small icon is the resource passed when scheduling.
        assertEquals(R.mipmap.icon_notification, shown.getSmallIcon().getResId());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Showing the notification removes its id from the stored schedule.
        assertFalse(settings.getScheduledLocalNotifications().has(id));

        // A class name that can't be found opens the app's notification activity instead
        app.sendBroadcast(new Intent(fired).putExtra(LocalNotificationBroadcastReceiver.ACTIVITY_ON_NOTIFICATION_OPEN, "com.example.Gone"));
        // The test waits until the first notification's content intent points at
        // MortarGameActivity instead of the missing class.
        ServerFixture.waitFor(() -> MortarGameActivity.class.getName().equals(shadowOf(
                notifications.getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName()));

        // The array holds the callback's arguments, because a local variable captured by the
        // anonymous class cannot be reassigned.
        final Object[] handed = new Object[3];
        app.registerReceiver(new CustomLocalNotificationBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent, String campaign, String pushText, int smallIconId,
                                  Intent notificationContentIntent, String metaData) {
                handed[0] = pushText;
                handed[1] = campaign;
                handed[2] = notificationContentIntent;
            }
        }, new IntentFilter(fired.getAction()));
        // Clearing the component makes the broadcast implicit, so the registered receiver with a
        // filter on its action gets it.
        app.sendBroadcast(new Intent(fired).setComponent(null));
        ServerFixture.waitFor(() -> handed[0] != null);
        assertEquals("Your fruit misses you!", handed[0]);
        // The campaign passed to the custom receiver equals the "p" phash carried by the earlier
        // notification's open intent.
        assertEquals(open.getStringExtra("p"), handed[1]);
        assertEquals(Activity.class.getName(), ((Intent) handed[2]).getComponent().getClassName());
    }
}
