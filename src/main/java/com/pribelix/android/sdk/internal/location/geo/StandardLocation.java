package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * High-accuracy location requests: start sends every location to the listener until
 * stopLocationRequest, or until the request expires after a minute; poll reports one good fix.
 */
public class StandardLocation {
    static final long LOCATION_REQUEST_EXPIRATION_MILLIS = 60 * 1000L;

    private final Context context;
    private final LocationSettings locationSettings;
    private GoogleApiClient client;
    private LocationListener listener;

    public StandardLocation(Context context, LocationSettings locationSettings) {
        this.context = context;
        this.locationSettings = locationSettings;
    }

    /**
     * The poll made when location updates are registered: the poll back-off starts again.
     */
    public void startupPoll(LocationListener listener) {
        locationSettings.setPollBackOffIndex(0);
        locationSettings.incrementPollsToday();
        start(listener);
    }

    public void start(final LocationListener listener) {
        GeoHelper.connectLocationServices(context, this, new GeoHelper.GoogleApiWrapper() {
            @Override
            public void connected(GoogleApiClient apiClient) {
                synchronized (StandardLocation.this) {
                    client = apiClient;
                    StandardLocation.this.listener = listener;
                }
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(1000);
                locationRequest.setFastestInterval(1000);
                locationRequest.setExpirationDuration(LOCATION_REQUEST_EXPIRATION_MILLIS);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, listener);
            }
        });
    }

    /**
     * One fresh fix within 66 m, from a request of its own that ends with it; a failed connection,
     * or no such fix before the request expires, reports null.
     */
    public void poll(GeoHelper.LocationCallback callback) {
        GoogleApiClient[] pollClient = new GoogleApiClient[1];
        LocationUpdatesCallbacks connectionCallbacks = new LocationUpdatesCallbacks();
        connectionCallbacks.client = pollClient;
        connectionCallbacks.callback = callback;
        LastLocationConnectionFailedListener connectionFailedListener = new LastLocationConnectionFailedListener();
        connectionFailedListener.callback = callback;
        pollClient[0] = GeoHelper.buildGoogleApiClient(context, connectionCallbacks, connectionFailedListener);
        pollClient[0].connect();
    }

    public synchronized void stopLocationRequest() {
        if (client != null) {
            Logger.v("Stopping location request");
            LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
            client.disconnect();
            client = null;
            listener = null;
        }
    }
}
