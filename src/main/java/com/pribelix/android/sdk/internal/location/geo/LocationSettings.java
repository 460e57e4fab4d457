package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.pribelix.android.sdk.internal.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the geo config from the server ("geo_regions" in the config's "configs") and the geo state:
 * the geofences last fetched, the last evaluated location, poll counters and the geofence request
 * times. Everything is kept in one private SharedPreferences file, so each instance sees what any
 * other instance saved; the config fields are shared by all instances (a config applied through
 * one holds for all) and are read from it when an instance is made and on restoreGeoDataConfig.
 */
public class LocationSettings {
    private static final String OL_GEO_PREFERENCES_KEY = "OL_GEO_PREFERENCES_KEY";
    private static final String OL_GEO_DATA_CONFIG = "OL_GEO_DATA_CONFIG";
    private static final String OL_GEO_REGIONS = "OL_GEO_REGIONS";
    private static final String OL_GEO_LAST_EVALUATION = "OL_GEO_LAST_EVALUATION";
    private static final String OL_GEO_POLL_BACK_OFF_INDEX = "OL_GEO_POLL_BACK_OFF_INDEX";
    private static final String OL_GEO_POLLS_TODAY = "OL_GEO_POLLS_TODAY";
    private static final String OL_GEO_POLLS_DAY = "OL_GEO_POLLS_DAY";
    private static final String OL_GEO_FENCE_REQUEST_ATTEMPT_TIME = "OL_GEO_FENCE_REQUEST_ATTEMPT_TIME";
    private static final String OL_GEO_FENCE_REQUEST_SUCCESS_TIME = "OL_GEO_FENCE_REQUEST_SUCCESS_TIME";
    private static final String OL_GEO_FENCE_REQUEST_LOCATION = "OL_GEO_FENCE_REQUEST_LOCATION";
    private static final String OL_GEO_LOCATION_UPDATES_REGISTERED = "OL_GEO_LOCATION_UPDATES_REGISTERED";

    /**
     * Mode1 polls the location on an alarm and posts it to the feed; Mode2 relies on geofence
     * transitions, which ask the server for geo content.
     */
    public enum GeoMode {
        Mode1, Mode2
    }

    public static GeoMode geoMode;
    public static int maxGpsRequestsPerDay;
    private static int desiredHorizontalAccuracy;
    private static int maxLocationRequestRetry;
    private static int[] pollIntervalsMinutes;
    private static int transitionTimeFrameSeconds;
    private static int regionRefreshDistance;

    private SharedPreferences preferences;

    public LocationSettings(Context context) {
        preferences = context.getSharedPreferences(OL_GEO_PREFERENCES_KEY, Context.MODE_PRIVATE);
        restoreGeoDataConfig();
    }

    /**
     * Takes the config's values into the shared config fields; a missing value gets its default.
     */
    public void assignGeoDataConfig(JSONObject config) {
        geoMode = config.optInt("mode", 1) == 2 ? GeoMode.Mode2 : GeoMode.Mode1;
        maxGpsRequestsPerDay = config.optInt("max_gps_requests_per_day", 24);
        desiredHorizontalAccuracy = config.optInt("desired_accuracy", 100);
        maxLocationRequestRetry = config.optInt("max_location_retry", 3);
        transitionTimeFrameSeconds = config.optInt("transition_time_frame", 3600);
        regionRefreshDistance = config.optInt("region_refresh_distance", 1000);

        JSONArray intervals = config.optJSONArray("poll_intervals");
        if (intervals == null || intervals.length() == 0) {
            pollIntervalsMinutes = new int[]{15, 30, 60, 120};
        } else {
            pollIntervalsMinutes = new int[intervals.length()];
            for (int i = 0; i < intervals.length(); i++) {
                pollIntervalsMinutes[i] = intervals.optInt(i, 15);
            }
        }
    }

    public void saveGeoDataConfig(JSONObject config) {
        preferences.edit().putString(OL_GEO_DATA_CONFIG, config.toString()).apply();
    }

    /**
     * Reads the saved config back into the shared config fields; with none saved, or an unreadable
     * one, the defaults apply.
     */
    public void restoreGeoDataConfig() {
        JSONObject config = new JSONObject();
        try {
            config = new JSONObject(preferences.getString(OL_GEO_DATA_CONFIG, "{}"));
        } catch (JSONException e) {
            Logger.w("Saved geo config could not be read: " + e);
        }
        assignGeoDataConfig(config);
    }

    /**
     * In metres.
     */
    public int getDesiredHorizontalAccuracy() {
        return desiredHorizontalAccuracy;
    }

    public int getMaxLocationRequestRetry() {
        return maxLocationRequestRetry;
    }

    /**
     * Metres the device may move from where geofences were last requested before they are
     * requested again.
     */
    public int getRegionRefreshDistance() {
        return regionRefreshDistance;
    }

    public GeofenceTransitionState getGeofenceTransitionState() {
        return new GeofenceTransitionState(preferences, transitionTimeFrameSeconds * 1000L);
    }

    // Polls

    /**
     * The time until the next poll: the poll interval at the back-off index, in milliseconds. An
     * index past the last interval keeps the last one.
     */
    public long getPollInterval() {
        int index = Math.min(getPollBackOffIndex(), pollIntervalsMinutes.length - 1);
        return pollIntervalsMinutes[index] * 60 * 1000L;
    }

    public int getPollBackOffIndex() {
        return preferences.getInt(OL_GEO_POLL_BACK_OFF_INDEX, 0);
    }

    public void setPollBackOffIndex(int index) {
        preferences.edit().putInt(OL_GEO_POLL_BACK_OFF_INDEX, index).apply();
    }

    /**
     * Polls made today; the count starts again each day.
     */
    public int getPollsToday() {
        if (!today().equals(preferences.getString(OL_GEO_POLLS_DAY, ""))) {
            return 0;
        }
        return preferences.getInt(OL_GEO_POLLS_TODAY, 0);
    }

    public void incrementPollsToday() {
        int polls = getPollsToday() + 1;
        preferences.edit().putString(OL_GEO_POLLS_DAY, today()).putInt(OL_GEO_POLLS_TODAY, polls).apply();
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    // Evaluated locations

    public Location getLastEvaluation() {
        return loadLocation(OL_GEO_LAST_EVALUATION);
    }

    public void setLastEvaluation(Location location) {
        saveLocation(OL_GEO_LAST_EVALUATION, location);
    }

    // Geofences

    /**
     * Adds a SimpleGeofence for each region of the array to the map, keyed by its id.
     */
    public void getGeofencesFromJson(Map<String, SimpleGeofence> geofences, JSONArray geoRegions) throws JSONException {
        for (int i = 0; i < geoRegions.length(); i++) {
            SimpleGeofence geofence = new SimpleGeofence(geoRegions.getJSONObject(i));
            geofences.put(geofence.getId(), geofence);
        }
    }

    public void saveGeoRegions(JSONArray geoRegions) {
        preferences.edit().putString(OL_GEO_REGIONS, geoRegions.toString()).apply();
    }

    /**
     * The saved geofences by id; empty when none are saved.
     */
    public Map<String, SimpleGeofence> restoreGeofences() {
        Map<String, SimpleGeofence> geofences = new HashMap<>();
        try {
            getGeofencesFromJson(geofences, new JSONArray(preferences.getString(OL_GEO_REGIONS, "[]")));
        } catch (JSONException e) {
            Logger.w("Saved geofences could not be read: " + e);
        }
        return geofences;
    }

    /**
     * The saved geofence with this id, or null.
     */
    public SimpleGeofence loadGeoFence(String id) {
        return restoreGeofences().get(id);
    }

    public long getGeofenceRequestAttemptTime() {
        return preferences.getLong(OL_GEO_FENCE_REQUEST_ATTEMPT_TIME, 0L);
    }

    public void setGeofenceRequestAttemptTime() {
        preferences.edit().putLong(OL_GEO_FENCE_REQUEST_ATTEMPT_TIME, System.currentTimeMillis()).apply();
    }

    public long getGeofenceRequestSuccessTime() {
        return preferences.getLong(OL_GEO_FENCE_REQUEST_SUCCESS_TIME, 0L);
    }

    public void setGeofenceRequestSuccessTime() {
        preferences.edit().putLong(OL_GEO_FENCE_REQUEST_SUCCESS_TIME, System.currentTimeMillis()).apply();
    }

    public Location getGeofenceRequestLocation() {
        return loadLocation(OL_GEO_FENCE_REQUEST_LOCATION);
    }

    public void setGeofenceRequestLocation(Location location) {
        saveLocation(OL_GEO_FENCE_REQUEST_LOCATION, location);
    }

    // Registration

    public boolean isLocationUpdatesRegistered() {
        return preferences.getBoolean(OL_GEO_LOCATION_UPDATES_REGISTERED, false);
    }

    public void setLocationUpdatesRegistered(boolean registered) {
        preferences.edit().putBoolean(OL_GEO_LOCATION_UPDATES_REGISTERED, registered).apply();
    }

    private Location loadLocation(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Location location = new Location(json.getString("provider"));
            location.setLatitude(json.getDouble("lat"));
            location.setLongitude(json.getDouble("lng"));
            location.setAccuracy((float) json.getDouble("acc"));
            location.setTime(json.getLong("time"));
            return location;
        } catch (JSONException e) {
            Logger.w("Saved location could not be read: " + e);
            return null;
        }
    }

    private void saveLocation(String key, Location location) {
        try {
            JSONObject json = new JSONObject();
            json.put("provider", String.valueOf(location.getProvider()));
            json.put("lat", location.getLatitude());
            json.put("lng", location.getLongitude());
            json.put("acc", location.getAccuracy());
            json.put("time", location.getTime());
            preferences.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            Logger.w("Location could not be saved: " + e);
        }
    }
}
