package com.pribelix.android.sdk.internal.network;

import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to generate the payload that is sent over the network Contains methods
 * that generate everything from device registration to tag batching
 */
public class PayloadBuilder {
    /**
     * volatile makes the unlocked read in getInstance see a fully constructed instance once
     * another thread has set it.
     */
    private static volatile PayloadBuilder instance = null;
    private Settings settings;

    /**
     * Method to retrieve the singleton
     */
    public static PayloadBuilder getInstance(Settings settings) {
        // Once the singleton exists, the settings argument is ignored, so later callers get the
        // instance built with the first caller's settings.
        if (instance != null)
            return instance;

        synchronized (PayloadBuilder.class) {
            if (instance == null) {
                // Checked again under the lock so two threads racing past the first check create
                // only one instance.
                instance = new PayloadBuilder(settings);
            }
            return instance;
        }
    }

    /**
     * The constructor is public, so instances can exist beside the singleton, each with its own
     * settings.
     */
    public PayloadBuilder(Settings settings) {
        this.settings = settings;
    }

    /**
     * Signals to the server that we want to download the geo content that is associated with the given geoSegment
     *
     * @return JSONObject encapsulating the geo content request
     * @throws JSONException
     */
    public JSONObject constructGeoContentRequest(String segmentId, int status) throws JSONException {
        JSONObject payload = new JSONObject();

        payload.put("getContent", true);

        JSONObject geoRegion = new JSONObject();
        geoRegion.put("segmentId", segmentId);
        // Only GEOFENCE_TRANSITION_ENTER maps to "enter"; every other value, including 0 and
        // negatives, is sent as "exit".
        geoRegion.put("status", status == Geofence.GEOFENCE_TRANSITION_ENTER ? "enter" : "exit");
        payload.put("geoRegion", geoRegion);

        // We put the platform and timezone inside deviceData
        this.insertBasicDeviceData(payload);

        return payload;
    }

    /**
     * Used to request interstitial content
     *
     * @return JSONObject with interstitial request data
     * @throws JSONException
     */
    public JSONObject constructGetInterstitialBodyContent() throws JSONException {

        JSONObject payload = new JSONObject();
        payload.put("getContent", true);

        // Timezone is added through a map first, then the portfolio keys go straight onto the
        // resulting object.
        Map<Object, Object> jsonMap = new HashMap<Object, Object>();
        this.insertTimezone(jsonMap);

        JSONObject interstitialObject = new JSONObject(jsonMap);
        this.insertPortfolioAppKeyAndPortfolioTrackingId(interstitialObject);
        payload.put("interstitial", interstitialObject);

        return payload;
    }

    /**
     * On a JSONException this returns null rather than a partial object, so callers must handle
     * null.
     */
    public JSONObject constructDeviceJsonObject() {
        JSONObject deviceJson = null;

        try {
            deviceJson = new JSONObject();
            deviceJson.put("os_name", settings.getOsName());
            deviceJson.put("manufacturer", settings.getManufacturer());
            deviceJson.put("type", settings.getDeviceType());
            deviceJson.put("version", settings.getDeviceVersion());
            deviceJson.put("os_version", settings.getOsVersion());

        } catch (JSONException e) {
            deviceJson = null;
        }

        return deviceJson;
    }

    /**
     * Generates the payload for a device registration request
     *
     * @return JSONObject
     */
    public JSONObject constructRegisterPayloadObject(String deviceToken,
                                                        String oldDeviceToken, String phash, List<JSONObject> tags) {
        JSONObject payload;
        try {
            payload = new JSONObject();
            payload.put("platform", settings.getPlatform());
            payload.put("appkey", settings.getAppKey());
            payload.put("devicetoken", deviceToken);
            // oldDeviceToken must not be null: equals is called on it and only JSONException is
            // caught. An empty string means no old token, so the key is left out.
            if (!oldDeviceToken.equals("")) {
                payload.put("old_devicetoken", oldDeviceToken);
            }

            // Put current tracking id
            payload.put("trackingid", settings.getTrackingId());

            // Puts previous tracking id if exists
            String previousTrackingId = settings.getPreviousTrackingId();
            // Settings must return a non-null previous tracking id here; "" means none and leaves
            // the key out.
            if (!previousTrackingId.equals("")) {
                payload.put("prev_tracking_id", previousTrackingId);
            }

            payload.put("type", "register");
            payload.put("phash", phash);
            payload.put("device_id", settings.getDeviceUuid());

            // A null tags list leaves the "tags" key out entirely. JSONObject would write a List
            // as its toString text, so the tags go as a JSONArray.
            if (tags != null) {
                payload.put("tags", new JSONArray(tags));
            }
            // Failures in the common data are logged inside, so they never make this method return
            // null.
            this.insertCommonPayloadData(payload);

        } catch (JSONException e) {
            payload = null;
        }

        return payload;
    }

    /**
     * Unlike the other builders, a JSONException here returns the fields put so far instead of
     * null.
     */
    public JSONObject constructPayloadObject(JSONObject deviceObject, String phash, int sessionLength, int averageSessionLength) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("platform", settings.getPlatform());
            payload.put("device", deviceObject);
            payload.put("phash", phash);
            payload.put("app_version", settings.getAppVersion());
            payload.put("app_build", settings.getAppVersionName());
            payload.put("device_id", settings.getDeviceUuid());
            payload.put("app_key", settings.getAppKey());
            payload.put("tracking_id", settings.getTrackingId());

            // Puts previous tracking id if exists
            String previousTrackingId = settings.getPreviousTrackingId();
            if (!previousTrackingId.equals("")) {
                payload.put("prev_tracking_id", previousTrackingId);
            }

            payload.put("app_name", settings.getAppName());
            payload.put("timezone", settings.getTimeZoneOffSetFromGMT());
            payload.put("language", settings.getLanguage());
            payload.put("session_length", sessionLength);
            payload.put("average_session_length", averageSessionLength);
            // Install time is sent as a decimal string, e.g. 1500000000000L becomes
            // "1500000000000".
            payload.put("lit", Long.toString(settings.getLibraryInstallTime()));

            // inserts common data like portfolio ids and versions, for example
            this.insertCommonPayloadData(payload);
        } catch (JSONException e) {
            Logger.w(e.toString());
        }

        return payload;
    }

    public JSONObject constructAppEventPayloadObject(String eventType,
                                                        String eventLabel, String phash) {
        JSONObject payload;

        try {
            payload = new JSONObject();
            payload.put("event_type", eventType);
            payload.put("event_label", eventLabel);
            payload.put("device_id", settings.getDeviceUuid());
            payload.put("app_key", settings.getAppKey());
            payload.put("phash", phash);
            payload.put("tracking_id", settings.getTrackingId());

            String previousTrackingId = settings.getPreviousTrackingId();
            if (!previousTrackingId.equals("")) {
                payload.put("prev_tracking_id", previousTrackingId);
            }

            // inserts common data like portfolio ids and versions, for example
            this.insertCommonPayloadData(payload);
        } catch (JSONException e) {
            payload = null;
        }

        return payload;
    }

    /**
     * Generates the payload for a geo location update request
     *
     * @return JSONObject
     */
    public JSONObject constructGeoLocationUpdatePayloadObject(Location latestLocation, String phash, LocationSettings locationSettings) {
        JSONObject jsonLocation;
        try {
            JSONObject jsonPayload = new JSONObject();
            jsonLocation = new JSONObject();

            // latestLocation must not be null; its getters are called without a check.
            jsonPayload.put("acc", latestLocation.getAccuracy());
            jsonPayload.put("alt", latestLocation.getAltitude());
            jsonPayload.put("lat", latestLocation.getLatitude());
            jsonPayload.put("long", latestLocation.getLongitude());
            jsonPayload.put("tracking_id", settings.getTrackingId());

            // we only insert max_gps_request_exceeded if we exceeded
            if (locationSettings != null
                    && locationSettings.getPollsToday() > locationSettings.maxGpsRequestsPerDay) {
                jsonPayload.put("max_gps_request_exceeded", "true");
            }

            // Puts previous tracking id if exists
            String previousTrackingId = settings.getPreviousTrackingId();
            if (!previousTrackingId.equals("")) {
                jsonPayload.put("prev_tracking_id", previousTrackingId);
            }

            jsonPayload.put("phash", phash);
            // Location fields are nested under "payload"; the outer object carries group_id (the
            // app key), type, session, library version and deviceData.
            jsonLocation.put("payload", jsonPayload);
            jsonLocation.put("group_id", settings.getAppKey());
            jsonLocation.put("type", "geo");

            this.insertSessionIdAndLibraryVersion(jsonLocation);

            // We put the platform and timezone inside deviceData
            this.insertBasicDeviceData(jsonLocation);
        } catch (JSONException e) {
            jsonLocation = null;
        }

        return jsonLocation;
    }

    /**
     * @return JSONObject
     */
    public JSONObject constructBatchSetTagPayloadObject(List<JSONObject> tags,
                                                           String phash) {
        JSONObject payLoad;
        try {
            payLoad = new JSONObject();

            if (tags != null) {
                JSONArray tagsArray = new JSONArray(tags);
                payLoad.put("tags", tagsArray);
            }

            // Put current tracking id
            payLoad.put("tracking_id", settings.getTrackingId());

            // Puts previous tracking id if exists
            String previousTrackingId = settings.getPreviousTrackingId();
            if (!previousTrackingId.equals("")) {
                payLoad.put("prev_tracking_id", previousTrackingId);
            }

            payLoad.put("app_key", settings.getAppKey());
            payLoad.put("phash", phash);
        } catch (JSONException e) {
            payLoad = null;
        }

        return payLoad;
    }

    /**
     * Adds a nested deviceData object, replacing any existing "deviceData" key on the payload.
     */
    private void insertBasicDeviceData(JSONObject payload) throws JSONException {
        JSONObject deviceData = new JSONObject();

        deviceData.put("platform", this.settings.getPlatform());
        deviceData.put("timezone", this.settings.getTimeZoneOffSetFromGMT());
        deviceData.put("language", this.settings.getLanguage());
        payload.put("deviceData", deviceData);
    }

    /**
     * Errors are logged and swallowed so the calling builder still returns its payload. If the
     * session/version step fails, "acit" is skipped. If the clean-install time throws
     * NameNotFoundException, sid and lv are already set and only "acit" is missing.
     */
    private void insertCommonPayloadData(JSONObject payload) {
        try {
            try {
                this.insertSessionIdAndLibraryVersion(payload);

                payload.put("acit", Long.toString(settings.getAppCleanInstallTime()));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.d(e.toString());
            }
        } catch (JSONException e) {
            Logger.d(e.toString());
        }
    }

    /**
     * Portfolio tracking ids are sent only with a non-null portfolio app key. The previous
     * portfolio id is skipped only when null, not when empty.
     */
    private void insertPortfolioAppKeyAndPortfolioTrackingId(JSONObject payload) throws JSONException {
        // add the portfolio app key if it's avaliable
        String portfolioAppKey = settings.getPortfolioAppKey();

        if (portfolioAppKey != null) {
            payload.put("portfolio_app_key", portfolioAppKey);
            payload.put("portfolio_tracking_id", settings.getPortfolioTrackingId());

            // Puts previous portfolio tracking id if exists
            String prevPortfolioTrackingId = settings.getPrevPortfolioTrackingId();
            if (prevPortfolioTrackingId != null)
                payload.put("prev_portfolio_tracking_id", prevPortfolioTrackingId);
        }
    }

    /**
     * Portfolio keys go in first, then library version and session id.
     */
    private void insertSessionIdAndLibraryVersion(JSONObject payload)
            throws JSONException {
        // add the portfolio app key if it's available
        this.insertPortfolioAppKeyAndPortfolioTrackingId(payload);

        // Library version
        payload.put("lv", settings.getLibraryVersion());

        // Session Id
        payload.put("sid", settings.getSessionId());
    }

    /**
     * These map helpers let callers build a JSONObject from a map, as the interstitial request
     * does with the timezone.
     */
    public void insertAppKeyAndTrackingId(Map<Object, Object> jsonMap) {
        jsonMap.put("tracking_id", this.settings.getTrackingId());
        jsonMap.put("appkey", this.settings.getAppKey());
    }

    public void insertTimezone(Map<Object, Object> jsonMap) {
        jsonMap.put("timezone", this.settings.getTimeZoneOffSetFromGMT());
    }

}
