/*
 * Wraps Google Play services location clients for callers in this package. It offers builders that
 * add the LocationServices API, and a connect helper that logs connection events under the
 * caller's class name and hands the connected client back. It also offers a one-shot
 * last-known-location lookup and a five-second freshness check that location listeners share. Each
 * helper builds its own client. Only getLastLocation disconnects the client it made; clients from
 * connectLocationServices are left to the GoogleApiWrapper receiver.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.Calendar;

public class GeoHelper {

    /**
     * Returns an unconnected client; the caller must call connect() and gets results through the
     * two supplied listeners.
     */
    public static GoogleApiClient buildGoogleApiClient(Context context, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
        return new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Receives the client once it has connected, so the implementer can issue location calls on
     * it.
     */
    public interface GoogleApiWrapper{
        void connected(GoogleApiClient apiClient);

    }

    /**
     * callingObject is read only for its simple class name in log lines, and every callback reads
     * it, so it must not be null.
     */
    public static void connectLocationServices(final Context context, final Object callingObject, final GoogleApiWrapper locationServiceApi){

        final GoogleApiClient googleApiClient =
                new GoogleApiClient.Builder(context).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        logOnConnectionFailed(callingObject.getClass().getSimpleName(), connectionResult);
                    }
                })
                        .addApi(LocationServices.API)
                        .build();



        // Callbacks are registered before connect() below, so onConnected is in place when the
        // connection completes; it hands the wrapper the same client instance.
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                logOnConnected(callingObject.getClass().getSimpleName());
                locationServiceApi.connected(googleApiClient);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                logOnConnectionSuspended(callingObject.getClass().getSimpleName(), cause);

            }

        });
        // The connection is asynchronous; this method returns before any callback runs.
        googleApiClient.connect();

    }



    public static void logOnConnected(String className) {
        Logger.v(className + " connected");
    }


    public static void logOnConnectionSuspended(String className, int cause) {
        Logger.v(className + " connection suspended, error code:" + cause);
    }


    public static void logOnConnectionFailed(String className, ConnectionResult connectionResult) {
        Logger.d(className + " connection failed:" + connectionResult);
    }
    /**
     * Sometimes the system will return an old location. isFreshLocation returns true if location
     * isnt too old to process.
     * <p/>
     * For api >= 17, use elapsedRealTimeNanos to get the age elapsed since location was recorded
     * and boot.
     * <p/>
     * For api < 17, get the time since Epoch from the location, and compare it to now.
     */
    static boolean isFreshLocation(Location location) {
        boolean freshEnough = true;
        // JELLY_BEAN_MR1 is API 17. From there on, age is measured on the monotonic
        // elapsed-realtime clock, so wall-clock changes do not affect it. Example: a fix stamped
        // at 10.0 s of uptime is fresh at 14.9 s and stale from 15.0 s, because the test is
        // greater-or-equal against a 5 s window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long locationElapsedNanos = location.getElapsedRealtimeNanos();
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            // Integer division truncates, so an age of 4.9 s logs as 4.
            Logger.v("Location age " + (nowNanos - locationElapsedNanos) / 1000000000 + " seconds old");
            if (nowNanos >= locationElapsedNanos + 5000000000L)
                freshEnough = false;
        } else {
            long locationTime = location.getTime();
            // Older APIs compare wall-clock milliseconds with the fix's UTC time against the same
            // 5000 ms window, so a device clock change shifts the result.
            if (Calendar.getInstance().getTimeInMillis() >= locationTime + 5000)
                freshEnough = false;
        }
        return freshEnough;
    }

    public interface LocationCallback{
        void onLocation(Location location);
    }

    public static void getLastLocation(Context context, final LocationCallback callback){
        // A one-element array lets the anonymous callbacks reach the client that the same
        // expression creates.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] =  buildGoogleApiClient(context, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // The client is disconnected only after the callback returns, so the callback runs
                // while it is still connected.
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(client[0]);
                callback.onLocation(lastLocation);
                client[0].disconnect();
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        }, new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                // A failed connection reports null, so callers must handle a null location;
                // suspension does nothing here.
                callback.onLocation(null);
            }
        });

        client[0].connect();

    }

}
