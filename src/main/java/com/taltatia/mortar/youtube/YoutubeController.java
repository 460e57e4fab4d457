package com.taltatia.mortar.youtube;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.taltatia.mortar.MortarGameActivity;
import com.taltatia.mortar.NativeGameLib;

/**
 * Interface for interacting with the YouTube video player.
 */
interface YoutubeController 
{
    /**
     * Initialize the Youtube controller.
     * @param developerId YouTube developer ID (ignored by the fallback controller).
     */
    void Initialize(String developerId);
    
    /**
     * Clean up the Youtube controller on exit.
     */
    void Destroy();
    
    /**
     * Start playing the given YouTube video
     * @param videoId YouTube video ID
     */
    void PlayVideo(String videoId);
    
    void HidePlayer();
    
    /**
     * Error types supported by this class.
     */
    static enum PlayerError 
    {
    	/**
    	 * Controller initialization failed
    	 */
        PE_FailedToInitialize, 
        
        /**
         * Failed to play video
         */
        PE_FailedToLoadVideo, 
        
        /**
         * Unknown error.
         */
        PE_UnkownError
    }

    /**
     * Factory class for obtaining {@link YoutubeController} instances
     */
    static class Factory
    {
        /**
         * True when the package manager knows the package, and its version is then logged.
         * NameNotFoundException means not installed and gives false.
         */
        private static boolean isPackageInstalled(String packagename, Context context) 
        {
            PackageManager pm = context.getPackageManager();
            try 
            {
                PackageInfo info = pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                Log.i("YouTube", "YouTube Version Code: " + info.versionCode);
                Log.i("YouTube", "YouTube Version Name: " + info.versionName);
                return true;
            } 
            catch (PackageManager.NameNotFoundException e) 
            {
                return false;
            }
        }

        /**
         * Factory method for obtaining {@link YoutubeController} instances.
         * It will use the YouTube app's API if the app is installed, otherwise falls back to an http based controller
         * @param ownerPointer    native pointer to the owning component
         * @return YoutubeController
         */
        public static YoutubeController CreateYoutubeController(long ownerPointer)
        {
            // The choice is made on every creation. The API controller is used only when the
            // YouTube app package is found.
            boolean libInstalled = isPackageInstalled("com.google.android.youtube", MortarGameActivity.sActivity);
            return libInstalled ? new YoutubeControllerAPI(ownerPointer) : new YoutubeControllerFallback(ownerPointer);
        }

        /**
         * Callback method for reporting native errors
         * @param nativePointer	 	pointer to the native component that owns the {@link YoutubeController}
         * @param error       Error code.
         */
        public static void ReportNativeError(final long nativePointer, PlayerError error)
        {
            // The native call is made while holding NativeGameLib's sync object, so it never
            // overlaps other code that holds that lock.
            synchronized(NativeGameLib.GetSyncObj())
            {
                // The ordinal is the error code passed to native code: PE_FailedToInitialize 0,
                // PE_FailedToLoadVideo 1, PE_UnkownError 2. Reordering or inserting constants
                // changes these codes.
                native_ReportNativeError(nativePointer, error.ordinal());
            }
        }

        static native void native_ReportNativeError(long nativePointer, int error);
    }
}
