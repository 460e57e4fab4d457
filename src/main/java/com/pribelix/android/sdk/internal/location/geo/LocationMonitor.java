package com.pribelix.android.sdk.internal.location.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pribelix.android.sdk.OLService;
import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registers what keeps locations and transitions coming while the app is not running: the
 * significant distance and time location updates, the geofences and, in Mode1, the poll alarm.
 * Each one is a PendingIntent to ServiceReceiver, which hands it to OLService under its action.
 * Location services hold PendingIntent registrations after the client disconnects, so the
 * monitor keeps no connection; getInstance makes a new one on the settings given.
 */
public class LocationMonitor {
    static final float SIGNIFICANT_DISTANCE_METERS = 500;
    static final long SIGNIFICANT_TIME_MILLIS = 15 * 60 * 1000L;

    private final Context context;
    private final LocationSettings locationSettings;

    private LocationMonitor(Settings settings, LocationSettings locationSettings) {
        this.context = settings.getContext();
        this.locationSettings = locationSettings;
    }

    public static LocationMonitor getInstance(Settings settings, LocationSettings locationSettings) {
        return new LocationMonitor(settings, locationSettings);
    }

    /**
     * Registers location updates and monitors the saved geofences again (registrations do not
     * survive a reboot); in Mode1 the poll alarm is set for the current poll interval, in Mode2 it
     * is removed.
     */
    public void start() {
        locationSettings.setLocationUpdatesRegistered(true);
        startSignificantLocationMonitoring();

        List<Geofence> geofences = new ArrayList<>();
        for (SimpleGeofence geofence : locationSettings.restoreGeofences().values()) {
            geofences.add(geofence.toGeofence());
        }
        refreshGeofenceMonitoring(new ArrayList<String>(), geofences);

        if (locationSettings.geoMode == LocationSettings.GeoMode.Mode1) {
            Utils.delayExecution(context, OLService.GEO_POLL_ALARM_ACTION, ServiceReceiver.class, locationSettings.getPollInterval(), null);
        } else {
            Utils.unregisterDelayedExecution(context, OLService.GEO_POLL_ALARM_ACTION, ServiceReceiver.class);
        }
    }

    /**
     * Removes the location updates, the geofences and the poll alarm.
     */
    public void stop() {
        locationSettings.setLocationUpdatesRegistered(false);
        Utils.unregisterDelayedExecution(context, OLService.GEO_POLL_ALARM_ACTION, ServiceReceiver.class);
        GeoHelper.connectLocationServices(context, this, new GeoHelper.GoogleApiWrapper() {
            @Override
            public void connected(GoogleApiClient apiClient) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent(OLService.GEO_SIGNIFICANT_DISTANCE_ACTION));
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, pendingIntent(OLService.GEO_SIGNIFICANT_TIME_ACTION));
                LocationServices.GeofencingApi.removeGeofences(apiClient, pendingIntent(OLService.GEO_TRANSITION_ACTION));
                apiClient.disconnect();
            }
        });
    }

    /**
     * Location updates after a significant distance and after a significant time, at low power.
     */
    public void startSignificantLocationMonitoring() {
        GeoHelper.connectLocationServices(context, this, new GeoHelper.GoogleApiWrapper() {
            @Override
            public void connected(GoogleApiClient apiClient) {
                LocationRequest distanceRequest = new LocationRequest();
                distanceRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                distanceRequest.setSmallestDisplacement(SIGNIFICANT_DISTANCE_METERS);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, distanceRequest, pendingIntent(OLService.GEO_SIGNIFICANT_DISTANCE_ACTION));

                LocationRequest timeRequest = new LocationRequest();
                timeRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                timeRequest.setInterval(SIGNIFICANT_TIME_MILLIS);
                timeRequest.setFastestInterval(SIGNIFICANT_TIME_MILLIS);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, timeRequest, pendingIntent(OLService.GEO_SIGNIFICANT_TIME_ACTION));
                apiClient.disconnect();
            }
        });
    }

    /**
     * Records entering or leaving each saved geofence in a state of its own, apart from the
     * transition state that keeps geo messages from repeating.
     *
     * @return true when the location entered or left at least one geofence
     */
    public boolean updateGeofencesStateWithLocation(Location location) {
        GeofenceTransitionState transitionState = new GeofenceTransitionState(context.getSharedPreferences("OL_GEO_MODE1_STATE", Context.MODE_PRIVATE), 0L);
        boolean changed = false;
        for (SimpleGeofence geofence : locationSettings.restoreGeofences().values()) {
            int transition = geofence.contains(location) ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (transitionState.getTransition(geofence.getId()) != transition) {
                Logger.d("Geofence " + geofence.getId() + " state now " + transition);
                transitionState.updateTransitionStateForRegion(geofence.getId(), transition);
                changed = true;
            }
        }
        return changed;
    }

    public void clearTransitionsNotPresentForMonitoring(Map<String, SimpleGeofence> geofences) {
        locationSettings.getGeofenceTransitionState().retainRegions(geofences.keySet());
    }

    /**
     * Stops monitoring the geofences with the given ids and monitors the given geofences, whose
     * transitions come to OLService as GEO_TRANSITION_ACTION.
     */
    public void refreshGeofenceMonitoring(final List<String> geofencesToRemove, final List<Geofence> geofencesToMonitor) {
        GeoHelper.connectLocationServices(context, this, new GeoHelper.GoogleApiWrapper() {
            @Override
            public void connected(GoogleApiClient apiClient) {
                if (!geofencesToRemove.isEmpty()) {
                    LocationServices.GeofencingApi.removeGeofences(apiClient, geofencesToRemove);
                }
                if (!geofencesToMonitor.isEmpty()) {
                    GeofencingRequest request = new GeofencingRequest.Builder()
                            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                            .addGeofences(geofencesToMonitor)
                            .build();
                    LocationServices.GeofencingApi.addGeofences(apiClient, request, pendingIntent(OLService.GEO_TRANSITION_ACTION));
                }
                apiClient.disconnect();
            }
        });
    }

    /**
     * Updated, not cancelled, when made again, so what location services hold stays valid.
     */
    private PendingIntent pendingIntent(String action) {
        Intent intent = new Intent(context, ServiceReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
