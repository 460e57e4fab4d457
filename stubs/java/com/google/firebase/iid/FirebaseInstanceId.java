/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (the app instance's
 * messaging token). The token is made from random bytes on first use and kept for the life of the
 * process; a token change reaches the app through its FirebaseInstanceIdService, which the
 * platform starts with the action com.google.firebase.INSTANCE_ID_EVENT.
 */
package com.google.firebase.iid;

import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId s_instance = new FirebaseInstanceId();

	private String mToken = null;

	public static FirebaseInstanceId getInstance()
	{
		return s_instance;
	}

	public synchronized String getToken()
	{
		if (mToken == null)
		{
			byte[] bytes = new byte[96];
			new SecureRandom().nextBytes(bytes);
			mToken = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		}
		return mToken;
	}
}
