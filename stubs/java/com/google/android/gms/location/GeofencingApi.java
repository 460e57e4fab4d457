/*
 * Stand-in for Google Play services' GeofencingApi (LocationServices.GeofencingApi: add and remove
 * geofences; transitions are sent through the PendingIntent given with them). Only the members
 * the project uses. The stand-in watches the geofences with the platform's LocationManager (its
 * passive provider, which passes on every location the device gets) and sends each enter or exit
 * through the PendingIntent with the extras GeofencingEvent.fromIntent reads. A device already in
 * a geofence when it is added gets the request's initial trigger from the last known location.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.TRANSITION";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.gms.location.stub.GEOFENCE_IDS";

    /** The geofences watched for each PendingIntent. */
    private final Map<PendingIntent, Watch> watches = new HashMap<PendingIntent, Watch>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager locationManager = FusedLocationProviderApi.locationManager(client);
        final Watch watch;
        synchronized (watches) {
            Watch existing = watches.get(pendingIntent);
            if (existing != null && existing.locationManager != locationManager) {
                existing.end();
                existing = null;
            }
            if (existing == null) {
                existing = new Watch(client.getContext(), locationManager, pendingIntent);
                watches.put(pendingIntent, existing);
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, existing, Looper.getMainLooper());
            }
            watch = existing;
            watch.add(request.getGeofences(), pendingIntent);
        }
        final Location last = LocationServices.FusedLocationApi.getLastLocation(client);
        if (last != null && request.getInitialTrigger() == GeofencingRequest.INITIAL_TRIGGER_ENTER) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    watch.onLocationChanged(last);
                }
            });
        }
        return new PendingResult<Status>(new Status());
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        synchronized (watches) {
            for (Iterator<Watch> i = watches.values().iterator(); i.hasNext(); ) {
                Watch watch = i.next();
                watch.remove(geofenceRequestIds);
                if (watch.geofences.isEmpty()) {
                    watch.end();
                    i.remove();
                }
            }
        }
        return new PendingResult<Status>(new Status());
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        synchronized (watches) {
            Watch watch = watches.remove(pendingIntent);
            if (watch != null) {
                watch.end();
            }
        }
        return new PendingResult<Status>(new Status());
    }

    /** The geofences of one PendingIntent and whether the device was last inside each. */
    private static final class Watch implements android.location.LocationListener {
        final Context context;
        final LocationManager locationManager;
        PendingIntent pendingIntent;
        final Map<String, CircularGeofence> geofences = new LinkedHashMap<String, CircularGeofence>();
        final Map<String, Boolean> inside = new HashMap<String, Boolean>();

        Watch(Context context, LocationManager locationManager, PendingIntent pendingIntent) {
            this.context = context;
            this.locationManager = locationManager;
            this.pendingIntent = pendingIntent;
        }

        /** Sends go to the newest of equal PendingIntents: an earlier one may be cancelled. */
        synchronized void add(List<Geofence> added, PendingIntent newest) {
            pendingIntent = newest;
            for (Geofence geofence : added) {
                geofences.put(geofence.getRequestId(), (CircularGeofence) geofence);
                inside.remove(geofence.getRequestId());
            }
        }

        synchronized void remove(List<String> requestIds) {
            for (String requestId : requestIds) {
                geofences.remove(requestId);
                inside.remove(requestId);
            }
        }

        void end() {
            locationManager.removeUpdates(this);
        }

        /**
         * A geofence with no location seen yet counts as outside, so a device inside it enters
         * (the stand-in knows only INITIAL_TRIGGER_ENTER).
         */
        @Override
        public void onLocationChanged(Location location) {
            ArrayList<String> entered = new ArrayList<String>();
            ArrayList<String> exited = new ArrayList<String>();
            synchronized (this) {
                for (CircularGeofence geofence : geofences.values()) {
                    boolean nowInside = geofence.contains(location);
                    Boolean wasInside = inside.put(geofence.getRequestId(), nowInside);
                    if (nowInside && !Boolean.TRUE.equals(wasInside) && geofence.reports(Geofence.GEOFENCE_TRANSITION_ENTER)) {
                        entered.add(geofence.getRequestId());
                    } else if (!nowInside && Boolean.TRUE.equals(wasInside) && geofence.reports(Geofence.GEOFENCE_TRANSITION_EXIT)) {
                        exited.add(geofence.getRequestId());
                    }
                }
            }
            send(Geofence.GEOFENCE_TRANSITION_ENTER, entered);
            send(Geofence.GEOFENCE_TRANSITION_EXIT, exited);
        }

        private void send(int transition, ArrayList<String> requestIds) {
            if (requestIds.isEmpty()) {
                return;
            }
            PendingIntent pendingIntent;
            synchronized (this) {
                pendingIntent = this.pendingIntent;
            }
            Intent event = new Intent();
            event.putExtra(EXTRA_TRANSITION, transition);
            event.putStringArrayListExtra(EXTRA_GEOFENCE_IDS, requestIds);
            try {
                pendingIntent.send(context, 0, event);
            } catch (PendingIntent.CanceledException e) {
                end();
            }
        }
    }
}
