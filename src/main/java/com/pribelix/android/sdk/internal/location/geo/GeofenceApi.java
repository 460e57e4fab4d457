/*
 * Fetches the geofence list near a location from the server and applies it. The response's
 * geo_regions array becomes the set of monitored geofences, and IDs no longer present are removed
 * from monitoring. The array is then saved in LocationSettings and stale transition state is
 * cleared. requestGeofences records the attempt and waits for configuration before getGeoFences
 * sends the request. The success time is stored only after every step of the response handling has
 * finished.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.config.ConfigService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceApi {
    private Settings settings;
    private HttpClient httpClient;
    private LocationSettings locationSettings;
    private LocationMonitor locationMonitor;

    public GeofenceApi(final Settings settings, final HttpClient httpClient, final LocationSettings locationSettings, final LocationMonitor locationMonitor) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.locationSettings = locationSettings;
        this.locationMonitor = locationMonitor;
    }

    /**
     * requestGeofences records the request attempt and fetches the geofence data from the
     * pribelix json service once the config has loaded.
     */
    public void requestGeofences(final Location location){

        // Attempt time and location are stored before the request, so they are set even if it
        // never succeeds.
        locationSettings.setGeofenceRequestAttemptTime();
        locationSettings.setGeofenceRequestLocation(location);

        ConfigService configService = ConfigService.getInstance(settings, HttpClient.getInstance(settings.getContext()));

        // The fetch runs whatever status the config load reports.
        configService.waitForConfigToLoad(new ConfigService.ConfigCompletionHandler() {
            @Override
            public void completedWithStatus(ConfigService.ConfigCompletionStatus status) {
                // retry is false here, so a failed request is not repeated.
                getGeoFences(location, false);
            }
        });
    }

    void getGeoFences(final Location location, boolean retry) {
        String url = null;
        try {
            // A URL that cannot be encoded ends the attempt with nothing sent.
            url = PribelixEndpoints.getGeoFenceUrl(settings.getAppKey(), settings.getTrackingId(), location, 20);
        } catch (UnsupportedEncodingException e) {
            Logger.e("Could not encode geoFence URL:" + e);
            return;
        }
        Logger.v("New geofeed URL " + url);

        // With retry true, a failure or error triggers one further request, made with retry false
        // so it cannot chain. Example: a call with true fails, the second call with false fails
        // too, and fetching stops.
        final boolean isRetry = retry;
        httpClient.httpGet(url, new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                Logger.d("Bad response from geo fence request: " + e);
                if(isRetry){
                    getGeoFences(location, false);
                }
            }

            @Override
            public void onError(String errorMessage, int errorCode) {
                Logger.d("Bad json response from geo fence request: " + errorMessage);
                if(isRetry){
                    getGeoFences(location, false);
                }
            }

            @Override
            public void onResponse(String responseAsString) {
                Logger.d("Request Geofences success: " + responseAsString);

                try {
                    JSONObject jobj = new JSONObject(responseAsString);

                    // re-open GeoDataConfig in order to process the new geo fences
                    locationSettings.restoreGeoDataConfig();
                    // start significant location monitoring
                    locationMonitor.startSignificantLocationMonitoring();
                    // A response without geo_regions throws here. By then the config restore and
                    // significant-location start have already run; the catch below logs the error
                    // and the success time is not set.
                    JSONArray geoRegions = jobj.getJSONArray("geo_regions");
                    Map<String, SimpleGeofence> geofencesForRequest = new HashMap<>();

                    locationSettings.getGeofencesFromJson(geofencesForRequest, geoRegions);
                    // The removal list is computed from the stored geofences before saveGeoRegions
                    // commits the new array.
                    List<String> geofencesToRemoveFromMonitoring = geofencesToRemove(geofencesForRequest);

                    processGeofencesForMonitoring(geofencesToRemoveFromMonitoring, geofencesForRequest);
                    // commit the geofence data

                    locationSettings.saveGeoRegions(geoRegions);


                    // transition state kept for geofences that are no longer monitored is deleted
                    locationMonitor.clearTransitionsNotPresentForMonitoring(geofencesForRequest);

                    locationSettings.setGeofenceRequestSuccessTime();
                } catch (JSONException e) {
                    Logger.d("Exception occured while parsing geo fence json data :" + e.toString());
                }

            }
        });

    }

    /**
     * Example: stored geofences A and B, with a request holding B and C, give [A]. An empty
     * request map lists every stored ID.
     */
    public List<String> geofencesToRemove(Map<String, SimpleGeofence> geofencesForRequest) {
        List<String> geofencesToRemoveFromMonitoring = new ArrayList<>();
        Map<String, SimpleGeofence> monitoredGeofences = locationSettings.restoreGeofences();
        for (Map.Entry<String, SimpleGeofence> entry : monitoredGeofences.entrySet()) {
            if (!geofencesForRequest.containsKey(entry.getKey())) {
                Logger.v("removing from monitoring: " + entry.getKey());
                geofencesToRemoveFromMonitoring.add(entry.getKey());
            }
        }

        return geofencesToRemoveFromMonitoring;
    }

    void processGeofencesForMonitoring(List<String> geofencesToRemove, Map<String, SimpleGeofence> geofencesForRequest) {
        // Every requested geofence is passed on, not only new ones, together with the IDs to drop;
        // the list is presized to the map.
        List<Geofence> geofencesForMonitoring = new ArrayList<>(geofencesForRequest.size());
        for (SimpleGeofence geofence : geofencesForRequest.values()) {
            geofencesForMonitoring.add(geofence.toGeofence());
        }
        locationMonitor.refreshGeofenceMonitoring(geofencesToRemove, geofencesForMonitoring);
    }
}
