/*
 * Lets other code follow the game activity once registered: each method is named for the lifecycle
 * step or activity result it reports, and each is handed the activity itself.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the game activity's lifecycle once registered with
 * MortarGameActivity.RegisterMortarActivityEventListener.
 */
public interface MortarActivityEventListener
{
    void OnMortarActivityStart(Activity activity);

    void OnMortarActivityResume(Activity activity);

    void OnMortarActivityPause(Activity activity);

    void OnMortarActivityStop(Activity activity);

    void OnMortarActivityDestory(Activity activity);

    void OnMortarActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
