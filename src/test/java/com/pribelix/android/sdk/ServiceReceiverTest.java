/*
 * Robolectric tests that start a fixture server with canned split-test and app-open interstitial
 * answers, initialise the SDK against it, and then drive alarms, push broadcasts and activity
 * pauses and resumes through the shadowed alarm and notification managers. Each path follows the
 * same order: fire the alarm or broadcast, run the main looper so ServiceReceiver handles it,
 * start the OLService intent it queued, then wait for a notification or a server request. The
 * server and SDK set up in setUp are shared by every test, and tearDown stops the server.
 */
package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.pribelix.ServerFixture;
import com.pribelix.interstitials.OLInterstitialActivity;
import com.pribelix.server.PribelixServer;
import com.taltatia.mortar.MortarGameActivity;
import com.taltatia.mortar.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Local notifications, pushes and session ends: each reaches the app through ServiceReceiver and OLService. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReceiverTest {
    /**
     * The 32-character app key is passed to the SDK, and the session test expects it back
     * unchanged as app_key in the session end request.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private PribelixServer server;
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The comeback split test supplies the replacement notification text, and the
        // PLACEMENT_APP_OPEN interstitial supplies the html and phash that the session test
        // expects on the started activity.
        server = ServerFixture.start(new JSONObject("{split_tests: {comeback: ['Your fruit misses you!']},"
                + " interstitials: {PLACEMENT_APP_OPEN: {html: 'Spring sale', phash: 'sale-phash'}}}"));
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Options options = new Options();
        options.appKey = KEY;
        // This intent makes the app-open interstitial open OLInterstitialActivity, which is the
        // activity the session test waits to see started.
        options.appOpenInterstitialIntent = new Intent(app, OLInterstitialActivity.class);
        OlAndroidLibrary.init(app, options);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Android delivers the alarm's broadcast to ServiceReceiver, then starts the service it asks for. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The order matters: the service request only exists after the looper has run the receiver
        // for the fired alarm, so getNextStartedService would be empty without the idle.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        startRequestedService();
    }

    private void startRequestedService() {
        // Robolectric records service starts but does not run them, so the queued intent is built
        // into an OLService here and given one start command (flags 0, start id 1).
        Robolectric.buildService(OLService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    private Notification shownNotification() throws Exception {
        // The notification is posted only after the server round trip, so the test waits; it also
        // requires exactly one notification, not merely at least one.
        ServerFixture.waitFor(() -> notifications.size() == 1);
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void localNotificationFiresAndShowsTheSplitTestTextThenCancelAllClearsTheRest() throws Exception {
        OlAndroidLibrary library = OlAndroidLibrary.getInstance(app);
        library.scheduleLocalNotification("Come back!", "comeback", 60000L, "{level: 7}", Activity.class, 0);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time minus elapsedRealtime equals the delay, so a 60000 ms delay is
        // scheduled on the elapsed-realtime clock and not on wall time.
        assertEquals(60000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        fire(alarm);

        Notification shown = shownNotification();
        assertEquals("Your fruit misses you!", shadowOf(shown).getContentText().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), open.getComponent().getClassName());
        // The metadata "{level: 7}" becomes a string extra "level" = "7" on the intent that opens
        // the chosen activity.
        assertEquals("7", open.getStringExtra("level"));
        // When the alarm fires, the campaign name goes to the server's /splittest endpoint as
        // campaigntoken.
        assertEquals("comeback", server.received("/splittest").get(0).getString("campaigntoken"));
        // The phash is carried as the extra "p" and has 32 characters.
        assertEquals(32, open.getStringExtra("p").length());

        // Stored schedule data that does not parse is reset, and scheduling goes on
        app.getSharedPreferences("OL_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                .putString("OL_SCHEDULED_LOCAL_NOTIFICATIONS", "{level: ").commit();
        // This call must succeed even though the stored schedule was replaced by the unparseable
        // "{level: " just above.
        library.scheduleLocalNotification("Later", "comeback", 60000L, null, Activity.class, 0);
        library.cancelAllScheduledLocalNotifications();
        // Cancelling leaves no alarm at all, including the one scheduled after the stored data was
        // reset.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void localNotificationKeepsItsOwnTextWithoutAPhashWhenTheSplitTestFails() throws Exception {
        OlAndroidLibrary.getInstance(app).scheduleLocalNotification("Come back!", "comeback", 1000L, null, Activity.class, 0);
        // With the server stopped, the split-test request fails before the alarm fires, so the
        // notification falls back to the scheduled text and its intent carries no "p".
        server.stop();
        fire(alarms.peekNextScheduledAlarm());

        Notification shown = shownNotification();
        assertEquals("Come back!", shadowOf(shown).getContentText().toString());
        assertNull(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("p"));
    }

    @Test
    public void pushMessageIsShownAndItsTapOpensTheGameWithThePhash() throws Exception {
        // A push arrives as a GCM_ACTION broadcast in the app's package category; payload is the
        // text, p the phash, sound a raw resource name, and mode an extra that the tap should pass
        // through.
        app.sendBroadcast(new Intent(OLService.GCM_ACTION).addCategory(app.getPackageName())
                .putExtra("payload", "Double points today!").putExtra("p", "push-phash-1")
                .putExtra("sound", "splash").putExtra("mode", "arcade"));
        ShadowLooper.idleMainLooper();
        startRequestedService();

        Notification shown = shownNotification();
        assertEquals("Double points today!", shadowOf(shown).getContentText().toString());
        // The sound name "splash" resolves to an android.resource URI for R.raw.splash in this
        // package.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.splash), shown.sound);
        // Sending the content intent records the opened activity, which lets the test check the
        // extras the tap delivers.
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MortarGameActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("push-phash-1", opened.getStringExtra("p"));
        assertEquals("arcade", opened.getStringExtra("mode"));
    }

    @Test
    public void pushWithAnUpperCasePushCodeKeyKeepsItsTextAndPhash() throws Exception {
        // Only the upper-case "P" key is set here, and the shown notification is still expected to
        // carry it as "p".
        app.sendBroadcast(new Intent(OLService.GCM_ACTION).addCategory(app.getPackageName())
                .putExtra("P", "push-phash-2").putExtra("payload", "Double points today!"));
        ShadowLooper.idleMainLooper();
        startRequestedService();

        Notification shown = shownNotification();
        assertEquals("Double points today!", shadowOf(shown).getContentText().toString());
        assertEquals("push-phash-2", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("p"));
    }

    @Test
    public void sessionStartsWithTheAppOpenInterstitialAndEndsTenSecondsAfterThePause() throws Exception {
        // setup() creates, starts and resumes the activity, which opens a session and requests the
        // app-open interstitial.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        final Intent[] interstitial = new Intent[1];
        // The one-element array lets the lambda store the started intent while the test polls for
        // it.
        ServerFixture.waitFor(() -> (interstitial[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("Spring sale", interstitial[0].getStringExtra("html"));
        assertEquals("sale-phash", interstitial[0].getStringExtra("phash"));
        ServerFixture.waitFor(() -> server.received("/session/start").size() == 1);

        activity.pause();
        ShadowAlarmManager.ScheduledAlarm end = alarms.peekNextScheduledAlarm();
        // Pausing schedules the session end 10000 ms later on the elapsed-realtime clock.
        assertEquals(10000L, end.getTriggerAtMs() - SystemClock.elapsedRealtime());
        fire(end);
        ServerFixture.waitFor(() -> server.received("/session/end").size() == 1);
        JSONObject ended = server.received("/session/end").get(0);
        assertEquals(KEY, ended.getString("app_key"));
        // The test advances no clock itself, and the reported session_length is 0.
        assertEquals(0, ended.getInt("session_length"));
    }

    @Test
    public void aResumeWithinTenSecondsCancelsTheSessionEnd() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activity.pause();
        // A pause schedules exactly one alarm, the session end, and the resume removes it again.
        assertEquals(1, alarms.getScheduledAlarms().size());
        activity.resume();
        assertEquals(0, alarms.getScheduledAlarms().size());

        // The test waits for this later event before it counts requests; by then there is still
        // one session start and no session end, so the resume kept the first session.
        OlAndroidLibrary.getInstance(app).registerAppEvent("after", "resume");
        ServerFixture.waitFor(() -> server.received("/event").size() == 1);
        assertEquals(1, server.received("/session/start").size());
        assertEquals(0, server.received("/session/end").size());
    }
}
