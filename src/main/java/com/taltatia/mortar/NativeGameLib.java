package com.taltatia.mortar;

import android.os.Bundle;
import android.util.Log;

/**
 * The bridge to the native game engine (libmortar). Every call into the engine is a static native
 * method here; the engine's callbacks into Java live in the classes that own them.
 */
public class NativeGameLib
{
    /**
     * Calls made into the engine from threads other than the rendering thread hold this object,
     * as does the renderer while it runs a frame, so they never reach the engine at the same time.
     */
    private static final Object s_syncObj = new Object();

    private static boolean s_libraryLoaded = false;

    public static Object GetSyncObj()
    {
        return s_syncObj;
    }

    /**
     * Loads the engine library once. A missing library is logged and not thrown; the native calls
     * then fail with UnsatisfiedLinkError when they are made.
     */
    public static void TryLoadGameLibrary()
    {
        synchronized (s_syncObj)
        {
            if (s_libraryLoaded)
            {
                return;
            }

            try
            {
                System.loadLibrary("mortar");
                s_libraryLoaded = true;
            }
            catch (UnsatisfiedLinkError e)
            {
                Log.e("taltatia.Mortar", "Failed to load the game library, reason: " + e.getMessage());
            }
            catch (SecurityException e)
            {
                Log.e("taltatia.Mortar", "Failed to load the game library, reason: " + e.getMessage());
            }
        }
    }

    // Lifecycle
    public static native void onPause();
    public static native void saveOnExit();
    public static native void onResume(byte[] splashPixels, int width, int height, boolean hasAlpha);
    public static native boolean onResumeStep();
    public static native void onFocusRetrieved();
    public static native void onFocusLost();

    // Launches
    public static native void PushReceived(Bundle bundle, boolean isLaunch);
    public static native void LaunchedFromUrl(String url);

    // Initialisation and frames
    public static native void InitDeviceProperties();
    public static native void InitFileManager(String apkPath, String saveDir, String cacheDir, String externalDir, boolean supportsMultipleInputStreams);
    public static native int GLESVersion();
    public static native void SystemInit(int width, int height, String language);
    public static native void GameInit();
    public static native boolean step();
    public static native boolean gameRequestedQuit();
    public static native boolean gameRequestedRestart();
    public static native void confirmQuitRequest(boolean quit);

    // Input
    public static native void keyEvent(int keyCode, boolean down, boolean canceled, int deviceId);
    public static native void touchEvent(int action, int pointerId, float x, float y);
    public static native void motionEvent(int deviceId, int axis, float value);
    public static native void controllerConnected(int deviceId, boolean connected);

    // Soft keyboard
    public static native void keyboardUpdateText(String text, int selectionStart, int selectionEnd, int composeStart, int composeEnd);
    public static native void keyboardProcessCancelled();
    public static native boolean keyboardProcessDone();

    // Sound
    public static native void pauseAudioSL();
    public static native void resumeAudioSL();
}
