/*
 * On connection, requests high-accuracy updates every second. It delivers the first fix that is
 * under five seconds old with a reported accuracy of at most 66 m, then disconnects the client.
 * The caller must fill the client array and the callback fields before the client connects.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

final class LocationUpdatesCallbacks implements GoogleApiClient.ConnectionCallbacks {
    GoogleApiClient[] client;
    GeoHelper.LocationCallback callback;
    private boolean located;

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        // The request expires after 60 s. If no update passes both checks by then, the client is
        // disconnected and the callback gets null, as for a failed connection.
        mLocationRequest.setExpirationDuration(60*1000);

        LocationServices.FusedLocationApi.requestLocationUpdates(client[0], mLocationRequest, new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                boolean freshEnough = GeoHelper.isFreshLocation(location);
                // The test is written as not-greater-than, so 66.0 passes and 66.1 fails.
                boolean accurateEnough = !(location.getAccuracy() > 66);

                if (freshEnough && accurateEnough) {
                    // located is set before removal completes, so the timer cannot report null
                    // once a fix has qualified.
                    located = true;
                    PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(client[0], this);
                    pendingResult.setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            // Disconnect and delivery wait for the removal result, so the listener
                            // is unregistered first.
                            client[0].disconnect();
                            callback.onLocation(location);
                        }
                    });
                }
            }
        });
        // The timeout is posted to the main looper, so it runs on the main thread whichever thread
        // called onConnected.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!located) {
                    client[0].disconnect();
                    callback.onLocation(null);
                }
            }
        }, 60*1000);
    }

    @Override
    public void onConnectionSuspended(int i) {}

}
