/*
 * Drives the game's main activity through launch, consent routing, lifecycle, intents, dialogs,
 * permission results and engine helper calls under Robolectric. Each test checks both the
 * Android-side effects and the engine calls returned by calls(). Some tests begin through
 * LaunchedGame.start, which saves consent and clears the recorded calls. Others build the activity
 * directly, to control the launch intent or the consent state. Listeners and notifiers are static
 * registrations, so the lifecycle test removes them in a finally block.
 */
package com.taltatia.mortar;

import static com.taltatia.mortar.MortarGameViewTest.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.taltatia.stubs.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MortarGameActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs posted main-thread work, such as the consent router's decision and dialog button
     * handlers.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next started intent that names a component and checks that it targets the expected
     * activity. It then builds and sets up that activity from the same intent, so data and extras
     * travel along.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next.getComponent() == null) { // the permission request started later
            next = shadowOf(from).getNextStartedActivity();
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Reads the message text of the AlertDialog shown under the given id.
     */
    private static CharSequence message(int dialogId, Activity activity) {
        return shadowOf((AlertDialog) shadowOf(activity).getDialogById(dialogId)).getMessage();
    }

    @Test
    public void launchAsksForConsentThenStartsTheGame() {
        // A locale inside the EEA, so the router asks for consent before the game runs.
        RuntimeEnvironment.setQualifiers("de-rDE");
        UserDataConsentActivity.RemoveConsentGiven(app);
        // Clears the shared broadcast manager, so the receiver count checked later covers only
        // receivers registered during this test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ActivityController<MortarGameActivity> launch = Robolectric.buildActivity(MortarGameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mortar://level?id=7"))).setup();
        MortarGameActivity first = launch.get();
        // Without consent, the first instance finishes at once and hands off to the consent
        // router.
        assertTrue(first.isFinishing());
        ConsentStatusActivity router = follow(first, ConsentStatusActivity.class);
        idle();
        UserDataConsentActivity consent = follow(router, UserDataConsentActivity.class);
        consent.findViewById(R.id.user_data_consent_agree).performClick();
        assertFalse(UserDataConsentActivity.IsConsentRequired(app));

        // The game launched after agreement still carries the deep link, which is passed on to the
        // engine.
        MortarGameActivity game = follow(consent, MortarGameActivity.class);
        assertFalse(game.isFinishing());
        // The started game becomes the static current activity, both here and in Advertising.
        assertSame(game, MortarGameActivity.sActivity);
        assertSame(game, Advertising.activity);
        assertSame(game.mView, ((android.view.ViewGroup) game.findViewById(R.id.MortarViewContainer)).getChildAt(0));
        // Immersive sticky mode is set on the surface view, the controllers and motion handler
        // exist, and the window keeps the screen on.
        assertTrue((game.mView.getSurfaceView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue(game.mMogaController != null && game.mAndroidGameControllerManager != null && game.getMotionInputHandler() != null);
        assertTrue((game.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(calls().contains("NotifyHandleOpenURLNative(mortar://level?id=7)"));
        // the finished launch activity, once destroyed, leaves the push receiver to the game's alone
        launch.destroy();
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers")).size());

        // Outside the EEA the router saves consent and goes straight to the game
        RuntimeEnvironment.setQualifiers("en-rUS");
        UserDataConsentActivity.RemoveConsentGiven(app);
        router = follow(Robolectric.buildActivity(MortarGameActivity.class).setup().get(), ConsentStatusActivity.class);
        idle();
        assertNotNull(follow(router, MortarGameActivity.class).mView);
        assertFalse(UserDataConsentActivity.IsConsentRequired(app));
    }

    /**
     * A listener that records each lifecycle event prefixed with its name, so the order across
     * listeners shows in one list.
     */
    private static MortarActivityEventListener recorder(final String name, final List<String> events) {
        return new MortarActivityEventListener() {
            public void OnMortarActivityStart(Activity a) { events.add(name + " start"); }
            public void OnMortarActivityResume(Activity a) { events.add(name + " resume"); }
            public void OnMortarActivityPause(Activity a) { events.add(name + " pause"); }
            public void OnMortarActivityStop(Activity a) { events.add(name + " stop"); }
            public void OnMortarActivityDestory(Activity a) { events.add(name + " destroy"); }
            public void OnMortarActivityResult(Activity a, int request, int result, Intent data) { events.add(name + " result " + request); }
        };
    }

    @Test
    public void lifecycleReachesEngineAndListenersInOrder() {
        final List<String> events = new ArrayList<String>();
        MortarActivityEventListener a = recorder("a", events);
        MortarActivityEventListener b = recorder("b", events);
        ActivityNotifier notifier = new ActivityNotifier() {
            public void setActivity(Activity activity) { events.add("notified"); }
        };
        UserDataConsentActivity.SaveConsentGiven(app);
        // The activity is only created here, so the listeners registered next see start onward,
        // and the calls are cleared before start.
        ActivityController<MortarGameActivity> controller = Robolectric.buildActivity(MortarGameActivity.class).create();
        MortarGameActivity.RegisterMortarActivityEventListener(a);
        MortarGameActivity.RegisterMortarActivityEventListener(b);
        MortarGameActivity.s_activityNotifiers.add(notifier);
        EngineStandIn.reset();
        try {
            controller.start().resume();
            controller.get().onActivityResult(5, Activity.RESULT_OK, null);
            controller.pause().stop().destroy();
        } finally {
            MortarGameActivity.UnregisterMortarActivityEventListener(a);
            MortarGameActivity.UnregisterMortarActivityEventListener(b);
            MortarGameActivity.s_activityNotifiers.remove(notifier);
        }
        // Start, resume and result reach listeners in registration order, and pause, stop and
        // destroy in reverse; the notifier runs after the resume events.
        assertEquals(Arrays.asList("a start", "b start", "a resume", "b resume", "notified", "a result 5", "b result 5",
                "b pause", "a pause", "b stop", "a stop", "b destroy", "a destroy"), events);
        List<String> calls = calls();
        // The engine is told to save right after it is paused, and destroying the activity leaves
        // the process killed.
        assertEquals(calls.indexOf("onPause()") + 1, calls.indexOf("saveOnExit()"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void deepLinksAndNotificationLaunchesReachEngine() {
        UserDataConsentActivity.SaveConsentGiven(app);
        EngineStandIn.reset();
        ActivityController<MortarGameActivity> controller =
                Robolectric.buildActivity(MortarGameActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3"))).setup();
        // Pausing and resuming must not deliver the launch URL again, so it reaches the engine
        // exactly once.
        controller.pause().resume();
        assertEquals(1, Collections.frequency(calls(), "NotifyHandleOpenURLNative(game://level/3)"));

        EngineStandIn.reset();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop")));
        // A new intent at runtime is reported as LaunchedFromUrl.
        assertTrue(calls().contains("LaunchedFromUrl(game://shop)"));

        EngineStandIn.reset();
        // With the notification extra, the intent is treated as a push, carrying its extras and
        // false, rather than as a URL launch.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://shop")).putExtra("com.taltatia.mortar.fromNotification", "7"));
        assertTrue(calls().contains("PushReceived(Bundle[{com.taltatia.mortar.fromNotification=7}], false)"));
        assertFalse(calls().contains("LaunchedFromUrl(game://shop)"));
    }

    @Test
    public void dialogsRouteByIdAndAnswerTheEngine() {
        MortarGameActivity activity = LaunchedGame.start().get();
        ShadowActivity shadow = shadowOf(activity);

        // Quit: Quit confirms, Back (cancel) carries on
        activity.showDialog(1);
        ((AlertDialog) shadow.getDialogById(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.showDialog(1);
        shadow.getDialogById(1).cancel();
        idle();
        assertEquals(Arrays.asList("confirmQuitRequest(true)", "confirmQuitRequest(false)"), calls());

        // Market check failures: by resource names, by an unknown name, by ids
        activity.failMarketCheck("quit_game_title", "unlicensed_dialog_body");
        assertEquals(activity.getString(R.string.unlicensed_dialog_body), message(2, activity));
        // removeDialog drops the dialog kept for id 2, so the next failure builds a fresh one with
        // its own message.
        activity.removeDialog(2);
        activity.failMarketCheck("quit_game_title", "no_such_text");
        // An unknown resource name is shown as text that names it.
        assertEquals("Unknown license validation error message: no_such_text", message(2, activity));
        activity.removeDialog(2);
        // The same failure, given by resource ids instead of names.
        activity.failMarketCheck(0, R.string.new_version_body);
        assertEquals(activity.getString(R.string.new_version_body), message(2, activity));

        // The engine's update dialog opens the store link
        ReflectionHelpers.callStaticMethod(HBSupport.class, "ShowUpdateDialog", ClassParameter.from(String.class, "market://details?id=x"));
        ((AlertDialog) shadow.getDialogById(3)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The update dialog, id 3, is created through a static method called reflectively, and its
        // positive button starts a view of the given link.
        assertEquals(Uri.parse("market://details?id=x"), shadow.getNextStartedActivity().getData());

        // Any other id is a dialog defined outside the built-in set
        Dialog own = new Dialog(activity);
        // Ids outside the built-in ones are looked up in MortarDialog.sDialogs, so showing 7 shows
        // the registered dialog.
        MortarDialog.sDialogs.put(7, own);
        activity.showDialog(7);
        assertTrue(own.isShowing());

        // Unlicensed: Buy opens the store page and ends the game
        activity.showDialog(0);
        ((AlertDialog) shadow.getDialogById(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The buy link is built from the package name.
        assertEquals("http://market.android.com/details?id=" + activity.getPackageName(), shadow.getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsAreRequestedAndObbDenialFinishes() {
        MortarGameActivity activity = LaunchedGame.start().get();
        // At launch the activity asks once, under request code 1, for phone state and external
        // storage together.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));

        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, write, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(13, write, new int[] {PackageManager.PERMISSION_GRANTED});
        // A denial under code 1 and a grant under code 13 leave the game running; only a denial
        // under code 13 finishes it.
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(13, write, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityHelpersForTheEngine() throws Exception {
        MortarGameActivity activity = LaunchedGame.start().get();
        View view = activity.mView.getSurfaceView();

        // SetScreenResolution: touches come in the surface's own size
        MortarGameActivity.SetScreenResolution(view.getWidth() / 2, view.getHeight() / 2);
        idle();
        // With the resolution set to half the surface size, a touch at (100, 60) reaches the
        // engine as (50, 30), since both coordinates are scaled by one half.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 60f, 0));
        assertTrue(calls().contains("touchEvent(0, 0, 50.0, 30.0)"));

        // QueueEventOnRenderThread runs on the rendering thread
        final CountDownLatch ran = new CountDownLatch(1);
        final Thread[] thread = new Thread[1];
        MortarGameActivity.QueueEventOnRenderThread(new Runnable() {
            public void run() {
                thread[0] = Thread.currentThread();
                ran.countDown();
            }
        });
        // Waits up to five seconds; the runnable records its thread, so the thread's name shows
        // that it ran on the GL render thread.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(thread[0].getName().startsWith("GLThread"));

        assertTrue(activity.showWebHtml("http://example.com/news"));
        assertEquals("http://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.waitForPendingEvents();

        MortarGameActivity.ResetUserDataConsent();
        assertTrue(UserDataConsentActivity.IsConsentRequired(app));

        // Restart leaves an alarm scheduled and finishes the activity. A new game is then started,
        // so that shutdown is checked on a running activity.
        activity.restartApp();
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(activity.isFinishing());
        activity = LaunchedGame.start().get();
        activity.shutdownApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundPausesAndResumesOnlyOnChange() {
        ActivityController<MortarGameActivity> controller = LaunchedGame.start();
        // The touch is registered before the calls are cleared, so only the audio changes from
        // here on are counted.
        SoundStateManager.onTouch();
        EngineStandIn.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        controller.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        controller.resume();
        controller.get().mView.getSurfaceView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The second screen-off changes nothing, so it adds no pause call.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        List<String> audio = new ArrayList<String>();
        // Keeps only the calls ending in AudioSL() and drops the other engine calls made by pause,
        // resume and touch.
        for (String call : calls()) {
            if (call.endsWith("AudioSL()")) {
                audio.add(call);
            }
        }
        // Four alternating calls, one pause and one resume for each screen-off and return, with no
        // duplicates.
        assertEquals(Arrays.asList("pauseAudioSL()", "resumeAudioSL()", "pauseAudioSL()", "resumeAudioSL()"), audio);
    }
}
