package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.iid.InstanceID;
import com.pribelix.ServerFixture;
import com.pribelix.interstitials.OLInterstitialActivity;
import com.pribelix.server.PribelixServer;
import com.taltatia.stubs.EngineStandIn;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The engine's calls into PribeLixManager, after MortarGameActivity has handed it the activity. */
@RunWith(RobolectricTestRunner.class)
public class PribeLixManagerTest {
    /**
     * A fixed 32-character key passed to SetAppKey; no test checks how it is used.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private PribelixServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Message 102 was created 86400 seconds, one day, after message 101, so it is the newer
        // one. Only 101 has a phash, which the click event below carries.
        server = ServerFixture.start(new JSONObject("{inbox: ["
                + "{id: 101, sline: Welcome, content: '<p>Hi</p>', blbl: Play, burl: 'game://play', phash: 'welcome-phash', created: 1700000000, end: 2000000000},"
                + "{id: 102, sline: 'New blade', content: '<p>Dragon</p>', blbl: See, burl: 'game://blades', created: 1700086400, end: 2000000000}],"
                + " interstitials: {PLACEMENT_1: {html: '<a href=\"game://shop\">Shop</a>', phash: 'shop-phash'}}}"));
        EngineStandIn.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both PushServiceUtilities and the manager are given the same activity before the app key
        // is set.
        PushServiceUtilities.activity = activity;
        PribeLixManager.onCreate(activity);
        PribeLixManager.SetAppKey(KEY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean engineGot(String call) {
        return Arrays.asList(EngineStandIn.calls()).contains(call);
    }

    @Test
    public void engineRegistersTheUserTagsEventsAndLocalNotifications() throws Exception {
        PribeLixManager.SetBricknetId("bricknet-42");
        PribeLixManager.OptInForRegistration();
        // Registration runs in the background, so the test waits for exactly one /push request.
        ServerFixture.waitFor(() -> server.received("/push").size() == 1);
        // The device token sent must equal the InstanceID token for the same sender and scope
        // arguments.
        assertEquals(InstanceID.getInstance(activity).getToken("1029384756", "GCM"), server.received("/push").get(0).getString("devicetoken"));
        assertEquals("bricknet-42", server.received("/tracking").get(0).getString("tracking_id"));
        // After opt-in with a tracking id set, the check returns 2; only that value is asserted.
        assertEquals(2, PribeLixManager.CheckAllRegistrationChoices());

        PribeLixManager.SetTag("level", "5", "int");
        // The tag is sent before it is read back, and the value reaches the engine asynchronously
        // as GotTagValueNative(level, 5).
        PribeLixManager.SendPendingTags();
        PribeLixManager.GetTag("level");
        ServerFixture.waitFor(() -> engineGot("GotTagValueNative(level, 5)"));

        // The "p" extra of the handled intent becomes the phash of the next event sent.
        PribeLixManager.HandleIntent(new Intent().putExtra("p", "push-phash-7"));
        PribeLixManager.RegisterEvent("LevelUp", "5");
        ServerFixture.waitFor(() -> server.received("/event").size() == 1);
        assertEquals("push-phash-7", server.received("/event").get(0).getString("phash"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        PribeLixManager.ScheduleLocalNotification("Come back!", "comeback", 3600, "{}");
        // Scheduling one notification registers exactly one alarm, and cancelling all of them
        // leaves no alarm pending.
        assertEquals(1, alarms.getScheduledAlarms().size());
        PribeLixManager.CancelAllScheduledLocalNotifications();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aFailedTokenRequestRegistersNoDeviceAndALaterAttemptDoes() throws Exception {
        // Removing the sender id from the app's metadata makes the first token request fail.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        Object senderId = metaData.get("com.taltatia.gcmSenderId");
        metaData.remove("com.taltatia.gcmSenderId");
        PribeLixManager.SetBricknetId("bricknet-42");
        PribeLixManager.OptInForRegistration();
        // A failed attempt sends no /push, so the test waits for the registering flag to clear
        // instead of waiting for a request.
        ServerFixture.waitFor(() -> !PribeLixManager.s_isCurrentlyRegistering);

        // The sender id is put back as a string before registration is retried.
        metaData.putString("com.taltatia.gcmSenderId", senderId.toString());
        PribeLixManager.AttemptToRegisterUser();
        ServerFixture.waitFor(() -> server.received("/push").size() > 0);
        assertEquals(InstanceID.getInstance(activity).getToken("1029384756", "GCM"), server.received("/push").get(0).getString("devicetoken"));
    }

    @Test
    public void engineFetchesReadsAndCountsTheRichInbox() throws Exception {
        PribeLixManager.RichInboxFetchMsgs();
        // waitFor polls the fetched flag through a method reference.
        ServerFixture.waitFor(PribeLixManager::RichInboxMessagesFetched);
        assertEquals(2, PribeLixManager.RichInboxGetAllMessages());
        // Index 0 holds the newest message, 102.
        JSONObject newest = new JSONObject(PribeLixManager.GetRichMessage(0));
        assertEquals("New blade", newest.getString("sline"));
        assertEquals("<p>Dragon</p>", newest.getString("content"));
        // Both messages start unread.
        assertEquals(2, PribeLixManager.GetNumRichMessagesUnread());

        // SetRichMessageRead takes a message id, 101 here, not a list index.
        PribeLixManager.SetRichMessageRead(101);
        assertEquals(1, PribeLixManager.GetNumRichMessagesUnread());
        PribeLixManager.SetRichMessageButtonClicked(101);
        // Two events are expected, the read and the button click, and the read is also reported to
        // /inbox with read set to true.
        ServerFixture.waitFor(() -> server.received("/event").size() == 2);
        assertTrue(server.received("/inbox").get(0).getBoolean("read"));
        assertEquals("Read", server.received("/event").get(0).getString("event_type"));
        JSONObject click = server.received("/event").get(1);
        // The click event carries message 101's button URL as its label and that message's phash.
        assertEquals("game://play", click.getString("event_label"));
        assertEquals("welcome-phash", click.getString("phash"));
    }

    @Test
    public void interstitialShowsTheServersContentAndALinkTapReachesTheEngine() throws Exception {
        // This placement name differs from the server's key PLACEMENT_1 by its prefix; the
        // assertions below expect that key's html and phash.
        PribeLixManager.DisplayInterstitial("INTERSTITIAL_PLACEMENT_1");
        final Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the started intent, since a lambda cannot
        // assign a local variable.
        ServerFixture.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);

        // Robolectric only records started activities, so the interstitial is built from the
        // recorded intent by hand.
        OLInterstitialActivity interstitial = Robolectric.buildActivity(OLInterstitialActivity.class, started[0]).setup().get();
        WebView page = (WebView) ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("<a href=\"game://shop\">Shop</a>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // Calling the WebViewClient directly stands for a tap on the page's link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "game://shop");
        assertTrue(engineGot("InterstitialLinkClicked(shop-phash)"));
        // The link tap both reports the placement's phash to the engine and closes the
        // interstitial.
        assertTrue(interstitial.isFinishing());
    }
}
