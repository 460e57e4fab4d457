package com.taltatia.mortar;

import android.os.Handler;

/**
 * The game activity and a handler on the UI thread, set by MortarGameActivity.onCreate on its game
 * path, for the support classes that post work to the UI thread.
 */
public class Advertising
{
    public static MortarGameActivity activity = null;

    public static Handler handler = null;
}
