package com.taltatia.mortar;

import static com.taltatia.mortar.LaunchedGame.GL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.taltatia.stubs.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MortarGameViewTest {
    /** Launches the game and runs frames, as the GL thread would, until the game is initialised. */
    static GLSurfaceView.Renderer startGame() throws InterruptedException {
        // The view's renderer is read reflectively from the private field mRenderer, so the test
        // can call its callbacks in place of a GL thread.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(LaunchedGame.start().get().mView, "mRenderer");
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 480, 800);
        // This runs at most 500 frames with a 10 ms sleep after each, about 5 seconds, and stops
        // once GameInit() is logged. It returns the renderer either way, so a start that never
        // finishes shows up in later assertions.
        for (int i = 0; i < 500 && !calls().contains("GameInit()"); i++) {
            renderer.onDrawFrame(GL);
            Thread.sleep(10);
            // Idling runs whatever the frame posted to the UI thread before the log is checked
            // again.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return renderer;
    }

    /**
     * The recorded array is wrapped as a list so tests can use contains, subList and list equality
     * on it.
     */
    static List<String> calls() {
        return Arrays.asList(EngineStandIn.calls());
    }

    static void frame(GLSurfaceView.Renderer renderer) {
        // Draining the main looper after the frame makes the frame's UI-thread effects, such as
        // dialogs and finish(), visible as soon as this returns.
        renderer.onDrawFrame(GL);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressKey(int keyCode) {
        // The key goes straight to onKeyDown on the static activity, skipping dispatchKeyEvent.
        MortarGameActivity.sActivity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void frameLoop() throws Exception {
        GLSurfaceView.Renderer renderer = startGame();
        MortarGameActivity activity = MortarGameActivity.sActivity;
        // The third logged call must name the app's APK path as its first argument; the rest of
        // its arguments are not checked.
        assertTrue(calls().get(2).startsWith("InitFileManager(" + activity.getApplicationInfo().sourceDir + ", "));
        assertEquals(Arrays.asList("SystemInit(480, 800, en)", "GameInit()", "step()"), calls().subList(3, 6));

        // Back asks to quit: the quit dialog; Play carries on
        pressKey(KeyEvent.KEYCODE_BACK);
        // The log is reset after the press and before the frame, so keyEvent(4, …) for
        // KEYCODE_BACK appears at index 0, delivered by that frame.
        EngineStandIn.reset();
        frame(renderer);
        assertEquals(Arrays.asList("keyEvent(4, true, false, -1)", "step()", "gameRequestedQuit()"), calls().subList(0, 3));
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        // The negative button is reported to the engine as confirmQuitRequest(false) once the
        // looper idles.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls().contains("confirmQuitRequest(false)"));

        // The surface is lost and re-created: splash and resume, then resume steps, keys held meanwhile
        EngineStandIn.reset();
        renderer.onSurfaceCreated(GL, null);
        renderer.onSurfaceChanged(GL, 800, 480);
        pressKey(KeyEvent.KEYCODE_A);
        frame(renderer);
        frame(renderer);
        frame(renderer);
        // The key A (code 29) is logged only after the resume call, SystemInit with the new
        // 800×480 size and two onResumeStep calls, so keys pressed while resuming wait for normal
        // steps.
        assertEquals(Arrays.asList("onResume(byte[6144], 64, 32, false)", "SystemInit(800, 480, en)", "onResumeStep()",
                "onResumeStep()", "keyEvent(29, true, false, -1)", "step()"), calls().subList(0, 6));

        // The game asks for a restart: relaunch alarm, activity finishes
        EngineStandIn.requestRestart();
        // One frame after the restart request is enough for the alarm to be scheduled and the
        // activity to finish.
        frame(renderer);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm().operation);
        assertTrue(activity.isFinishing());

        // Quit confirmed: step false ends the game
        renderer = startGame();
        pressKey(KeyEvent.KEYCODE_BACK);
        frame(renderer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Finishing is checked before and after a frame to show the quit takes effect on the
        // frame, not on the click.
        assertFalse(MortarGameActivity.sActivity.isFinishing());
        frame(renderer);
        assertTrue(MortarGameActivity.sActivity.isFinishing());
        assertTrue(calls().contains("confirmQuitRequest(true)"));
    }

    @Test
    public void inputReachesTheEngine() throws Exception {
        GLSurfaceView.Renderer renderer = startGame();
        MortarGameActivity activity = MortarGameActivity.sActivity;

        // System keys stay with the platform; the others reach the engine on the next frame
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // A true return marks the key as consumed. KEYCODE_BUTTON_A is 96, which the frame below
        // logs with down=false.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        EngineStandIn.reset();
        frame(renderer);
        assertEquals("keyEvent(96, false, false, -1)", calls().get(0));

        // A touch reaches the engine
        EngineStandIn.reset();
        View view = activity.mView.getSurfaceView();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        // The touch is logged without a frame. Its first argument is 0, ACTION_DOWN, and the
        // coordinates pass through unchanged.
        assertEquals(Arrays.asList("touchEvent(0, 0, 10.0, 20.0)"), LaunchedGame.engineCalls("touchEvent"));

        // Focus lost and back: engine told, the held touch cancelled, immersive mode again
        EngineStandIn.reset();
        activity.onWindowFocusChanged(false);
        // Clearing the UI flags while unfocused lets the check below show that regaining focus
        // sets immersive mode again.
        view.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        // All three calls are logged synchronously. The touch still held is cancelled with action
        // 3, ACTION_CANCEL, at its last position 10, 20.
        assertEquals(Arrays.asList("onFocusLost()", "touchEvent(3, 0, 10.0, 20.0)", "onFocusRetrieved()"), calls());
        assertTrue((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // A joystick's sticks go through the motion handler
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        EngineStandIn.reset();
        // In obtain, 5 is the deviceId and the source is a joystick. The logged call is
        // motionEvent(5, 0, 0.5): device 5, AXIS_X (0) and its value 0.5.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1f, 1f, 5, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals("motionEvent(5, 0, 0.5)", calls().get(0));
    }
}
