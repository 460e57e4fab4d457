package com.abc.abc.getui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.taltatia.mortar.NativeGameLib;

/**
 * Registered locally by MortarGameActivity.initGeTui for com.abc.abc.getui.BROADCAST, which
 * IntentService sends. A pushed message goes to the game as a push received while it runs; the
 * client id is only logged. Every activity instance registers one of these, so messages reach the
 * game only through the receiver of an activity that is not finishing.
 */
public class MyReceiver extends BroadcastReceiver
{
    private final Context mContext;

    public MyReceiver(Context context)
    {
        mContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        if (extras.containsKey("clientid"))
        {
            Log.i("GeTui", "GeTui client id: " + extras.getString("clientid"));
        }
        else if (extras.containsKey("payload"))
        {
            if (mContext instanceof Activity && ((Activity) mContext).isFinishing())
                return;

            Log.i("GeTui", "GeTui message " + extras.getString("messageid") + ": " + extras.getString("payload"));
            synchronized (NativeGameLib.GetSyncObj())
            {
                NativeGameLib.PushReceived(extras, false);
            }
        }
    }
}
