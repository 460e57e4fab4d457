package com.taltatia.mortar;

import android.app.Activity;

/**
 * Registered in MortarGameActivity.s_activityNotifiers; told the current activity on every resume.
 */
public interface ActivityNotifier
{
    void setActivity(Activity activity);
}
