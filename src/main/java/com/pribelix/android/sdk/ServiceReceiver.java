/*
 * Receives broadcasts and forwards each one, with its action kept, to OLService through
 * startWakefulService, which holds a wake lock until OLService completes the intent. A null intent
 * or action is logged and not forwarded.
 */
package com.pribelix.android.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pribelix.android.sdk.exception.LibraryException;
import com.pribelix.android.sdk.internal.log.Logger;

public class ServiceReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if(intent == null) {
                throw new LibraryException("Null intent received");
            }
            final String action = intent.getAction();
            if(action == null) {
                throw new LibraryException("Null action received for intent:" + intent);
            }

            ComponentName cName = new ComponentName(context.getPackageName(),
                    OLService.class.getName());
            // setComponent sends the intent to OLService in this app's own package, whatever
            // component it first named.
            startWakefulService(context, intent.setComponent(cName));

        } catch(Exception e) {
            Logger.e("Exception thrown during OLService set up.", e);
        } finally {
            // In finally, so the broadcast result is OK even when forwarding failed.
            setResultCode(Activity.RESULT_OK);
        }
    }

}
