package com.abc.abc.getui;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.igexin.sdk.PushManager;

import java.nio.charset.Charset;

/**
 * Receives what the GeTui push SDK hands over (PushManager.registerPushIntentService): this
 * install's client id and pushed messages. Each is broadcast locally as
 * com.abc.abc.getui.BROADCAST, with the extras "clientid", or "payload", "taskid" and "messageid",
 * for MyReceiver to hand on to the game.
 */
public class IntentService extends android.app.IntentService
{
    public static final String ACTION_BROADCAST = "com.abc.abc.getui.BROADCAST";

    public IntentService()
    {
        super("GeTuiIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        Intent broadcast = new Intent(ACTION_BROADCAST);

        String clientId = intent.getStringExtra(PushManager.EXTRA_CLIENT_ID);
        byte[] payload = intent.getByteArrayExtra(PushManager.EXTRA_PAYLOAD);
        if (clientId != null)
        {
            Log.d("GeTui", "onReceiveClientId -> clientid = " + clientId);
            broadcast.putExtra("clientid", clientId);
        }
        else if (payload != null)
        {
            String data = new String(payload, Charset.forName("UTF-8"));
            Log.d("GeTui", "onReceiveMessageData -> payload = " + data);
            broadcast.putExtra("payload", data);
            broadcast.putExtra("taskid", intent.getStringExtra(PushManager.EXTRA_TASK_ID));
            broadcast.putExtra("messageid", intent.getStringExtra(PushManager.EXTRA_MESSAGE_ID));
        }
        else
        {
            return;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
