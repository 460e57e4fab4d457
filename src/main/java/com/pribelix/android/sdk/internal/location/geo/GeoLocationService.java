/*
 * Front door for geo tracking. It sends registration requests and incoming locations to the mode 1
 * or mode 2 service, chosen by the geoMode held in the shared LocationSettings. It also stops or
 * restores the LocationMonitor. Mode services are built anew on every call, so per-instance state
 * they keep, such as the mode 1 retry counter and stopped flag, does not carry over between calls
 * here.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;

import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

public class GeoLocationService {
    private HttpClient httpClient;
    private Settings settings;
    private LocationSettings locationSettings;
    private LocationMonitor locationMonitor;
    public LocationSettings getLocationSettings() {
        return locationSettings;
    }

    /**
     * Combines the Settings, HttpClient and LocationMonitor instances with a new LocationSettings
     * built from the settings' context.
     */
    public static GeoLocationService geoLocationService(Context context){
        Settings settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);
        LocationSettings locationSettings = new LocationSettings(settings.getContext());
        LocationMonitor locationMonitor = LocationMonitor.getInstance(settings, locationSettings);
        return new GeoLocationService(settings, httpClient, locationSettings, locationMonitor);
    }

    public GeoLocationService(Settings settings, HttpClient httpClient, LocationSettings locationSettings, LocationMonitor locationMonitor) {
        this.httpClient = httpClient;
        this.settings = settings;
        this.locationSettings = locationSettings;
        this.locationMonitor = locationMonitor;
    }


    public void registerLocationUpdates(boolean capture) {
        // Turning capture off stops the monitor directly in either mode; only turning it on goes
        // through a mode service. Any geoMode other than Mode1 goes to mode 2.
        if(capture){
            if(locationSettings.geoMode == LocationSettings.GeoMode.Mode1){
                getMode1Service().registerLocationUpdates(capture);
            }else {
                getMode2Service().registerLocationUpdates(capture);
            }
        }else{
            locationMonitor.stop();
        }
    }

    public GeoMode1Service getMode1Service(){
        StandardLocation standardLocation = new StandardLocation(settings.getContext(), locationSettings);
        GeofenceApi geofenceApi = new GeofenceApi(settings, httpClient, locationSettings, locationMonitor);
        return new GeoMode1Service(settings, httpClient, locationSettings, standardLocation, locationMonitor, geofenceApi);
    }

    public GeoMode2Service getMode2Service(){
        return new GeoMode2Service(locationSettings, settings, httpClient, locationMonitor);
    }

    /**
     * Passes the received location to the service for the current geo mode.
     *
     * @param location
     */
    public void receivedLocation(final Location location, boolean pollCall){
        if(locationSettings.geoMode == LocationSettings.GeoMode.Mode1){
            getMode1Service().receivedLocation(location, pollCall);
        }else{
            // Mode 2 does not take pollCall, so that flag is dropped here.
            getMode2Service().receivedLocation(location);
        }
    }

    public void restoreRegistrationIfRequired(){
        // Monitoring restarts only if LocationSettings records an earlier registration.
        if(locationSettings.isLocationUpdatesRegistered()){
            locationMonitor.start();
        }
    }
}
