package com.taltatia.mortar;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the per-frame lifecycle from the rendering callbacks: staged system init, one-time game
 * init, then native steps, with key events queued from elsewhere.
 */
public class GameManager
{
    // Stages of system initialization, advanced in order
    private enum InitializationState
    {
        Uninitialized,
        DoDevicePropertiesInit,
        FinializeInit,
        Initialized
    };


    private MortarGameActivity mActivity = null;
    private Context mContext = null;
    /**
     * Locked on itself in RegisterKeyEvent and Render because events may be added while a frame
     * drains the list.
     */
    private List<KeyEvent> mKeyEvents = new ArrayList<KeyEvent>();

    // System initialization state, advanced during the rendering passes
    private InitializationState mSystemInitializeState = InitializationState.Uninitialized;
    private DevicePropertiesInitTask mDevicePropertiesInitTask = null;

    // Current screen dimensions
    private int mWidth = 40;
    /**
     * Fallback size, used only if no surface change arrives before FinializeInit passes the size
     * to native code.
     */
    private int mHeight = 40;

    private boolean isFinished = false;
    private boolean isGameInitialized = false;

    /**
     * While true, Render calls onResumeStep instead of step, and queued key events are kept but
     * not delivered.
     */
    private boolean mIsResuming = false;

    public GameManager(Context context, MortarGameActivity activity)
    {
        mContext = context;
        mActivity = activity;
    }

    /**
     * Moves to the next enum constant by ordinal, so the enum's declaration order is the init
     * order. Must not be called in Initialized: there is no next value and the array index throws.
     */
    private void IncrementSystemInitState()
    {
        mSystemInitializeState = InitializationState.values()[mSystemInitializeState.ordinal() + 1];
    }

    public void RegisterKeyEvent(KeyEvent event)
    {
        synchronized(mKeyEvents)
        {
            mKeyEvents.add(event);
        }
    }

    /**
     * Hands native code the APK path and directory paths, each ending in "/". The save dir falls
     * back to dataDir + "/files/" when getFilesDir is null or can't be created. The cache and
     * external dirs are passed as null instead.
     */
    private void initFileSystem( Context context )
    {
        ApplicationInfo appInfo = context.getApplicationInfo();

        String appSaveDirPath = null;
        File appSaveDir = context.getFilesDir();
        if( appSaveDir == null || (!appSaveDir.exists() && !appSaveDir.mkdirs()) )
        {
            appSaveDirPath = appInfo.dataDir + "/files/";
            // TODO: Further error recovery?
        }
        else
            appSaveDirPath = appSaveDir.getAbsolutePath() + "/";
        Log.i("taltatia.Mortar.info","Save file dir:  " + appSaveDirPath);

        String appCacheDirPath = null;
        File appCacheFileDir = context.getCacheDir();
        if( appCacheFileDir == null || (!appCacheFileDir.exists() && !appCacheFileDir.mkdirs()) )
        {
            Log.i("taltatia.Mortar.info","Cache file dir: <NONE>");
            // TODO: Further error recovery?
        }
        else
        {
            appCacheDirPath = appCacheFileDir.getAbsolutePath() + "/";
            Log.i("taltatia.Mortar.info","Cache file dir: " + appCacheDirPath);
        }

        String externalStorageDirPath = null;
        File externalStorageDir = Environment.getExternalStorageDirectory();
        if( externalStorageDir == null || (!externalStorageDir.exists() && !externalStorageDir.mkdirs()) )
        {
            Log.i("taltatia.Mortar.info","External storage dir: <NONE>");
            // TODO: Further error recovery?
        }
        else
        {
            externalStorageDirPath = externalStorageDir.getAbsolutePath() + "/";
            Log.i("taltatia.Mortar.info","External storage dir: " + externalStorageDirPath);
        }

        // Arbitrarily set bSupportsMultipleInputStreams to false.  Should
        // probably check and see if this is supportable at some point.
        final boolean bSupportsMultipleInputStreams = false;
        
        NativeGameLib.InitFileManager(appInfo.sourceDir,
                appSaveDirPath,
                appCacheDirPath,
                externalStorageDirPath,
                bSupportsMultipleInputStreams);
    }

    // We don't have an opengl context from the GameManager constructor. Some initialization tasks
    // depend on that context, so we have to wait until the first rendering pass to handle them
    public boolean SystemInit(GL10 gl)
    {
        boolean bResult = true;

        // Each completed stage advances and recurses, so one call runs through every stage that
        // can finish now. Only the wait on the async task returns false, which makes Render skip
        // the frame.
        switch(mSystemInitializeState)
        {
            case Uninitialized:
                {
                    // Start up all the interface pointers for the backend modules, which are highly dependent on them
                    // TODO: These might need destroying and NULL-ing, in the event that they're added AFTER
                    // the system has been initialized, but before it's been restarted.

                    try
                    {
                        // initialize=true runs the class's static initializer. Any failure,
                        // including the class being absent, is ignored.
                        Class.forName("com.taltatia.mortar.KeyStore", true, getClass().getClassLoader());
                    }
                    catch (Throwable t) {}

                    try
                    {
                        Class.forName("com.taltatia.mortar.Provider_MoPubBackend", true, getClass().getClassLoader());
                    }
                    catch (Throwable t) {}


                    // FixedFunction
                    if(NativeGameLib.GLESVersion() == 1)
                    {
                        // Disable vertex arrays to start with
                        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
                        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                    }

                    // Winding order of polygons.  Also compatible with iPhone (should be)
                    gl.glFrontFace(GL10.GL_CCW);

                    // Disable certain GL features we will never use (so no need checking state during rendering)
                    gl.glDisable(GL10.GL_BLEND);
                    gl.glDisable(GL10.GL_CULL_FACE);

                    // Start device properties async init
                    mDevicePropertiesInitTask = new DevicePropertiesInitTask();
                    // Runs InitDeviceProperties off this thread. The next state polls it each
                    // frame instead of blocking rendering.
                    mDevicePropertiesInitTask.execute();

                    IncrementSystemInitState();
                    bResult = SystemInit(gl);

                    break;
                }
            case DoDevicePropertiesInit:
                {
                    if(mDevicePropertiesInitTask.getStatus() == AsyncTask.Status.FINISHED)
                    {
                        mDevicePropertiesInitTask = null;

                        IncrementSystemInitState();
                        bResult = SystemInit(gl);
                    }
                    else
                    {
                        bResult = false;
                    }

                    break; 
                }
            case FinializeInit:
                {
                    // Initialize the file system
                    initFileSystem( mContext );

                    Log.i("taltatia.Mortar","Current Language: "+ Locale.getDefault().getLanguage());                
                    // Uses the latest size from onSurfaceChanged, or 40x40 if none has arrived
                    // yet.
                    NativeGameLib.SystemInit( mWidth, mHeight, Locale.getDefault().getLanguage() );

                    mActivity.doLicenseCheck();

                    // Key events queued before init finished are discarded, not sent.
                    synchronized (mKeyEvents)
                    {
                        mKeyEvents.clear();
                    }

                    IncrementSystemInitState();
                    bResult = SystemInit(gl);

                    break;
                }
            case Initialized:
                {
                    // Already initialized
                    break;
                }
            default:
                {
                    // Reachable only if an enum constant has no case here.
                    throw new Error("Something really bad has happened and our system initialization state is completely busted");
                }
        }

        // Return true if system is initialized
        return bResult;
    }

    public void GameInit()
    {
        // Repeat calls are no-ops. Controller hooks run only after native GameInit.
        if(!isGameInitialized)
        {
            NativeGameLib.GameInit();
            isGameInitialized = true;

            if (mActivity.mMogaController != null) {
                mActivity.mMogaController.onPostGameInit();
            }

            if (mActivity.mAndroidGameControllerManager != null) {
                mActivity.mAndroidGameControllerManager.onPostGameInit();
            }
        }
    }

    public void Render(GL10 gl)
    {
        // Once step fails or a restart is requested, this object makes no further native calls.
        if(!isFinished)
        {
            if(SystemInit(gl))
            {
                if(!isGameInitialized)
                {
                    GameInit();
                }

                // Rendering context pre-overrides that cannot be removed.  If we see bugs where
                // these properties are being messed up then we can put them in the native side.
                gl.glFrontFace(GL10.GL_CCW);
                gl.glEnable(GL10.GL_CULL_FACE);
                gl.glCullFace(GL10.GL_BACK);
                gl.glEnable(GL10.GL_DEPTH_TEST);

                if(!mIsResuming)
                {
                    // Pass outstanding key events
                    synchronized (mKeyEvents)
                    {
                        for(KeyEvent ke : mKeyEvents)
                            NativeGameLib.keyEvent(ke.getKeyCode(), ke.getAction()==KeyEvent.ACTION_DOWN, (ke.getFlags() &KeyEvent.FLAG_CANCELED) !=0, ke.getDeviceId());

                        mKeyEvents.clear();
                    }

                    if(!NativeGameLib.step())
                    {
                        mActivity.shutdownApp();
                        isFinished = true;
                    }

                    if(NativeGameLib.gameRequestedQuit())
                    {
                        // showDialog must run on the UI thread, not the rendering thread calling
                        // this.
                        mActivity.runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mActivity.showDialog( 1 );
                                }
                            });
                    }

                    if(NativeGameLib.gameRequestedRestart())
                    {
                        mActivity.restartApp();
                        isFinished = true;
                    }
                }
                else
                {
                    // Stays in resume mode until native code returns false.
                    mIsResuming = NativeGameLib.onResumeStep();
                }
            }
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Keep the most up to date screen size values
        mWidth = width;
        mHeight = height;


        // If we're already initialized, immediately update the native side
        if(mSystemInitializeState == InitializationState.Initialized)
        {
            NativeGameLib.SystemInit( mWidth, mHeight, Locale.getDefault().getLanguage() );
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // The OpenGL device has been lost/freed, since we're recreating the surface

        // If we are already initialized
        if(mSystemInitializeState == InitializationState.Initialized)
        {
            // We've set this flag so we can pause the game at the point where this 
            // first RunOneFrame call occurs.
            mIsResuming = true;

            // Get resource id for loading splash screen (re-use it for the pause splash)
            SplashScreen.RawPixelData rawSplash = new SplashScreen.RawPixelData();
            rawSplash.Load( mContext, R.raw.splash);

            NativeGameLib.onResume( rawSplash.Pixels, rawSplash.Width, rawSplash.Height, rawSplash.HasAlpha );

            // The GL context has just been created, so we need to relink the sound pool
            SoundStateManager.onResume();
        }
    }

    // Loads up the device properties
    private static class DevicePropertiesInitTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            com.taltatia.mortar.NativeGameLib.InitDeviceProperties();

            return null;
        }
    }
}
