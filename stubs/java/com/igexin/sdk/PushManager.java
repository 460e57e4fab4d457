/*
 * Stand-in for the GeTui push SDK's com.igexin.sdk.PushManager. initialize starts the app's push
 * service (the service the SDK keeps its connection in) and gives this install a client id (random,
 * kept in the shared preferences file "getui"); registerPushIntentService names the app's service
 * that the SDK hands its results to. Each result is handed over the way the SDK does, by starting
 * that service with an intent: the client id as EXTRA_CLIENT_ID, a pushed message as
 * EXTRA_PAYLOAD (bytes) with EXTRA_TASK_ID and EXTRA_MESSAGE_ID. There is no GeTui server here:
 * receiveMessage stands for a message arriving over the connection (tests play the server).
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class PushManager
{
	public static final String EXTRA_CLIENT_ID = "com.igexin.sdk.clientid";
	public static final String EXTRA_PAYLOAD = "com.igexin.sdk.payload";
	public static final String EXTRA_TASK_ID = "com.igexin.sdk.taskid";
	public static final String EXTRA_MESSAGE_ID = "com.igexin.sdk.messageid";

	private static final PushManager s_instance = new PushManager();

	private Context mContext = null;
	private String mClientId = null;
	private Class<? extends Service> mIntentServiceClass = null;

	public static PushManager getInstance()
	{
		return s_instance;
	}

	public synchronized void initialize(Context context, Class<? extends Service> userServiceClass)
	{
		mContext = context.getApplicationContext();
		mContext.startService(new Intent(mContext, userServiceClass));

		SharedPreferences prefs = mContext.getSharedPreferences("getui", Context.MODE_PRIVATE);
		mClientId = prefs.getString("clientid", null);
		if (mClientId == null)
		{
			mClientId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", mClientId).apply();
		}

		if (mIntentServiceClass != null)
		{
			HandOver(new Intent().putExtra(EXTRA_CLIENT_ID, mClientId));
		}
	}

	public synchronized void registerPushIntentService(Context context, Class<? extends Service> userIntentServiceClass)
	{
		mIntentServiceClass = userIntentServiceClass;
		if (mClientId != null)
		{
			HandOver(new Intent().putExtra(EXTRA_CLIENT_ID, mClientId));
		}
	}

	/**
	 * A transparent message pushed to this client. It is dropped before initialize or
	 * with no intent service registered.
	 */
	public synchronized void receiveMessage(String taskId, String messageId, byte[] payload)
	{
		if (mContext == null || mIntentServiceClass == null)
		{
			Log.w("PushManager", "message " + messageId + " dropped: push SDK not ready");
			return;
		}
		HandOver(new Intent().putExtra(EXTRA_PAYLOAD, payload).putExtra(EXTRA_TASK_ID, taskId).putExtra(EXTRA_MESSAGE_ID, messageId));
	}

	private void HandOver(Intent intent)
	{
		intent.setClass(mContext, mIntentServiceClass);
		mContext.startService(intent);
	}
}
