/*
 * Runs the game's single activity. onCreate either hands off to a consent or expansion-download
 * activity and finishes, or builds a full-screen container around the game surface view, publishes
 * itself in sActivity and passes that reference to many optional helper classes that
 * GeneralUtilities calls by class name. Lifecycle callbacks are forwarded to the named helpers
 * first and then to registered MortarActivityEventListener objects. Listeners run in registration
 * order for start, resume and result, and in reverse order for pause, stop and destroy. Key,
 * motion and focus input goes to the game view and NativeGameLib, and an intent's data URI is held
 * until the next resume delivers it to native code. Market-check and update dialogs are built into
 * fields and created later by onCreateDialog.
 */
package com.taltatia.mortar;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.abc.abc.getui.IntentService;
import com.abc.abc.getui.MyReceiver;
import com.abc.abc.getui.PushService;
import com.facebook.R;
import com.igexin.sdk.PushManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Each instance that completes game setup in onCreate overwrites the static sActivity, so the
 * static entry points below act on the most recently set-up instance.
 */
public class MortarGameActivity extends FragmentActivity {
    /**
     * Log tag used only by the consent branch of onCreate.
     */
    private static final String CONSENT_TAG = "ConsentStatus";

    /**
     * Assigned only in the game-setup branch of onCreate, and nothing in this class clears it.
     * Static helpers such as QueueEventOnRenderThread, SetScreenResolution and
     * ResetUserDataConsent rely on setup having run first; GetExpansionFileVersion checks for null
     * and returns an empty string instead.
     */
    static public MortarGameActivity sActivity = null;

    /**
     * This class only reads this list: at the end of every onResume, each notifier receives
     * setActivity(this), so notifiers always hold the resumed instance.
     */
    static public List<ActivityNotifier> s_activityNotifiers = new ArrayList<ActivityNotifier>();

    /**
     * Order matters. Start, resume and result callbacks walk it front to back, while pause, stop
     * and destroy walk it back to front, so the last listener registered is the first to be
     * paused.
     */
    static public List<MortarActivityEventListener> s_activityListeners = new ArrayList<MortarActivityEventListener>();

    /**
     * Holds the last intent's data URI, or null. The next onResume sends it to native code once and
     * clears it.
     */
    private static Uri s_uri = null;

    /**
     * Request code for the single-permission request made by
     * EnsureGooglePlayExpansionsAreDownloaded. onRequestPermissionsResult reacts only to this code
     * and finishes the activity when it is denied.
     */
    private static int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 13;

    private static final int MENU_REQUEST_CODE = 69;

    /**
     * Created in initGeTui on every onCreate and unregistered from LocalBroadcastManager in
     * onDestroy.
     */
    private MyReceiver myReceiver = null;

    /**
     * The receiver is registered with LocalBroadcastManager, so it only sees broadcasts sent
     * through that bus within this process. This runs on every onCreate, including the paths that
     * have already called finish; onDestroy unregisters it.
     */
    public void initGeTui() {
        myReceiver = new MyReceiver(this);

        IntentFilter filter = new IntentFilter();
        // The receiver only gets broadcasts whose action equals this string and that carry the
        // default category.
        filter.addAction("com.abc.abc.getui.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, filter);

        // Both the initialize call and the intent-service registration use the application
        // context, and initialize is called before registerPushIntentService.
        PushManager.getInstance().initialize(getApplicationContext(), PushService.class);
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), IntentService.class);
    }

    /**
     * On API 23 and above, checks each of the two permissions. For every one not granted, it
     * requests the whole array with request code 1. With both missing, the request is issued
     * twice. Results for code 1 are ignored by onRequestPermissionsResult, which only handles the
     * storage request code.
     */
    public void checkPermision() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (int i = 0; i < permission.length; i++) {
                if (ContextCompat.checkSelfPermission(this, permission[i]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permission, 1);
                }
            }
        }
    }

    /**
     * Forwards input unchanged to the CalabashBackDoor method of the named class through
     * GeneralUtilities and returns that call's string result.
     */
    public String CalabashBackdoorEntry(String input) {
        return GeneralUtilities.CallClassMethodReturnString(null, "com.taltatia.mortar.Calabash", "CalabashBackDoor", "<VOID>", String.class, input);
    }

    /**
     * Set only in the game-setup branch of onCreate. It stays null in an instance that handed off
     * to another activity, which is why onConfigurationChanged, onPause and onResume check it
     * before use.
     */
    IMortarGameView mView = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("Mortar.Taltatia","OnConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // forceLayout followed by setSizeFromLayout makes the surface follow the container's new
        // size after rotation, which drops any fixed size set earlier by SetScreenResolution.
        if (mView != null) {
            mView.forceLayout();
            mView.getHolder().setSizeFromLayout();
        }
    }


    /**
     * Hands the runnable to the game view's queueEvent so it runs on the render thread. Requires
     * sActivity and its mView to be set, which happens only after onCreate has completed game
     * setup.
     */
    static public void QueueEventOnRenderThread(Runnable runnable)
    {
        sActivity.mView.queueEvent(runnable);
    }

    /**
     * Built in onCreate and passed to the web view helper through setFrameLayout, so that helper
     * can add views over the game surface.
     */
    public FrameLayout mViewContainer = null;
    
    boolean inMenu = false;

    // for moga
    public MogaController mMogaController = null;

    //for controllers
    public AndroidGameControllerManager mAndroidGameControllerManager = null;

    // for generic motion
    private MotionInputHandler mMotionInputHandler = null;

    /**
     * Returns the singleton typed as a plain Activity; null before any instance has completed
     * setup.
     */
    static public Activity GetActivity() {
        return sActivity;
    }


    /**
     * Callable from any thread, because the work is posted to Advertising.handler, which onCreate
     * creates on the main thread. setFixedSize fixes the surface buffer at width by height
     * regardless of the view's size, and UpdateScreenSize tells the game view the same values.
     * Exceptions thrown inside the posted run are logged and dropped.
     */
    static public void SetScreenResolution( final int width, final int height )
    {
        // Perform this on the UI thread
        Advertising.handler.post(new Runnable() {

            @Override
            public void run() {
            // set the surface view's resolution
            try {
                sActivity.mView.getHolder().setFixedSize(width, height);
                sActivity.mView.UpdateScreenSize(width, height);
            } catch (Exception e) {
                Log.i("taltatia.Mortar", "Failed to set screen resolution, reason: " + e.getMessage());
            }

            }
            });
    }

    /**
     * Adds the listener to a plain ArrayList, so adding one twice makes it receive each callback
     * twice. Do not call this from inside a listener callback: the lifecycle loops would throw
     * ConcurrentModificationException.
     */
    static public void RegisterMortarActivityEventListener( MortarActivityEventListener ael )
    {
        s_activityListeners.add(ael);
    }

    /**
     * Removes only the first occurrence of the listener. The same rule about not changing the list
     * during a callback applies.
     */
    static public void UnregisterMortarActivityEventListener( MortarActivityEventListener ael )
    {
        s_activityListeners.remove(ael);
    }

    /**
     * Passes every result to each helper class by name, whatever the request code, so each helper
     * must ignore codes it did not issue. After that, listeners are called in registration order.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        GeneralUtilities.CallStaticClassMethod( "com.taltatia.bricknet.FacebookAndroid", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.bricknet.GoogleAndroidDelegate", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.bricknet.GooglePlayGamesManager", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.bricknet.GoogleSocialService", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.bricknet.KakaoAndroid", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.bricknet.GooglePlayBillingService", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.mortar.SamsungIAPManager", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.mortar.SamsungCarnivalManager", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.bricknet.AndroidShareService", "onActivityResult", int.class, int.class, Intent.class, requestCode, resultCode, data );

        for (MortarActivityEventListener ael : s_activityListeners) {
            ael.OnMortarActivityResult( this, requestCode, resultCode, data );
        }
    }

    /**
     * Posts a runnable that releases the semaphore, then waits at most 100 ms for it. This gives a
     * best-effort pause until work already queued on Advertising.handler has run, with no report
     * of a timeout. On the main thread itself, the posted runnable cannot run until this returns,
     * so the call always waits the full 100 ms.
     */
    public void waitForPendingEvents() {
        final Semaphore sema = new Semaphore(0);

        Advertising.handler.post(new Runnable() {

            @Override
            public void run() {
                try{
                    sema.release();
                } catch ( Exception e ) {
                }
            }});

        try {
            sema.tryAcquire(100, TimeUnit.MILLISECONDS );
        } catch ( Exception e ) {

        }
    }
    

    /**
     * Read from the application-level meta-data key keepScreenOn in onCreate; a missing key gives
     * false. When true, the keep-screen-on window flag is added at setup and again on every
     * immersive-mode pass.
     */
    private boolean keepScreenOn = false;

    /**
     * One shared instance, so at most one delayed restore is pending at a time. Its isPosted field
     * records whether it is currently queued.
     */
    private ImmersiveModeRunnable restoreImmersiveModeRunnable = new ImmersiveModeRunnable();
    class ImmersiveModeRunnable implements Runnable {
        public boolean isPosted = false;
        /**
         * Clears isPosted before calling RestoreImmersiveMode so that call sees no pending
         * runnable and posts itself again. For example, a post at 0 ms runs at 3000 ms, reapplies
         * the flags and posts for 6000 ms, and so on while shouldBeImmersive stays true. isPosted
         * then holds whether that repost succeeded.
         */
        public void run()
        {
            isPosted = false;
            isPosted = RestoreImmersiveMode();
        }
    }

    /**
     * Set true by SetImmersiveMode and never cleared in this class, so once set, the 3000 ms
     * reapply loop keeps running.
     */
    private boolean shouldBeImmersive = false;


    /**
     * Called after the content view is set in onCreate and on every window-focus gain. It turns
     * immersive mode on and applies it at once.
     */
    private void SetImmersiveMode()
    {
        shouldBeImmersive = true;
        RestoreImmersiveMode();
    }

    /**
     * Returns true only when it posted the restore runnable. The KITKAT level and the six
     * system-UI flags are looked up by name at runtime, so on a device where any lookup fails, the
     * exception only routes to the window-flag fallback. The fallback is also used below KitKat
     * and when mView is null.
     */
    private boolean RestoreImmersiveMode()
    {
        if(shouldBeImmersive)
        {
            boolean success = true;

            try {
                Field kitKatConstant = Build.VERSION_CODES.class.getField("KITKAT");
                int kitKatNumber = kitKatConstant.getInt(null);

                if(Build.VERSION.SDK_INT >= kitKatNumber)
                {
                    if( mView != null)
                    {
                        // The six flag values are ORed together and applied in one
                        // setSystemUiVisibility call on the surface view rather than the decor
                        // view.
                        int flags = 0;
                        Method setSystemUiVisibility = View.class.getMethod("setSystemUiVisibility", int.class);

                        Field sticky = View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
                        Field stable = View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_STABLE");
                        Field layoutHideNavigation = View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
                        Field layoutFullscreen = View.class.getDeclaredField("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
                        Field hideNavigation =  View.class.getDeclaredField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
                        Field fullscreen =  View.class.getDeclaredField("SYSTEM_UI_FLAG_FULLSCREEN");
                        
                        flags |= sticky.getInt(null);
                        flags |= stable.getInt(null);
                        flags |= layoutHideNavigation.getInt(null);
                        flags |= layoutFullscreen.getInt(null);
                        flags |= hideNavigation.getInt(null);
                        flags |= fullscreen.getInt(null);
                        
                        
                        setSystemUiVisibility.invoke(mView.getSurfaceView(), flags );
                    } else {
                        success = false;
                    }
                }
                else
                {
                    success = false;
                }
            }
            catch (NoSuchFieldException | NoSuchMethodException e) {
                success = false;
            }
            catch (Exception e)
            {
                success = false;
            }

            // Fallback: sets the full-screen window flag and clears the force-not-full-screen
            // flag. This hides the status bar but not the navigation bar.
            if(success == false)
            {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }

            // Reapplied on every pass, including the periodic ones, so the flag is restored even
            // if something else cleared it.
            if(keepScreenOn)
            {
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            }
            
            // Posts only when nothing is pending. When called from ImmersiveModeRunnable.run,
            // isPosted was just cleared, so it reposts. A direct call while a restore is queued
            // returns false without posting a second one.
            if( restoreImmersiveModeRunnable.isPosted == false)
            {
                return getWindow().getDecorView().postDelayed( restoreImmersiveModeRunnable, 3000 );
            }
            else
            {
                return false;
            }
        }

        // Immersive mode was never requested, so nothing is applied or scheduled.
        return false;
    }


    /**
     * On the main thread, sets a wall-clock alarm 3000 ms ahead that starts a copy of the
     * launching intent, then finishes. Unless a hand-off is in progress, onDestroy then kills the
     * process, and the alarm starts the game again in a new process. AlarmManager.RTC does not
     * wake a sleeping device, so the relaunch can be delayed until the device wakes.
     */
    public void restartApp()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, PendingIntent.getActivity(getBaseContext(), 0, new Intent(getIntent()), getIntent().getFlags()));
                finish();
            }

        });
    }



    /**
     * The listed system keys return false so the platform handles them; volume keys then adjust
     * the music stream chosen in onCreate. Every other key, BACK included, goes to the game view
     * and is reported as consumed, so BACK never triggers the default finish.
     */
    protected boolean ProcessKeyEvent( int keyCode, KeyEvent event )
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MENU:
            {
                return false;
            }
        }

        mView.RegisterKeyEvent( event );

        return true;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        return ProcessKeyEvent(keyCode, event);
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        return ProcessKeyEvent(keyCode, event);
    }

    /**
     * Every generic motion event is consumed. This relies on mMotionInputHandler having been set
     * in onCreate; CreateMotionHandler supplies a null implementation rather than null when the
     * real one fails.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        mMotionInputHandler.onMotionEvent( event );
        return true;
    }

    /**
     * Reads this activity's own manifest meta-data, not the application-level meta-data used for
     * keepScreenOn. Returns null both when the activity has none and when it is not found.
     */
    private Bundle getActivityMetaDataBundle()
    {
        try
        {
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            Bundle metaDataBundle = activityInfo.metaData;
            if (metaDataBundle != null)
            {
                return metaDataBundle;
            }

            Log.i("taltatia.Mortar", "No meta-data for this activity!");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("taltatia.Mortar", "Couldn't find this class in the AndroidManifest!");
            e.printStackTrace();
        }

        return null;
    }

    private void LaunchGooglePlayExpansionDownloader ()
    {
        // Set before finish so that the rest of onCreate skips game setup and onDestroy skips
        // listener teardown and the process kill.
        m_isLaunchingOtherActivity = true;

        // set up the intent, transmit the original intent bundle and change activities
        Intent intent = new Intent();
        intent.setClassName(this, "com.taltatia.mortar.ExpansionDownloaderActivity");
        // The launching intent travels as an extra under com.taltatia.originalIntent, the same key
        // the consent hand-off uses.
        intent.putExtra("com.taltatia.originalIntent", getIntent());
 
        startActivity(intent);
        this.finish();
    }
 
    /**
     * Returns the string form of GetXApkFileVersion's result from the named class, or an empty
     * string before any instance has completed setup.
     */
    public static String GetExpansionFileVersion()
    {
        if(sActivity != null)
        {
            return GeneralUtilities.CallClassMethodAndReturn( null, "com.taltatia.mortar.ExpansionDownloaderActivity", "GetXApkFileVersion", Context.class, sActivity).toString();
        }
        
        return "";
    }
    
    /**
     * Does nothing unless the activity meta-data sets com.taltatia.usesGooglePlayExpansionFiles to
     * true. Files not yet delivered start the downloader activity and finish this one. Delivered
     * files only lead to a storage-permission request if that permission is missing, and game
     * setup continues meanwhile.
     */
    private void EnsureGooglePlayExpansionsAreDownloaded()
    {
        Bundle metaDataBundle = getActivityMetaDataBundle();
        if (metaDataBundle != null )
        {
            boolean usesGooglePlayExpansionFiles = metaDataBundle.getBoolean("com.taltatia.usesGooglePlayExpansionFiles");
            if(usesGooglePlayExpansionFiles)
            {
                //check that they exist on the device 
                boolean expansionFilesDelivered = GeneralUtilities.CallClassMethodReturnBool( null, "com.taltatia.mortar.ExpansionDownloaderActivity", "expansionFilesDelivered", false, Context.class, this);

                if (!expansionFilesDelivered) 
                {
                    LaunchGooglePlayExpansionDownloader();
                }
                else
                {
                    // Now that the obb file is on the device, make sure that we have WRITE_EXTERNAL_STORAGE permission
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    {
                        Log.e("taltatia.Mortar", "WRITE_EXTERNAL_STORAGE not granted!");

                        // The answer arrives asynchronously in onRequestPermissionsResult under
                        // this code, and a denial finishes the activity.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                    }
                }
            }
        }
    }

    /**
     * Passes the static singleton, so it should only be called after an instance has completed
     * setup.
     */
    public static void ResetUserDataConsent() {
        UserDataConsentActivity.RemoveConsentGiven(sActivity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Load the AsyncTask class on the main thread
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }
        
        super.onCreate(savedInstanceState);

        // Runs before the consent check, so the native library load is attempted even when this
        // instance immediately hands off.
        NativeGameLib.TryLoadGameLibrary();

        // When consent is required, the consent activity is started with the launching intent
        // attached and this one finishes. onCreate still falls through to checkPermision and
        // initGeTui at its end.
        if (UserDataConsentActivity.IsConsentRequired(this)) {
            Log.i(CONSENT_TAG, "No consent found, we'll check to see if it's needed");
            m_isLaunchingOtherActivity = true;

            Intent intent = new Intent();
            intent.setClassName(this, "com.taltatia.mortar.ConsentStatusActivity");
            intent.putExtra("com.taltatia.originalIntent", getIntent());
            startActivity(intent);
            finish();
        }
        else {
            Log.i(CONSENT_TAG, "Consent given or not required. Game will launch");

            // May start the downloader and set m_isLaunchingOtherActivity. A storage-permission
            // request alone does not stop setup.
            EnsureGooglePlayExpansionsAreDownloaded();
            // skip the game setup when another activity is being launched
            if (!m_isLaunchingOtherActivity) {
                sActivity = this; // set the singleton

                try
                {
                    // Application-level meta-data; Bundle.getBoolean gives false when the key is
                    // absent.
                    Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
                    if (metaData != null)
                    {
                        keepScreenOn = metaData.getBoolean("keepScreenOn");
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    Log.e("taltatia.Mortar", "This package was not found: " + e.getMessage());
                }

                // This helper receives the activity before the view exists. The other helpers are
                // handed it after the view and Advertising.handler are ready.
                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungIAPManager", "setActivity", Activity.class, sActivity);

                final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_USER_PRESENT);

                // Screen-on, screen-off and user-present broadcasts go to ScreenReceiver, which
                // reacts only to screen-off and user-present.
                final BroadcastReceiver mReceiver = new ScreenReceiver();
                registerReceiver(mReceiver, filter);

                // Makes the hardware volume keys, which ProcessKeyEvent passes to the platform,
                // control the music stream.
                this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

                Log.i("Version SDK", String.valueOf(Build.VERSION.SDK_INT));
                // Full-screen window flags are set below API 11 and from API 14 up. API 11 to 13
                // are left untouched: API 12, for example, matches neither branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    Log.i("Setting", "fullscreen");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    Log.i("Setting", "fullscreen");
                }

                if(keepScreenOn)
                {
                    getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
                }

                // The container gets a fixed resource id so other code can find it, and it is
                // handed to the web view helper below.
                mViewContainer = new FrameLayout(getApplication());
                mViewContainer.setId(R.id.MortarViewContainer);

                mView = MortarGameView.Construct(getApplication(), this);

                mViewContainer.addView(mView.getSurfaceView());
                setContentView(mViewContainer);

                // Must follow creation of mView, because RestoreImmersiveMode applies the flags to
                // the view's surface and falls back to window flags when mView is null.
                SetImmersiveMode();

                Advertising.activity = sActivity;
                PushServiceUtilities.activity = sActivity;
                // Created here on the main thread, so runnables posted to it from
                // SetScreenResolution and waitForPendingEvents run on the main thread. Those calls
                // need this onCreate to have run first.
                Advertising.handler = new Handler();
                
                
                // Every call below looks up the helper by class name through GeneralUtilities and
                // passes the singleton. The location helper receives the handler right after the
                // activity.
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidLocationService", "setActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidLocationService", "setHandler", Handler.class, Advertising.handler);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidWebViewService", "setActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidWebViewService", "setFrameLayout", FrameLayout.class, mViewContainer);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "setActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.TwitterAndroid", "setActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleAndroidDelegate", "setActivity", Activity.class, sActivity);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GooglePlayGamesManager", "setActivity", Activity.class, sActivity);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleSocialService", "setActivity", Activity.class, sActivity);

                // Handles the launching intent's deep link; onNewIntent does the same for intents
                // that arrive later.
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleDeepLinkService", "handleDeepLink", Intent.class, getIntent());
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GooglePlayBillingService", "setActivity", Activity.class, sActivity);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GooglePlayAppStoreUtils", "setActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AmazonAppStoreUtils", "setActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.SkyNet_BricknetIAP", "setActivity", Activity.class, sActivity);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GameCircleManager", "setActivity", Activity.class, sActivity);


                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.KakaoAndroid", "setActivity", Activity.class, sActivity);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onCreate", Bundle.class, Activity.class, savedInstanceState, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleAndroidDelegate", "onCreate", Bundle.class, Activity.class, savedInstanceState, sActivity);


                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_AppsFlyerBackend", "SetActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_AppsFlyerBackend", "onCreate");

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FortumoBillingManager", "setActivity", Activity.class, sActivity );
                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "setActivity", Activity.class, sActivity );
                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "onCreate", Bundle.class, savedInstanceState);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.PribeLixManager", "onCreate", Activity.class, sActivity );

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bluetoothle.BTLEController", "setActivity", Activity.class, sActivity);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.BackgroundWebRequest", "setActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.AndroidShareService", "setActivity", Activity.class, sActivity);

                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.KTPlayAdaptor", "setActivity", Activity.class, sActivity);
                GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_FirebaseBackend", "setActivity", Activity.class, sActivity);

                // Only stores the launching intent's data URI; delivery to native code waits for
                // onResume.
                HandleOpenURL( getIntent() );

                InitLicense();

                // Committed keyboard text goes to native code through TextInputListenerTest, which
                // drops commits with null text.
                SoftKeyboard.setTextInputListener(new TextInputListenerTest());
                SoftKeyboard.Prepare(mView);

                mMotionInputHandler = CreateMotionHandler();
                // Also catches NoClassDefFoundError, so a missing controller class leaves the
                // field null. onPause and onResume skip a null controller manager.
                try{
                    mAndroidGameControllerManager = new AndroidGameControllerManager(this);
                    Log.i("taltatia.Mortar", "Created AndroidGameControllerManager");
                }
                catch (Exception e) {
                    Log.i("taltatia.Mortar", "Failed to create AndroidControllerManager");
                }
                catch (NoClassDefFoundError err) {
                    Log.i("taltatia.Mortar", "Failed to find class for AndroidControllerManager");
                }

                try{
                    mMogaController = new MogaController(this);
                    Log.i("taltatia.Mortar", "Created MogaController");
                }
                catch (Exception e) {
                    Log.i("taltatia.Mortar", "Failed to create MogaController");
                }
            }
        }

        // Runs on every path, including after finish in the hand-off branches.
        checkPermision();
        initGeTui();
    }
    public MotionInputHandler getMotionInputHandler()
    {
        return mMotionInputHandler;
    }

    /**
     * Catching Throwable also covers linkage errors. The null implementation keeps
     * dispatchGenericMotionEvent from needing a null check.
     */
    protected static MotionInputHandler CreateMotionHandler()
    {
        MotionInputHandler handler;
        try
        {
            handler = new MotionInputHandler();
        }
        catch (Throwable t)
        {
            Log.e("taltatia.Mortar", "Failed to create Motion hander, reason: " + t.getMessage());
            // fall back to a null implementation
            handler = new NullMotionInputHandler();
        }

        return handler;
    }

    /**
     * Finishes on the main thread. Unless a hand-off is in progress, onDestroy then kills the
     * process.
     */
    public void shutdownApp () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Set only by the consent and expansion hand-off paths before they finish; never reset in this
     * class. It gates game setup in onCreate and teardown in onDestroy.
     */
    protected boolean m_isLaunchingOtherActivity = false;

    @Override
    protected void onPause() {
        // Sound state and the view are paused before super.onPause. The helpers, listeners and
        // native library are paused after it.
        SoundStateManager.onPause();
        if (mView != null) {
            mView.onPause();
        }
        super.onPause();

        if (mMogaController != null)
        {
            mMogaController.onPause();
        }

        if (mAndroidGameControllerManager != null) {
            mAndroidGameControllerManager.onPause();
        }
        
        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onPause");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_AdColonyBackend", "onPause");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GameCircleManager", "onPause");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "onPause");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.PribeLixManager", "onPause");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.KTPlayAdaptor", "onPause");

        // Walks the listeners from last to first, the reverse of the resume order.
        ListIterator<MortarActivityEventListener> li = s_activityListeners.listIterator(s_activityListeners.size());
        while (li.hasPrevious()) {
            MortarActivityEventListener ael = li.previous();
            ael.OnMortarActivityPause( this );
        }

        NativeGameLib.onPause();

        // Native state is saved on every pause, not only on exit, since a paused process may be
        // killed without further callbacks.
        NativeGameLib.saveOnExit();
    }

    @Override
    protected void onSaveInstanceState(Bundle oSavedInstanceState) {
        super.onSaveInstanceState(oSavedInstanceState);

        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onSaveInstanceState", Bundle.class , oSavedInstanceState);
    }

    /**
     * Holds NativeGameLib's shared sync object so the native call cannot overlap other code that
     * locks the same object. An Error, such as the one thrown when the native method is not
     * registered, is logged instead of propagating. uri must not be null.
     */
    static public void NotifyHandleOpenURL(Uri uri) {
        synchronized( NativeGameLib.GetSyncObj() )
        {
            try
            {
                NotifyHandleOpenURLNative(uri.toString());
            }
            catch(Error uhe)
            {
                Log.i("taltatia.mortar", "NotifyHandleOpenURLNative has not been registered natively");
            }
        }
    }

    /**
     * Replaces any URI not yet delivered; an intent without data clears it.
     */
    private void HandleOpenURL( Intent intent )
    {
        s_uri = intent.getData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mView != null) {
            mView.onResume();
        }

        if (mMogaController != null)
        {
            mMogaController.onResume();
        }

        if (mAndroidGameControllerManager != null) {
            mAndroidGameControllerManager.onResume();
        }

        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onResume");


        GeneralUtilities.CallStaticClassMethod( "com.taltatia.mortar.Provider_AdColonyBackend", "onResume", Activity.class, this);

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.GameCircleManager", "onResume");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungCarnivalManager", "onResume");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.PribeLixManager", "onResume");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.MortarAmazonIAP", "onResume" );
        
        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.KTPlayAdaptor", "onResume");
        

        // Delivers a stored URI once per intent and clears it, so later resumes do not repeat it.
        if( s_uri != null )
        {
            MortarGameActivity.NotifyHandleOpenURL(s_uri);
            s_uri = null;
        }

        for (MortarActivityEventListener ael : s_activityListeners) {
            ael.OnMortarActivityResume( this );
        }

        // Notifiers are refreshed on every resume, so they always reference the resumed instance.
        for (ActivityNotifier notifier : s_activityNotifiers)
        {
            notifier.setActivity(this);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_FlurryBackend", "onStart");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleAndroidDelegate", "onStart");

        // Listeners get start in registration order, after the named helpers.
        for (MortarActivityEventListener ael : s_activityListeners) {
            ael.OnMortarActivityStart( this );
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GooglePlayBillingService", "onStop");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.Provider_FlurryBackend", "onStop");

        GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.GoogleAndroidDelegate", "onStop");

        // Listeners get stop in reverse registration order, matching onPause.
        ListIterator<MortarActivityEventListener> li = s_activityListeners.listIterator(s_activityListeners.size());
        while (li.hasPrevious()) {
            MortarActivityEventListener ael = li.previous();
            ael.OnMortarActivityStop( this );
        }
    }



    /**
     * setIntent is not called, so getIntent(), which restartApp copies, still returns the intent
     * that first launched the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        HandleOpenURL(intent);

        GeneralUtilities.CallStaticClassMethod( "com.taltatia.bricknet.GoogleDeepLinkService", "handleDeepLink", Intent.class, intent);
        GeneralUtilities.CallStaticClassMethod( "com.taltatia.mortar.MortarAmazonHeroWidget", "HandleIntent", Intent.class, intent);
        GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.PribeLixManager", "HandleIntent", Intent.class, intent );

        // bundle and bundleFromIntent are the same extras; bundle is what goes to PushReceived.
        Bundle bundle = intent.getExtras( );

        Log.i("com.taltatia.mortar","Checking intent for launch from Notification or URL, onNewIntent");

        boolean isFromPush = false;
        Bundle bundleFromIntent = intent.getExtras();
        if (bundleFromIntent != null)
        {
            // Any string under this key marks a launch from a notification, even an empty one. A
            // push takes precedence: when an intent has both the extra and a data URI,
            // LaunchedFromUrl is skipped. The URI stored by HandleOpenURL above is still delivered
            // on the next resume.
            String foundForPush = bundleFromIntent.getString("com.taltatia.mortar.fromNotification");
            if(foundForPush != null)
            {
                Log.i("com.taltatia.mortar","has fromNotification: " + foundForPush);
                isFromPush = true;

                NativeGameLib.PushReceived(bundle, false);
            }
            else
            {
                Log.i("com.taltatia.mortar","fromNotification is null");
            }
        }
        
        if(isFromPush == false)
        {
            Uri launchuri = intent.getData();
            if (launchuri == null) 
                Log.i("com.taltatia.mortar","launchuri is null");
            else
            {
                Log.i("com.taltatia.mortar","launchURI is: " + launchuri.toString());
                NativeGameLib.LaunchedFromUrl(launchuri.toString());
            }
        }

    }

    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus gain tells native code and the touch handler, then turns immersive mode back on,
        // since the system bars may have reappeared while focus was lost.
        if ( hasFocus == true ) {

            NativeGameLib.onFocusRetrieved();
            mView.getTouchInputHandler().onFocusRetrieved();
            SetImmersiveMode();
        }
        else {
            NativeGameLib.onFocusLost();
            mView.getTouchInputHandler().onFocusLost();
        }

    }

    @Override
    protected void onDestroy() {
        Log.i("com.taltatia.mortar","onDestroy called");
        super.onDestroy();
        // Unregistered on every path, because initGeTui registers it on every onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);

        // Teardown runs only when this instance ran the game. Listeners are destroyed in reverse
        // registration order, then the whole process is killed, which resets all static state,
        // including sActivity and the listener lists, before any later launch.
        if( !m_isLaunchingOtherActivity )
        {
            CleanupLicense();

            GeneralUtilities.CallStaticClassMethod("com.taltatia.bricknet.FacebookAndroid", "onDestroy");
            GeneralUtilities.CallStaticClassMethod("com.taltatia.mortar.SamsungIAPManager", "onDestroy");
            
            ListIterator<MortarActivityEventListener> li = s_activityListeners.listIterator(s_activityListeners.size());
            while (li.hasPrevious()) {
                MortarActivityEventListener ael = li.previous();
                ael.OnMortarActivityDestory( this );
            }

            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Returns 0 when either argument is null, or when getIdentifier finds no resource of that name
     * and type in this package.
     */
    final int getLocalResourceIdentifier( String str, String type )
    {
        if ( str != null && type != null) {
            return getResources().getIdentifier(str, type, getPackageName());
        }
        return 0;
    }

    /**
     * Treats the arguments as string resource names. If the message names a resource, the id-based
     * overload is used, with title id 0 when the title does not resolve. Otherwise raw strings are
     * shown: with title "a" and message "b" that are not resource names, the dialog shows title
     * "a" and message "Unknown license validation error message: b".
     */
    public final void failMarketCheck( String pszTitle, String pszMessage )
    {
        Log.e("taltatia.Mortar", "Market check failed, message: " + pszMessage);

        int titleID = getLocalResourceIdentifier(pszTitle, "string");
        int messageID = getLocalResourceIdentifier(pszMessage, "string");

        if ( messageID != 0 )
            failMarketCheck(titleID, messageID);
        else {
            failMarketCheck_RawStrings(titleID != 0 ? getResources().getString(titleID) : pszTitle,
                    "Unknown license validation error message: " + pszMessage );
        }
    }

    public final void failMarketCheck( int nTitleID, int nMessageID )
    {
        Log.e("taltatia.Mortar", "Market check failed, titleID: " + nTitleID + ", messageID: " + nMessageID);

        // Not cancelable, so the Quit button, which calls shutdownApp, is the only way out. A
        // title id of 0 leaves the dialog untitled.
        failMarketCheckDialogBuilder = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(nMessageID)
            .setOnKeyListener( new AlertDialogKeyListener() )
            .setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                shutdownApp();
            }
        });

        if ( nTitleID != 0 )
            failMarketCheckDialogBuilder.setTitle( nTitleID );

        // Dialog id 2 makes onCreateDialog create the dialog from failMarketCheckDialogBuilder, so
        // the builder must be stored before this call.
        showDialog( 2 );
    }

    private AlertDialog.Builder failMarketCheckDialogBuilder = null;
    private AlertDialog.Builder UpdateDialogBuilder = null;

    /**
     * Cancelable. The update button opens Marketplace as a URI with ACTION_VIEW. The play button
     * has an empty handler, so the standard AlertDialog dismissal just returns to the game.
     */
    public final void UpdateDialog(final String Marketplace )
    {
        UpdateDialogBuilder = new AlertDialog.Builder(this)
            .setTitle(R.string.new_version_title)
            .setMessage(R.string.new_version_body)
            .setOnKeyListener( new AlertDialogKeyListener() )
            .setCancelable(true)
            .setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Marketplace));
                startActivity(myIntent);
            }
        })
        .setNegativeButton(R.string.play_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
               
            }
        });

        showDialog( 3 );
    }

    /**
     * Same as the id-based version but with literal text; a null title leaves the dialog untitled.
     */
    public final void failMarketCheck_RawStrings( String pszTitle, String pszMessage )
    {
        failMarketCheckDialogBuilder = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(pszMessage)
            .setOnKeyListener( new AlertDialogKeyListener() )
            .setPositiveButton( R.string.quit_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                shutdownApp();
            }
        });

        if ( pszTitle != null)
            failMarketCheckDialogBuilder.setTitle( pszTitle );

        showDialog( 2 );
    }

    /**
     * Ids 0 to 3 are built in: the unlicensed and quit dialogs are built here, while ids 2 and 3
     * consume the builder stored by the failMarketCheck methods and UpdateDialog. Any other id is
     * looked up in MortarDialog.sDialogs.
     */
    @Override
    protected final Dialog onCreateDialog( int nDialogID ) {
        Dialog oDialog = null;

        switch ( nDialogID )
        {
        case 0:
            // UNLICENSED_DIALOG
            oDialog = new AlertDialog.Builder(this)
            .setTitle( R.string.unlicensed_dialog_title )
            .setMessage( R.string.unlicensed_dialog_body )
            .setCancelable( false )
            .setOnKeyListener( new AlertDialogKeyListener() )
            .setPositiveButton( R.string.buy_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                    startActivity(myIntent);

                    shutdownApp();
                }
            })
            .setNegativeButton( R.string.quit_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    shutdownApp();
                }
            })
            .create();
            break;

        // Both the Play button and cancelling, including BACK through AlertDialogKeyListener,
        // answer native code with false; only Quit answers true.
        case 1:
            // QUIT_DIALOG
            oDialog = new AlertDialog.Builder(this)
            .setTitle( R.string.quit_game_title )
            .setMessage( R.string.quit_game_body )
            .setOnKeyListener( new AlertDialogKeyListener() )
            .setCancelable( true )
            .setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface cDialog){
                    NativeGameLib.confirmQuitRequest(false);
                }})
            .setPositiveButton( R.string.quit_button, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int whichButton ) {
                    NativeGameLib.confirmQuitRequest(true);
                }
            })
            .setNegativeButton( R.string.play_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    NativeGameLib.confirmQuitRequest(false);
                }
            })
            .create();
            break;

        case 2:
            // FAIL_MARKET_CHECK_DIALOG
            oDialog = failMarketCheckDialogBuilder.create();
            failMarketCheckDialogBuilder = null;
            break;

        case 3:
            // UPDATE_DIALOG
            oDialog = UpdateDialogBuilder.create();
            UpdateDialogBuilder = null;
            break;

        default:
            // We didn't find the dialog in our builtin set, so it must be defined by the user.
            Log.i("taltatia.Mortar", "onCreate MortarDialog");
            // Returns null when no dialog is registered under this id.
            oDialog = MortarDialog.sDialogs.get( nDialogID );
            break;
        }
        return oDialog;
    }
    
    /**
     * Reports every key except HOME and BACK as consumed, so only those two reach the dialog's
     * default handling. BACK therefore cancels the cancelable dialogs and does nothing on the
     * non-cancelable ones.
     */
    private static class AlertDialogKeyListener implements DialogInterface.OnKeyListener {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_BACK:
                    return false;
            default:
                    return true;
            }
        }
    }

    /**
     * InitLicense, doLicenseCheck and CleanupLicense have empty bodies in this class, so calling
     * them has no effect unless a subclass overrides them.
     */
    void InitLicense()
    {

    }

    public void doLicenseCheck()
    {

    }

    void CleanupLicense()
    {

    }

    private class TextInputListenerTest implements TextInputListener
    {
        /**
         * Passes the committed text with its selection and composing ranges to native code
         * unchanged.
         */
        public void onCommitText(String text, int selectionStart, int selectionEnd, int composeStart, int composeEnd)
        {
            // ignore commit events without text
            if (text != null)
            {
                NativeGameLib.keyboardUpdateText(text, selectionStart, selectionEnd, composeStart, composeEnd);
            }
        }
    }

    /**
     * Opens url with ACTION_VIEW. Returns false only when no installed activity can handle the
     * intent, and true once the activity has started.
     */
    public boolean showWebHtml(String url) {

        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
            // No web browser found!
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is ever shown.
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only one permission is requested under this code, so only the first result is checked.
        // An empty result array, as when the request is interrupted, counts as a denial and
        // finishes the activity.
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("taltatia.Mortar", "Granted write external access for OBB!");
            } else {
                Log.e("taltatia.Mortar", "Denied write external for OBB!");
                finish();
            }
        }
    }

    public class ScreenReceiver extends BroadcastReceiver {

        /**
         * Screen-on is in the registered filter but falls through both checks, so it is ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF))
            {
                SoundStateManager.onRecieveScreenOff();
            }
            else if (action.equals(Intent.ACTION_USER_PRESENT))
            {
                SoundStateManager.onRecieveUserPresent();
            }
        }
    }

    /**
     * Bound by native code at runtime. NotifyHandleOpenURL is the only caller and catches the
     * Error thrown when it is not registered.
     */
    private static native void NotifyHandleOpenURLNative( String szUri );
}
