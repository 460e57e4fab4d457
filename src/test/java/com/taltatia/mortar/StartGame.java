package com.taltatia.mortar;

import static com.taltatia.mortar.LaunchedGame.GL;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pribelix.server.PribelixServer;
import com.taltatia.stubs.EngineStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the program as Android would, with Robolectric as the host: the PribeLix server
 * replacement with its example setup, then the launcher activity and each activity the app asks
 * for in turn; a few frames through the game view's renderer, as the GL thread would, and one
 * key. Prints what is on screen and what reached the engine stand-in. Run by the README's start
 * command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        String setup = new String(Files.readAllBytes(new File("stubs/server/example.json").toPath()), "UTF-8");
        PribelixServer server = PribelixServer.start(18080, new JSONObject(setup));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            // Android's part: start each activity the app asks for, until it asks for no more
            for (Intent next = launch; next != null; next = shadowOf(app).getNextStartedActivity()) {
                ComponentName target = next.resolveActivity(app.getPackageManager());
                if (target == null || !target.getPackageName().equals(app.getPackageName())) {
                    // the system's own screens (such as the permission request) are not the app's
                    System.out.println("system: " + next.getAction());
                    continue;
                }
                Class<? extends Activity> type = Class.forName(target.getClassName()).asSubclass(Activity.class);
                System.out.println("start: " + type.getName());
                activity = Robolectric.buildActivity(type, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            }

            // The GL thread's part: the surface, then frames until the game has started
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(((MortarGameActivity) activity).mView, "mRenderer");
            renderer.onSurfaceCreated(GL, null);
            renderer.onSurfaceChanged(GL, 480, 800);
            for (int i = 0; i < 500 && !Arrays.asList(EngineStandIn.calls()).contains("GameInit()"); i++) {
                frame(renderer);
                Thread.sleep(10);
            }
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            frame(renderer);
            frame(renderer);

            System.out.println("on screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
            System.out.println("engine received:");
            for (String call : EngineStandIn.calls()) {
                System.out.println("  " + call);
            }
        } finally {
            server.stop();
        }
    }

    private static void frame(GLSurfaceView.Renderer renderer) {
        renderer.onDrawFrame(GL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
