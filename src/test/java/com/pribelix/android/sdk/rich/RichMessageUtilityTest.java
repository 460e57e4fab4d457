/*
 * Exercises inbox syncing of rich messages end to end against a local server fixture that serves
 * two messages, 101 and 102. setUp starts the server and initialises the library with an app key,
 * and tearDown stops the server. The first test runs the sync helper repeatedly and inspects both
 * the returned lists and the requests the server recorded on its inbox path. The second swaps in
 * an HTTP client that answers with a non-JSON page and checks that both service calls report
 * failure.
 */
package com.pribelix.android.sdk.rich;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pribelix.ServerFixture;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.internal.content.rich.DatabaseHandler;
import com.pribelix.android.sdk.internal.content.rich.GetMessagesResponseHandler;
import com.pribelix.android.sdk.internal.content.rich.RichMessageService;
import com.pribelix.android.sdk.internal.content.rich.RichReturnMessage;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpJSONResponseHandler;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.server.PribelixServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichMessageUtilityTest {
    private PribelixServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The two entries share the same end value and differ in id and in each field's value, so
        // later steps can tell them apart by id alone.
        server = ServerFixture.start(new JSONObject("{inbox: ["
                + "{id: 101, sline: Welcome, content: '<p>Hi</p>', blbl: Play, burl: 'game://play', created: 1700000000, end: 2000000000},"
                + "{id: 102, sline: 'New blade', content: '<p>Dragon</p>', blbl: See, burl: 'game://blades', created: 1700086400, end: 2000000000}]}"));
        app = RuntimeEnvironment.getApplication();
        Options options = new Options();
        options.appKey = "0123456789abcdef0123456789abcdef";
        OlAndroidLibrary.init(app, options);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A sync as a new screen would start it; the time limit between syncs is per instance. */
    private List<RichMessage> sync() throws Exception {
        // Copy-on-write lets the success callback add from another thread while waitFor polls
        // isEmpty. onFailure records nothing, so the wait condition can only become true after a
        // success, and the first delivered list is returned.
        final List<List<RichMessage>> results = new CopyOnWriteArrayList<>();
        new RichMessageUtility(app).getMessagesFromPribelix(new RichMessagesResponseHandler() {
            @Override
            public void onSuccess(List<RichMessage> messages) {
                results.add(messages);
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
        ServerFixture.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void syncSendsTheLocalStateHashAndFollowsTheServersReadAndDeleteState() throws Exception {
        assertEquals(2, sync().size());
        // Unchanged state: the server answers 304 and the local messages stand
        assertEquals(2, sync().size());

        // A read whose report was lost: the state differs, and the sync reports it again
        Settings settings = Settings.getInstance(app);
        String trackingId = settings.getTrackingId();
        DatabaseHandler database = new DatabaseHandler(app);
        // Marks 101 read only in the local database, found by its server id and the tracking id;
        // nothing is sent to the server at this step.
        database.setMessageAsRead(database.getMessageUsingRemoteId(101, trackingId));
        database.close();
        sync();
        // The read report may arrive after sync has already handed back its list, so the test
        // waits until exactly one inbox request is recorded before checking its read flag.
        ServerFixture.waitFor(() -> server.received("/inbox").size() == 1);
        assertTrue(server.received("/inbox").get(0).getBoolean("read"));

        // Another device deleted 102 and the sync removes it here
        new RichMessageService(HttpClient.getInstance(app), new PayloadBuilder(settings), settings).deleteMessage(102, trackingId);
        // The delete is sent through the service as its own inbox request, the second one
        // recorded, and the wait lets the server apply it before the next sync.
        ServerFixture.waitFor(() -> server.received("/inbox").size() == 2);
        List<RichMessage> messages = sync();
        assertEquals(1, messages.size());
        assertEquals(101, messages.get(0).getMessageId());
        // The unread count is 0 because 101 was marked read and 102 was removed by the last sync.
        assertEquals(0, new RichMessageUtility(app).getUnreadCount());
    }

    @Test
    public void anInboxAnswerThatIsNotJsonFailsTheRequest() throws Exception {
        // a 200 page from something in front of the server, as HttpClient hands it on
        final String page = "<html>Service unavailable</html>";
        // Both httpGet overloads answer at once on the calling thread. The form-parameter one
        // hands the HTML page on as a response body, and the JSON one reports a JSONException
        // carrying the page.
        HttpClient client = new HttpClient() {
            @Override
            public void httpGet(String url, Map<Object, Object> params, HttpResponseHandler handler) {
                handler.onResponse(page);
            }

            @Override
            public void httpGet(String url, HttpJSONResponseHandler handler) {
                handler.onJsonException(new JSONException(page));
            }
        };
        Settings settings = Settings.getInstance(app);
        RichMessageService service = new RichMessageService(client, new PayloadBuilder(settings), settings);
        final List<String> failed = new ArrayList<>();
        service.richInboxGetState("", 0, new ArrayList<JSONObject>(), settings.getTrackingId(), new GetMessagesResponseHandler() {
            @Override
            public void onSuccess(List<JSONObject> messages) {
            }

            @Override
            public void onFailure(String errorMessage) {
                failed.add("state");
            }
        });
        service.richMessageGet(101, 0, settings.getTrackingId(), new RichReturnMessage() {
            @Override
            public void onSuccess(RichMessage richMessage) {
            }

            @Override
            public void onFail() {
                failed.add("message");
            }
        });
        // The assertion runs with no wait, so each failure must be delivered before its call
        // returns, in call order: the state request first, then the single-message request.
        assertEquals(Arrays.asList("state", "message"), failed);
    }
}
