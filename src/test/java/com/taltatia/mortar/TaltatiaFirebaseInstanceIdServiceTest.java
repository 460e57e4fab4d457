/*
 * Checks, under Robolectric, that a token refresh intent delivered to
 * TaltatiaFirebaseInstanceIdService ends in exactly one recorded native_onTokenRefresh engine
 * call. The game is started through LaunchedGame before the service runs, and the recorded calls
 * are then read back by name.
 */
package com.taltatia.mortar;

import static com.taltatia.mortar.LaunchedGame.engineCalls;
import static com.taltatia.mortar.LaunchedGame.list;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaltatiaFirebaseInstanceIdServiceTest
{
    @Test
    public void tokenRefreshReachesTheEngine()
    {
        LaunchedGame.start();
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage("com.taltatia.fruitninjafree");
        // create() runs the service's onCreate before startCommand, as the system does;
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(TaltatiaFirebaseInstanceIdService.class, refresh).create().startCommand(0, 1);
        assertEquals(list("native_onTokenRefresh()"), engineCalls("native_onTokenRefresh"));
    }
}
