/*
 * Stand-in for Google Play services' FusedLocationProviderApi (LocationServices.FusedLocationApi:
 * the last location and location update requests). Only the members the project uses. Locations
 * come from the platform's LocationManager: high-accuracy requests from its GPS provider, all
 * others from its passive provider; listener updates arrive on the main thread, and PendingIntent
 * requests are the platform's own (the location under LocationManager.KEY_LOCATION_CHANGED).
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    /** The platform listener that serves each listener request. */
    private final Map<LocationListener, android.location.LocationListener> requests =
            new HashMap<LocationListener, android.location.LocationListener>();

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest location any provider has, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location last = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getElapsedRealtimeNanos() > last.getElapsedRealtimeNanos())) {
                last = location;
            }
        }
        return last;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        final LocationManager locationManager = locationManager(client);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        synchronized (requests) {
            android.location.LocationListener previous = requests.put(listener, platformListener);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
        }
        // Listener updates always go to the main looper here, whatever thread calls this, unlike
        // Play services, which delivers them on the calling thread's Looper.
        locationManager.requestLocationUpdates(request.getProvider(), request.getMinTime(),
                request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
        if (request.getExpirationDuration() != Long.MAX_VALUE) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeLocationUpdates(client, listener);
                }
            }, request.getExpirationDuration());
        }
        return new PendingResult<Status>(new Status());
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        locationManager(client).requestLocationUpdates(request.getProvider(), request.getMinTime(),
                request.getSmallestDisplacement(), callbackIntent);
        return new PendingResult<Status>(new Status());
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener platformListener;
        synchronized (requests) {
            platformListener = requests.remove(listener);
        }
        if (platformListener != null) {
            locationManager(client).removeUpdates(platformListener);
        }
        return new PendingResult<Status>(new Status());
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        locationManager(client).removeUpdates(callbackIntent);
        return new PendingResult<Status>(new Status());
    }
}
