package com.taltatia.mortar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltatia.stubs.EngineStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game as Android does once the player has agreed to the use of their data, for tests
 * of the services the running game offers the engine; then forgets what reached the engine.
 */
public class LaunchedGame
{
    /** No GL device here: the GL calls the game makes go nowhere. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    return null;
                }
            });

    public static ActivityController<MortarGameActivity> start()
    {
        UserDataConsentActivity.SaveConsentGiven(RuntimeEnvironment.getApplication());
        ActivityController<MortarGameActivity> game = Robolectric.buildActivity(MortarGameActivity.class).setup();
        idle();
        EngineStandIn.reset();
        return game;
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine calls since the last reset whose names start with one of the prefixes. */
    public static List<String> engineCalls(String... prefixes)
    {
        List<String> calls = new ArrayList<String>();
        for (String call : EngineStandIn.calls())
            for (String prefix : prefixes)
                if (call.startsWith(prefix))
                    calls.add(call);
        return calls;
    }

    public static List<String> list(String... items)
    {
        return Arrays.asList(items);
    }
}
