/*
 * Keeps the application instance and a Handler in static fields so that code without a Context can
 * reach them; both are null until onCreate runs.
 */
package com.taltatia.mortar;

import android.app.Application;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

public class MortarApplication extends MultiDexApplication {
    private static Application s_context = null;
    public static Handler handler = null;
    public static Application getContext() {
        return s_context;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so the Handler posts to the main looper.
        handler = new Handler();
        s_context = this;
    }
}
