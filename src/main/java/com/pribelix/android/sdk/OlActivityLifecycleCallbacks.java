/*
 * Forwards each activity's resume and pause to the session service of the library instance for
 * that activity. The other lifecycle callbacks do nothing.
 */
package com.pribelix.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by init when auto activity tracking is on: every activity's resume and pause drive
 * the session.
 */
public class OlActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        // The library instance is looked up through getInstance on every callback, so no session
        // service is held here between resume and pause.
        OlAndroidLibrary.getInstance(activity).getSessionService().registerResume(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        OlAndroidLibrary.getInstance(activity).getSessionService().registerPause(activity);
    }

    /**
     * Only resume and pause reach the session. The remaining callbacks stay empty to satisfy the
     * interface.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
