/*
 * Checks that Reachability follows the connectivity state Robolectric's ConnectivityManager shadow
 * reports. The test connects Wi-Fi, then only mobile, then nothing, and checks the codes
 * getReachability returns: 1, 2 and 0. isOnline is polled until it matches, because an answer can
 * lag behind a network change.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ReachabilityTest
{
    private static NetworkInfo network(int type, boolean connected)
    {
        // Both the detailed state and the plain state follow the connected flag. Subtype 0 and
        // available=true are fixed.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    // checks run in the background and a call answers with the last finished check
    private static boolean settledOnline(boolean expected) throws InterruptedException
    {
        // The deadline is 5 seconds, polled every 10 ms. The last value is returned even on
        // timeout, so the assertion reports what was actually seen.
        long end = System.currentTimeMillis() + 5000;
        while (Reachability.isOnline() != expected && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return Reachability.isOnline();
    }

    @Test
    public void reachabilityFollowsTheNetworks() throws Exception
    {
        ShadowConnectivityManager networks = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        // This first check is made straight after Wi-Fi connects, without waiting for a background
        // check.
        assertEquals(1, Reachability.getReachability());

        networks.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, true));
        assertTrue(settledOnline(true));
        // With Wi-Fi down and mobile up, the code becomes 2.
        assertEquals(2, Reachability.getReachability());

        networks.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        assertFalse(settledOnline(false));
        // With no network connected, the code is 0.
        assertEquals(0, Reachability.getReachability());
    }
}
