/*
 * Mode 1 handling starts with a startup poll for the device position. Each incoming fix is then
 * checked for age, for repeats and for accuracy before the geofences are updated. Accurate polled
 * fixes are posted to the feed endpoint, and the location request stops once a polled fix is
 * accurate or the retry limit is passed. StandardLocation supplies the fixes, and every listener
 * here feeds them back into receivedLocation with pollCall true. The retry counter and the
 * stoppedLocationRequest flag live on this instance; once the flag is set, the instance ignores
 * all later locations.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.location.LocationListener;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Calendar;

import org.json.JSONObject;

public class GeoMode1Service extends GeoModeBase {
    private HttpClient httpClient;
    private Settings settings;
    private StandardLocation standardLocation;
    /**
     * Counts polled fixes since the last accurate one or the last stop, and is compared with
     * getMaxLocationRequestRetry.
     */
    private int numNewLocationsRetried;
    /**
     * Set when the request is stopped and not cleared anywhere in this class, so it ends location
     * processing for this instance.
     */
    boolean stoppedLocationRequest;

    /**
     * Builds a self-contained instance with its own new LocationSettings rather than one shared
     * with a GeoLocationService.
     */
    public static GeoMode1Service geoLocationService(Context context){
        Settings settings = Settings.getInstance(context);
        LocationSettings locationSettings = new LocationSettings(settings.getContext());
        HttpClient httpClient = HttpClient.getInstance(context);
        StandardLocation standardLocation = new StandardLocation(settings.getContext(), locationSettings);
        LocationMonitor locationMonitor = LocationMonitor.getInstance(settings, locationSettings);
        GeofenceApi geofenceApi = new GeofenceApi(settings, httpClient, locationSettings, locationMonitor);
        return new GeoMode1Service(settings, httpClient, locationSettings, standardLocation, locationMonitor, geofenceApi);
    }

    public GeoMode1Service(Settings settings, HttpClient httpClient, LocationSettings locationSettings, StandardLocation standardLocation, LocationMonitor locationMonitor, GeofenceApi geofenceApi) {
        this.httpClient = httpClient;
        this.settings = settings;
        this.locationSettings = locationSettings;
        this.standardLocation = standardLocation;
        this.locationMonitor = locationMonitor;
        this.geofenceApi = geofenceApi;
    }

    /**
     * Posts the location update payload to the feed endpoint.
     */
    public void geoLocationUpdate(Location location) {
        Logger.d("OlAndroidLibrary: Geo-Location Update");

        JSONObject payloadObject = new PayloadBuilder(settings).constructGeoLocationUpdatePayloadObject(location, settings.getPhash(), locationSettings);

        // Only the post is guarded; an exception while building the payload reaches the caller.
        try {

            httpClient.httpPost(PribelixEndpoints.feedUrl, payloadObject);
        } catch (Exception ex) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
    }

    public void registerLocationUpdates(boolean capture) {
        if(capture){
            locationMonitor.start();
            // Startup poll results arrive with pollCall true, so they count toward the retry limit
            // and can post a feed update.
            standardLocation.startupPoll(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    receivedLocation(location, true);
                }
            });
        }else{
            locationMonitor.stop();

        }
    }

    boolean isLocationAccurate(Location location) {
        // The test is inclusive: with a desired accuracy of 50 m, a fix reporting 50 m passes and
        // one reporting 50.1 m fails.
        return location.getAccuracy() <=  locationSettings.getDesiredHorizontalAccuracy();
    }

    /**
     * Evaluates a fresh, not yet evaluated location: updates the geofences and, when the location
     * is accurate enough or the retry limit is exceeded during a poll, stops the location request.
     *
     * @param location
     */
    public synchronized void receivedLocation(final Location location, boolean pollCall){
        // The method is synchronized, which keeps the counter, the flag and the last-evaluation
        // check consistent when fixes arrive from several listeners.
        Logger.v("onLocationChanged: " + location.toString());
        boolean freshEnough = isFreshLocation(location);

        if (!freshEnough) {
            return;
        }

        // After the request is stopped, later fixes are dropped, whether polled or not.
        if(stoppedLocationRequest){
            return;
        }

        // Check for duplicate evaluation
        Location lastEvaluation = locationSettings.getLastEvaluation();
        if(lastEvaluation != null){
            boolean locationsAreEqual = locationsAreEqual(lastEvaluation, location);
            if(locationsAreEqual){
                return;
            }
        }
        // The fix is recorded before processing, so if processing throws, the same fix still
        // counts as evaluated and is skipped next time.
        locationSettings.setLastEvaluation(location);


        try{
            processLocationForUpdatingGeofences(location);


            // If the shared settings report mode 2, the request is stopped after the geofence
            // update and the accuracy and retry steps are skipped.
            if(locationSettings.geoMode == LocationSettings.GeoMode.Mode2){
                standardLocation.stopLocationRequest();
                return;
            }else{
                boolean locationAccurate = isLocationAccurate(location);
                if(locationAccurate){
                    numNewLocationsRetried = 0;
                    if(pollCall){
                        // Only polled fixes are posted to the feed.
                        geoLocationUpdate(location);
                    }
                    // When updateGeofencesStateWithLocation returns true, a polled fix resets the
                    // poll back-off index. A non-polled fix instead starts a new standard location
                    // request, whose results come back here as polled.
                    if(locationMonitor.updateGeofencesStateWithLocation(location)){
                        if(pollCall){
                            // Reset the poll back-off index
                            locationSettings.setPollBackOffIndex(0);
                         }else{
                            standardLocation.start(new LocationListener() {
                                @Override
                                public void onLocationChanged(Location changedLocation) {
                                    receivedLocation(changedLocation, true);
                                }
                            });

                        }
                    }
                }
                if(pollCall){
                    // Example with a maximum of 2: inaccurate polled fixes raise the count to 1, 2
                    // and then 3, and the third stops the request. An accurate fix resets the
                    // count to 0, this step makes it 1, and the request stops at once.
                    numNewLocationsRetried++;
                    if(locationAccurate || numNewLocationsRetried > locationSettings.getMaxLocationRequestRetry()){
                        numNewLocationsRetried = 0;
                        standardLocation.stopLocationRequest();
                        stoppedLocationRequest = true;
                    }
                }
            }
        }catch(Exception ex){
            // Any exception from processing is logged and swallowed, so listener callbacks never
            // see it.
            Logger.w("Exception caught when processing received location: " + ex);
        }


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
    boolean isFreshLocation(Location location) {
        // Applies the same 5-second rule as GeoHelper.isFreshLocation, as an instance method.
        boolean freshEnough = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long locationElapsedNanos = location.getElapsedRealtimeNanos();
            long nowNanos = SystemClock.elapsedRealtimeNanos();
            Logger.v("Location age " + (nowNanos - locationElapsedNanos) / 1000000000 + " seconds old");
            if (nowNanos >= locationElapsedNanos + 5000000000L)
                freshEnough = false;
        } else {
            long locationTime = location.getTime();
            if (Calendar.getInstance().getTimeInMillis() >= locationTime + 5000)
                freshEnough = false;
        }
        return freshEnough;
    }

    public LocationMonitor getLocationMonitor() {
        return locationMonitor;
    }
    public StandardLocation getStandardLocation() {
        return standardLocation;
    }
}
