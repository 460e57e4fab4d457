/*
 * Handles Firebase token refresh by reading the new instance ID token, logging it, and notifying
 * native code through native_onTokenRefresh while holding the NativeGameLib sync object. The token
 * itself is not passed to the native call.
 */
package com.taltatia.mortar;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class TaltatiaFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("com.taltatia.mortar.Firebase", "Firebase Refreshed token: " + refreshedToken);

        synchronized (NativeGameLib.GetSyncObj()) {
            native_onTokenRefresh();
        }

        Log.d("com.taltatia.mortar.Firebase", "Firebase Refreshed token2: " + refreshedToken);
    }
    /**
     * Implemented in a native library; it takes no arguments.
     */
    private static native void native_onTokenRefresh();
}
