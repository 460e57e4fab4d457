/*
 * Robolectric tests of the geo features: each test starts a fixture server whose config turns the
 * geo_regions service on or off and which serves one region, "eye", with a 200 m radius and enter
 * and exit texts. Tests feed locations in through the shadow location manager, location-update
 * PendingIntents, alarms, boot and older-receiver broadcasts, or direct calls on the mode 1 and
 * mode 2 services. They then wait for a notification, a /geo/content request or a /geo/feed
 * request. The until helper pumps everything: it runs the main looper and starts each OLService
 * intent Android would have started, until a condition holds or 15 seconds pass. Mode 2 configs
 * register significant distance and time updates and no poll alarm, while mode 1 schedules poll
 * alarms that post fixes to the feed.
 */
package com.pribelix.android.sdk.internal.location.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.pribelix.ServerFixture;
import com.pribelix.android.sdk.OLService;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.location.geo.GeofenceTransitionReceiver;
import com.pribelix.android.sdk.location.geo.SignificantDistanceReceiver;
import com.pribelix.android.sdk.location.geo.SignificantTimeReceiver;
import com.pribelix.server.PribelixServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {
    /**
     * This is the extra key under which the older SignificantDistance and SignificantTime
     * receivers are given a location.
     */
    private static final String OLD_LOCATION_KEY = "com.google.android.location.LOCATION";

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * The shadow both simulates fixes and exposes the PendingIntents and listeners the SDK
     * registered.
     */
    private final ShadowLocationManager locations = shadowOf(locationManager);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private PribelixServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The app starts the SDK against a server whose config has the given geo service config (or none). */
    private void startApp(String geoConfig) throws Exception {
        // Concatenation puts the flag true only for a non-null config; for null the JSON reads
        // services: {geo_regions: false} and configs: {geo_regions: null}.
        server = ServerFixture.start(new JSONObject("{config: {services: {geo_regions: " + (geoConfig != null) + "},"
                + " configs: {geo_regions: " + geoConfig + "}}, geo_regions: [{id: 'eye', name: 'Eye', segment_id: 'seg-eye',"
                + " latitude: 51.5033, longitude: -0.1196, radius: 200, enter: {text: 'Slice by the river'}, exit: {text: 'Bye'}}]}"));
        Options options = new Options();
        options.appKey = "0123456789abcdef0123456789abcdef";
        OlAndroidLibrary.init(app, options);
        // When geo is on, tests start only after the SDK has recorded that its location updates
        // are registered.
        if (geoConfig != null) {
            until(() -> new LocationSettings(app).isLocationUpdatesRegistered());
        }
    }

    /**
     * Both the wall time and the elapsed-realtime stamp are set to now, so a fix counts as fresh
     * unless a test backdates it; accuracy is in metres.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Runs posted work and the OLService starts that Android would make, until done. */
    private void until(Callable<Boolean> done) throws Exception {
        // The deadline is 15 seconds; past it the assertion fails with "timed out".
        long giveUp = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Every queued service start is drained on each pass, because one service run can
            // queue another.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(OLService.class, started).create().startCommand(0, 0);
            }
            // The short sleep gives work on other threads, such as server requests, time to finish
            // before the condition is checked again.
            Thread.sleep(20);
        }
    }

    private ShadowAlarmManager.ScheduledAlarm pollAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the action of the intent saved in their PendingIntent; the
            // method returns null when no geo poll alarm is scheduled.
            if (OLService.GEO_POLL_ALARM_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private PendingIntent locationUpdates(String action) {
        // This finds the SDK's registration by the action of its PendingIntent, or returns null.
        for (PendingIntent pendingIntent : locations.getLocationUpdatePendingIntents()) {
            if (action.equals(shadowOf(pendingIntent).getSavedIntent().getAction())) {
                return pendingIntent;
            }
        }
        return null;
    }

    private int shown() {
        return shadowOf(notifications).getAllNotifications().size();
    }

    private List<JSONObject> received(String path) {
        return server.received(path);
    }

    @Test
    public void enteringAGeofenceShowsItsGeoMessage() throws Exception {
        // In mode 2 the SDK registers for significant-distance updates and schedules no poll
        // alarm.
        startApp("{mode: 2}");
        until(() -> locationUpdates(OLService.GEO_SIGNIFICANT_DISTANCE_ACTION) != null);
        assertNull(pollAlarm());

        // This fix is about 23 m from the region centre (0.0002° of latitude and 0.0001° of
        // longitude), well inside the 200 m radius, so it counts as an enter.
        locations.simulateLocation(fix(51.5035, -0.1195, 20));
        until(() -> shown() > 0);

        // The content request names the region by its segment_id, sent as segmentId.
        assertEquals("seg-eye", received("/geo/content").get(0).getJSONObject("geoRegion").getString("segmentId"));
        assertEquals("Slice by the river", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void pollAlarmPostsTheLocationToTheFeed() throws Exception {
        startApp("{mode: 1}");
        // Mode 1 schedules a poll alarm during startup.
        until(() -> pollAlarm() != null);
        // the startup poll's location request expires
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        // Firing the alarm starts a new poll, which shows up as a GPS listener registration.
        alarms.fireAlarm(pollAlarm());
        until(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // A fix with 30 m accuracy is taken by the poll and posted.
        locations.simulateLocation(fix(51.6, -0.2, 30));
        until(() -> !received("/geo/feed").isEmpty());

        // The fix's latitude is posted under payload.lat.
        assertEquals(51.6, received("/geo/feed").get(0).getJSONObject("payload").getDouble("lat"), 0);
        // the next poll one back-off step later
        assertEquals(30 * 60 * 1000L, pollAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime());

        // that poll finds the device inside the geofence fetched above: its enter asks for geo content
        alarms.fireAlarm(pollAlarm());
        until(() -> !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        locations.simulateLocation(fix(51.5035, -0.1195, 20));
        until(() -> !received("/geo/content").isEmpty());
    }

    @Test
    public void aPollWithoutAGoodFixReportsNullWhenItsRequestExpires() throws Exception {
        // With geo off there is no poll to race with, so StandardLocation can be driven directly.
        startApp(null);
        List<Location> reported = new ArrayList<>();
        // The callback appends each result it gets, so the list records how many times it was
        // called and with what.
        new StandardLocation(app, new LocationSettings(app)).poll(reported::add);
        shadowOf(Looper.getMainLooper()).idle();
        // A fix with 100 m accuracy arrives, yet the callback still ends with only null, so this
        // fix does not satisfy the poll.
        locations.simulateLocation(fix(51.6, -0.2, 100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The list holds exactly one null: the poll reports once, on expiry after the 61 seconds
        // idled above.
        assertEquals(Arrays.asList((Location) null), reported);
    }

    @Test
    public void significantUpdatesAndBootReachTheGeoService() throws Exception {
        startApp("{mode: 2}");
        // Mode 2 also registers a significant-time PendingIntent, which the test waits for before
        // removing everything.
        until(() -> locationUpdates(OLService.GEO_SIGNIFICANT_TIME_ACTION) != null);
        // a reboot ends the registrations; boot completed restores them
        for (PendingIntent pendingIntent : locations.getLocationUpdatePendingIntents()) {
            locationManager.removeUpdates(pendingIntent);
        }
        // Boot completed should register the updates again, so the test waits for the
        // significant-time registration to return.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until(() -> locationUpdates(OLService.GEO_SIGNIFICANT_TIME_ACTION) != null);

        final LocationSettings locationSettings = new LocationSettings(app);
        // a significant-time update without a location: the last known location is taken
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.5, -0.12, 20));
        // send() with no intent carries no location, so the geo service must use the last known
        // GPS fix set just above; near "eye", that fetches and stores the geofence.
        locationUpdates(OLService.GEO_SIGNIFICANT_TIME_ACTION).send();
        until(() -> locationSettings.loadGeoFence("eye") != null);
        // A significant-distance update carries its fix in KEY_LOCATION_CHANGED; this one moves
        // the stored geofence request location to latitude 40.78.
        locationUpdates(OLService.GEO_SIGNIFICANT_DISTANCE_ACTION).send(app, 0,
                new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(40.78, -73.96, 20)));
        until(() -> locationSettings.getGeofenceRequestLocation().getLatitude() == 40.78);
    }

    @Test
    public void olderGeoReceiversReachTheGeoService() throws Exception {
        startApp(null);
        final LocationSettings locationSettings = new LocationSettings(app);
        // The broadcasts target the older receiver classes explicitly and put the fix under
        // OLD_LOCATION_KEY.
        app.sendBroadcast(new Intent(app, SignificantDistanceReceiver.class).putExtra(OLD_LOCATION_KEY, fix(51.5, -0.12, 20)));
        until(() -> locationSettings.loadGeoFence("eye") != null);
        app.sendBroadcast(new Intent(app, SignificantTimeReceiver.class).putExtra(OLD_LOCATION_KEY, fix(40.78, -73.96, 20)));
        until(() -> locationSettings.getGeofenceRequestLocation().getLatitude() == 40.78);

        // the enter event of the geofence fetched above, as an earlier SDK's registration delivers it
        locations.simulateLocation(fix(51.5035, -0.1195, 20));
        // Running the looper makes the geofence enter queue a GEO_TRANSITION_ACTION service start;
        // the loop skips over any other service starts queued before it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent event;
        do {
            event = shadowOf(app).getNextStartedService();
        } while (!OLService.GEO_TRANSITION_ACTION.equals(event.getAction()));
        // The transition's extras are resent to GeofenceTransitionReceiver, which must still route
        // them to the geo service and produce the notification.
        app.sendBroadcast(new Intent(app, GeofenceTransitionReceiver.class).putExtras(event));
        until(() -> shown() > 0);
        assertEquals("seg-eye", received("/geo/content").get(0).getJSONObject("geoRegion").getString("segmentId"));
    }

    @Test
    public void aTransitionRepeatsItsMessageOnlyAfterTheTimeFrame() throws Exception {
        // With a transition time frame of 1, the test waits one second before repeating the exit.
        startApp("{mode: 2, transition_time_frame: 1}");
        // Saving the region directly means these transitions need no fetch.
        new LocationSettings(app).saveGeoRegions(new JSONArray("[{id: 'eye', segment_id: 'seg-eye', latitude: 51.5, longitude: -0.1, radius: 200}]"));
        List<String> eye = Arrays.asList("eye");

        // each transition is recorded when the server's answer is handled
        mode2().sendMessageForTransition(Geofence.GEOFENCE_TRANSITION_ENTER, eye);
        until(() -> lastTransition("eye") == Geofence.GEOFENCE_TRANSITION_ENTER);
        // A repeated enter inside the time frame is expected to send nothing, while an exit
        // differs from the recorded enter and is sent.
        mode2().sendMessageForTransition(Geofence.GEOFENCE_TRANSITION_ENTER, eye);
        mode2().sendMessageForTransition(Geofence.GEOFENCE_TRANSITION_EXIT, eye);
        until(() -> lastTransition("eye") == Geofence.GEOFENCE_TRANSITION_EXIT);
        Thread.sleep(1000);
        // After the one-second sleep the repeated exit is sent again, so three requests are
        // expected: enter, exit, exit.
        mode2().sendMessageForTransition(Geofence.GEOFENCE_TRANSITION_EXIT, eye);
        until(() -> received("/geo/content").size() == 3);

        List<String> statuses = new ArrayList<>();
        for (JSONObject request : received("/geo/content")) {
            statuses.add(request.getJSONObject("geoRegion").getString("status"));
        }
        assertEquals(Arrays.asList("enter", "exit", "exit"), statuses);
    }

    private int lastTransition(String regionId) {
        // A new LocationSettings is built on every call, so each read reflects what is stored at
        // that moment.
        return new LocationSettings(app).getGeofenceTransitionState().getTransition(regionId);
    }

    private GeoMode2Service mode2() {
        return GeoLocationService.geoLocationService(app).getMode2Service();
    }

    @Test
    public void mode1PollsPostFreshAccurateFixesWithinTheRetryLimit() throws Exception {
        // desired_accuracy 50 and max_location_retry 2 set when mode 1 accepts or rejects a fix.
        startApp("{mode: 1, desired_accuracy: 50, max_location_retry: 2}");
        GeoMode1Service withinLimit = mode1();
        Location stale = fix(51.0, -0.1, 10);
        // Backdating the elapsed time by 5 seconds (5000000000 ns) makes this fix stale, so it is
        // not posted.
        stale.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - 5000000000L);
        withinLimit.receivedLocation(stale, true);
        withinLimit.receivedLocation(fix(51.1, -0.1, 51), true);
        withinLimit.receivedLocation(fix(51.2, -0.1, 51), true);
        // After the stale fix and two fixes at 51 m (worse than 50), this 10 m fix is expected to
        // be the first one posted.
        withinLimit.receivedLocation(fix(51.3, -0.1, 10), true);
        GeoMode1Service pastLimit = mode1();
        for (int i = 1; i <= 3; i++) {
            pastLimit.receivedLocation(fix(52 + i / 10.0, -0.1, 51), true);
        }
        // After three inaccurate fixes (latitudes 52.1, 52.2 and 52.3), this accurate fix is
        // expected not to be posted.
        pastLimit.receivedLocation(fix(52.4, -0.1, 10), true);
        // An accuracy of exactly 50 meets desired_accuracy, and this fix is expected to be the
        // second and last one posted.
        mode1().receivedLocation(fix(52.5, -0.1, 50), true);

        until(() -> received("/geo/feed").size() == 2);
        assertEquals(51.3, received("/geo/feed").get(0).getJSONObject("payload").getDouble("lat"), 0);
        assertEquals(52.5, received("/geo/feed").get(1).getJSONObject("payload").getDouble("lat"), 0);
    }

    private GeoMode1Service mode1() {
        return GeoLocationService.geoLocationService(app).getMode1Service();
    }
}
