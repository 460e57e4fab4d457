/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (the service the app
 * subclasses to hear of token refreshes). Started with the action
 * com.google.firebase.INSTANCE_ID_EVENT, it calls onTokenRefresh once per start and stops.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
	public static final String INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

	public void onTokenRefresh()
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && INSTANCE_ID_EVENT.equals(intent.getAction()))
		{
			onTokenRefresh();
		}
		stopSelfResult(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
