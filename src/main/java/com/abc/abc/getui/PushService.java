package com.abc.abc.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the GeTui push SDK is started in (PushManager.initialize). It keeps the push
 * connection's process alive, so it asks to be restarted when the system stops it.
 */
public class PushService extends Service
{
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
