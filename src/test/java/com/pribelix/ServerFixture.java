package com.pribelix;

import com.pribelix.server.PribelixServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/**
 * Starts the PribeLix server replacement on the manifest's port for a test, as a freshly started
 * app would meet it: the SDK's and PribeLixManager's process-wide state (which Robolectric keeps
 * between tests in one sandbox) is dropped first.
 */
public class ServerFixture {
    public static final int PORT = 18080;

    private static final String[] SINGLETONS = {
            "com.pribelix.android.sdk.OlAndroidLibrary",
            "com.pribelix.android.sdk.internal.settings.Settings",
            "com.pribelix.android.sdk.internal.config.ConfigService",
            "com.pribelix.android.sdk.internal.network.HttpClient",
            "com.pribelix.android.sdk.internal.network.PayloadBuilder",
            "com.pribelix.android.sdk.internal.tracking.session.SessionService"};

    /**
     * Other helpers' test runs may hold the port for a while, so binding is retried for up to 3
     * minutes.
     */
    public static PribelixServer start(JSONObject setup) throws Exception {
        freshProcess();
        long giveUp = System.currentTimeMillis() + 180000L;
        while (true) {
            try {
                return PribelixServer.start(PORT, setup);
            } catch (IOException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Runs the main looper until done answers true, for up to 20 s; real threads (HTTP, the
     * service's workers) go on meanwhile.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                // what was posted before the condition came true runs too
                ShadowLooper.idleMainLooper();
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting");
    }

    /**
     * The app process is started again: its process-wide state goes, its stored data stays.
     */
    public static void freshProcess() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c;
            try {
                c = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // PribeLixManager's fields back to their initial values (its lock and tag stay as they are)
        for (Field f : Class.forName("com.taltatia.mortar.PribeLixManager").getDeclaredFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) || Modifier.isFinal(m) || Modifier.isNative(m)
                    || f.getName().equals("TAG") || f.getType() == Object.class) {
                continue;
            }
            f.setAccessible(true);
            if (f.getType() == String.class) {
                f.set(null, "");
            } else if (f.getType() == boolean.class) {
                f.setBoolean(null, false);
            } else if (f.getType() == long.class) {
                f.setLong(null, 0L);
            } else if (Map.class.isAssignableFrom(f.getType())) {
                ((Map<?, ?>) f.get(null)).clear();
            } else {
                f.set(null, null);
            }
        }
    }
}
