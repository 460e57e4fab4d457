/*
 * Tests the push and analytics SDK against a local server replacement, which ServerFixture starts
 * before each test after resetting process-wide state. The tests cover option checks in init,
 * loading the config and falling back to the saved one, push registration, the choice of
 * notification activity, and which tracking id and phash each event carries. Each test observes
 * results through the requests the server has received, waiting on the main looper until they
 * arrive.
 */
package com.pribelix.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.pribelix.ServerFixture;
import com.pribelix.android.sdk.exception.InvalidOptionsException;
import com.pribelix.android.sdk.exception.LibraryInitialisationException;
import com.pribelix.android.sdk.internal.config.ConfigService;
import com.pribelix.android.sdk.internal.config.ConfigService.ConfigCompletionStatus;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.DeviceUuidService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.server.PribelixServer;
import com.taltatia.mortar.MortarGameActivity;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OlAndroidLibraryTest {
    /**
     * 32 characters, inside the 30 to 36 range that the key test checks.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    /**
     * Rich inbox enabled with sync_time_limit_s set to 30. The tests read the 30 back to tell
     * whether this config was applied.
     */
    private static final String SETUP = "{config: {services: {rich_inbox: true}, configs: {rich_inbox: {sync_time_limit_s: 30}}}}";
    private PribelixServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // start also clears the SDK singletons, so each test begins as a freshly started process
        // whose stored settings remain.
        server = ServerFixture.start(new JSONObject(SETUP));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Stops the server, freeing the port for the next test's start.
        server.stop();
    }

    private static Options options(String appKey) {
        Options options = new Options();
        options.appKey = appKey;
        return options;
    }

    private static OlAndroidLibrary library() {
        return OlAndroidLibrary.getInstance(RuntimeEnvironment.getApplication());
    }

    private ConfigService config() {
        // Built from the same Settings and HttpClient singletons that the library uses.
        return ConfigService.getInstance(Settings.getInstance(app), HttpClient.getInstance(app));
    }

    /** Requests go out in order, so once a later one has arrived the earlier ones are answered. */
    private void flush() throws Exception {
        // The count before sending. The wait ends once the server holds one more event, which is
        // the flush event itself.
        final int events = server.received("/event").size();
        library().registerAppEvent("flush", "");
        ServerFixture.waitFor(() -> server.received("/event").size() > events);
    }

    @Test
    public void initLoadsTheConfigFromTheServerAndRegistersTheDeviceForPush() throws Exception {
        Options options = options(KEY);
        // With a sender id set, init also registers the device for push, which produces the /push
        // request awaited below.
        options.gcmSenderId = "1029384756";
        options.registrationTags = Collections.singletonList(new JSONObject("{name: level, value: 3, type: int}"));
        OlAndroidLibrary.init(app, options);

        ServerFixture.waitFor(() -> server.received("/push").size() == 1);
        JSONObject push = server.received("/push").get(0);
        assertEquals("level", push.getJSONArray("tags").getJSONObject(0).getString("name"));
        // Flushing makes sure the config response has been handled before it is asserted.
        flush();
        assertTrue(config().serviceEnabled(ConfigService.ConfigServiceType.RICH_INBOX));
        // The default of 60 would show that the server's config was not applied.
        assertEquals(30, config().integerValue(ConfigService.ConfigServiceType.RICH_INBOX, "sync_time_limit_s", 60));
    }

    @Test
    public void initRefusesAMissingApplicationOrAKeyOutside30To36CharactersBeforeStoringIt() throws Exception {
        // null, empty, 29 characters and 37 characters: every one falls outside 30 to 36.
        String[] badKeys = {null, "", KEY.substring(3), KEY + "abcde"};
        for (String badKey : badKeys) {
            try {
                OlAndroidLibrary.init(app, options(badKey));
                fail("accepted " + badKey);
            } catch (InvalidOptionsException expected) {
            }
        }
        try {
            OlAndroidLibrary.init(null, options(KEY));
            fail("accepted no application");
        } catch (InvalidOptionsException expected) {
        }
        // No rejected init left an instance behind, so getInstance still throws.
        try {
            library();
            fail("usable before init");
        } catch (LibraryInitialisationException expected) {
        }
        // Spaces are stripped and letters lowercased, which leaves 36 characters equal to KEY plus
        // "0123". This also shows the top of the range is accepted.
        OlAndroidLibrary.init(app, options(" 0123456789ABCDEF 0123456789abcdef0123 "));
        assertEquals(KEY + "0123", library().getAppKey());
    }

    @Test
    public void notificationsOpenTheLauncherActivityWhateverItsTaskAffinity() throws Exception {
        // The launcher's task affinity is changed before init. The notification activity must
        // still be MortarGameActivity.
        ActivityInfo launcher = app.getPackageManager().getActivityInfo(new ComponentName(app, MortarGameActivity.class), 0);
        launcher.taskAffinity = "com.taltatia.game";
        shadowOf(app.getPackageManager()).addOrUpdateActivity(launcher);
        OlAndroidLibrary.init(app, options(KEY));
        assertEquals(MortarGameActivity.class.getName(), Settings.getInstance(app).getNotificationActivity());
    }

    /**
     * Simulates one app launch against a server answering with the given setup, and returns how
     * the config load ended.
     */
    private ConfigCompletionStatus launch(String setup) throws Exception {
        server.stop();
        server = ServerFixture.start(new JSONObject(setup));
        OlAndroidLibrary.init(app, options(KEY));
        flush();
        final ConfigCompletionStatus[] status = new ConfigCompletionStatus[1];
        // status is read as soon as this returns, so the callback must already have run once the
        // flush has finished.
        config().waitForConfigToLoad(loaded -> status[0] = loaded);
        return status[0];
    }

    @Test
    public void configFallsBackToTheSavedOneAndAQuickLaunchUsesItWithoutAsking() throws Exception {
        // The server sends no config and nothing is saved yet, so loading fails.
        assertEquals(ConfigCompletionStatus.ConfigError, launch("{}"));
        // Within 12 h a launch is quick, but with nothing saved it still asks
        assertEquals(ConfigCompletionStatus.ConfigLoaded, launch(SETUP));
        assertTrue(Settings.getInstance(app).isQuickLaunch());
        // A quick launch with a saved config uses the saved one and does not ask the server. The
        // server's 5 is ignored and the value stays 30.
        assertEquals(ConfigCompletionStatus.ConfigLoadedFromCache,
                launch("{config: {services: {}, configs: {rich_inbox: {sync_time_limit_s: 5}}}}"));
        assertEquals(30, config().integerValue(ConfigService.ConfigServiceType.RICH_INBOX, "sync_time_limit_s", 0));

        // A last launch 13 hours ago is outside the 12-hour window, so the SDK asks the server.
        // The server has no config, so the saved one is used again.
        Settings.getInstance(app).setApplicationLastLaunch(System.currentTimeMillis() - 13 * 3600000L);
        assertEquals(ConfigCompletionStatus.ConfigLoadedFromCache, launch("{}"));
        assertFalse(Settings.getInstance(app).isQuickLaunch());
        assertEquals(30, config().integerValue(ConfigService.ConfigServiceType.RICH_INBOX, "sync_time_limit_s", 0));
    }

    @Test
    public void trackingIdChangeIsPostedAndPushPhashesAttributeLaterEvents() throws Exception {
        OlAndroidLibrary.init(app, options(KEY));
        String anonymousId = Settings.getInstance(app).getTrackingId();
        // Changing the id posts a /tracking request carrying the new id and the anonymous id it
        // replaces.
        library().setTrackingID("bricknet-42");
        // A phash in the intent's "p" extra attributes the next event, Level.
        library().registerIntent(new Intent().putExtra("p", "push-phash-7"));
        library().registerAppEvent("Level", "5");
        // A phash pushed for tracking attributes the event after it, Shop.
        library().pushPhashForTracking("video-phash");
        library().registerAppEvent("Shop", "sword");
        // An explicit phash argument is used for this event alone.
        library().registerAppEvent("Gift", "coins", "gift-phash");
        // Sent under the converted form of another device's id, which is checked against
        // convertClientsOwnDeviceUuid below.
        library().registerAppEventForDevice("other-device", "Read", "Rich Message Opened", "rich-phash");

        // Waiting for all four events means the /tracking request, sent earlier, has also arrived.
        ServerFixture.waitFor(() -> server.received("/event").size() == 4);
        JSONObject tracking = server.received("/tracking").get(0);
        assertEquals("bricknet-42", tracking.getString("tracking_id"));
        assertEquals(anonymousId, tracking.getString("prev_tracking_id"));
        List<JSONObject> events = server.received("/event");
        assertEquals("Level", events.get(0).getString("event_type"));
        assertEquals("5", events.get(0).getString("event_label"));
        assertEquals("bricknet-42", events.get(0).getString("tracking_id"));
        assertEquals("push-phash-7", events.get(0).getString("phash"));
        assertEquals("video-phash", events.get(1).getString("phash"));
        assertEquals("gift-phash", events.get(2).getString("phash"));
        assertEquals(DeviceUuidService.convertClientsOwnDeviceUuid("other-device", KEY), events.get(3).getString("device_id"));
        assertEquals("rich-phash", events.get(3).getString("phash"));
    }
}
