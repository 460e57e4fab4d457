/*
 * A Robolectric test that launches the game and checks that a GeTui push message reaches the
 * engine's PushReceived call. The message passes from the SDK's receiveMessage through the service
 * intents it starts, and the test runs each of those intents itself.
 */
package com.abc.abc.getui;

import static com.taltatia.mortar.LaunchedGame.engineCalls;
import static com.taltatia.mortar.LaunchedGame.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.igexin.sdk.PushManager;
import com.taltatia.mortar.LaunchedGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeTuiTest
{
    /**
     * Drains Robolectric's queue of started services and keeps only this app's GeTui services.
     * Because the queue is drained, each call returns only the services started since the previous
     * call.
     */
    private static List<Intent> startedGeTuiServices()
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> started = new ArrayList<Intent>();
        for (Intent intent; (intent = app.getNextStartedService()) != null; )
            if (intent.getComponent().getPackageName().equals("com.taltatia.fruitninjafree") && intent.getComponent().getClassName().startsWith("com.abc.abc.getui."))
                started.add(intent);
        return started;
    }

    @Test
    public void pushedMessageReachesTheGame() throws Exception
    {
        // a fresh local broadcast bus, without the receivers of games launched by earlier tests
        Field bus = LocalBroadcastManager.class.getDeclaredField("mInstance");
        bus.setAccessible(true);
        // Clearing the static instance makes the next getInstance build a new manager with no
        // receivers registered.
        bus.set(null, null);
        LaunchedGame.start();
        // initGeTui started the push service, then the SDK handed its client id over
        List<Intent> started = startedGeTuiServices();
        // The first service started is the push service. The second is the intent service that
        // receives the client id.
        assertEquals(PushService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(IntentService.class.getName(), started.get(1).getComponent().getClassName());

        PushManager.getInstance().receiveMessage("task-7", "msg-9", "{\"gift\":\"5 coins\"}".getBytes());
        started.addAll(startedGeTuiServices());
        // Index 0 is the push service. Each later intent, the client id hand-over and then the
        // message, is run in order through a freshly built IntentService.
        for (Intent handOver : started.subList(1, started.size()))
            Robolectric.buildIntentService(IntentService.class, handOver).create().handleIntent();
        // Runs what the services posted to the main looper, which is where the call reaches the
        // engine.
        idle();

        List<String> pushes = engineCalls("PushReceived");
        assertEquals(1, pushes.size());
        // Exactly one push must arrive, carrying the payload and message id, with isLaunch false
        // because the game was already running.
        assertTrue(pushes.get(0), pushes.get(0).contains("payload={\"gift\":\"5 coins\"}") && pushes.get(0).contains("messageid=msg-9") && pushes.get(0).endsWith(", false)"));
    }
}
