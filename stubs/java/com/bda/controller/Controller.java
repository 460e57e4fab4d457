/*
 * Stand-in for the MOGA controller SDK (com.bda.controller). The SDK gets its controller from the
 * MOGA service app; here a controller is connected only while that service is installed and
 * bound, so on a device without it there is none.
 */
package com.bda.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;

public class Controller
{
    public static final int STATE_CONNECTION = 1;

    public static final int ACTION_DISCONNECTED = 0;
    public static final int ACTION_CONNECTED = 1;

    static final String SERVICE_ACTION = "com.bda.controller.IControllerService";

    private Context mContext;
    private ControllerListener mListener = null;
    private Handler mHandler = null;
    private boolean mConnected = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            SetConnected(true);
        }

        public void onServiceDisconnected(ComponentName name) {
            SetConnected(false);
        }
    };

    private Controller(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static Controller getInstance(Context context)
    {
        return new Controller(context);
    }

    /**
     * Binds to the MOGA service. False when it is not installed.
     */
    public boolean init()
    {
        Intent intent = new Intent(SERVICE_ACTION);
        ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null)
        {
            return false;
        }
        intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        return mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void setListener(ControllerListener listener, Handler handler)
    {
        mListener = listener;
        mHandler = handler;
    }

    public int getState(int state)
    {
        if (state == STATE_CONNECTION)
        {
            return mConnected ? ACTION_CONNECTED : ACTION_DISCONNECTED;
        }
        return 0;
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    private void SetConnected(boolean connected)
    {
        mConnected = connected;
        final ControllerListener listener = mListener;
        final StateEvent event = new StateEvent(STATE_CONNECTION, connected ? ACTION_CONNECTED : ACTION_DISCONNECTED);
        if (listener != null && mHandler != null)
        {
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onStateEvent(event);
                }
            });
        }
    }
}
