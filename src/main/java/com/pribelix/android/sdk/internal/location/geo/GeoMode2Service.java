/*
 * Mode 2 handling: incoming fixes are deduplicated and passed to the geofence update. Geofence
 * transitions become server requests for geo content, and a response may produce a local
 * notification. sendMessageForTransition filters each region through the shared
 * GeofenceTransitionState, and transitionTriggered looks up the stored geofence. sendMessage then
 * posts the request and, after each response, records the transition in that state. Registration
 * only starts or stops the LocationMonitor.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;
import android.net.Uri;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.notification.MessageBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoMode2Service extends GeoModeBase {
    private final Settings settings;
    private final HttpClient httpClient;
    private final GeofenceTransitionState transition;

    public GeoMode2Service(LocationSettings locationSettings, Settings settings, HttpClient httpClient, LocationMonitor locationMonitor) {
        this.locationSettings = locationSettings;
        // The transition state object is read once, at construction.
        this.transition = locationSettings.getGeofenceTransitionState();
        this.settings = settings;
        this.httpClient = httpClient;
        this.locationMonitor = locationMonitor;
        this.geofenceApi = new GeofenceApi(settings, httpClient, locationSettings, locationMonitor);

    }

    /**
     * Stores a location that has not been evaluated yet and updates the geofences with it.
     *
     * @param location
     */
    public synchronized void receivedLocation(final Location location){
        // Unlike mode 1, no freshness or accuracy check applies; only a repeat of the last
        // evaluated fix, as judged by locationsAreEqual, is skipped.
        Logger.v("onLocationChanged: " + location.toString());

        // Check for duplicate evaluation
        Location lastEvaluation = locationSettings.getLastEvaluation();
        if(lastEvaluation != null){
            boolean locationsAreEqual = locationsAreEqual(lastEvaluation, location);
            if(locationsAreEqual){
                return;
            }
        }
        // The fix is stored before processing, so a fix whose processing throws is still skipped
        // if delivered again; such an exception reaches the caller.
        locationSettings.setLastEvaluation(location);
        processLocationForUpdatingGeofences(location);
    }
    public void registerLocationUpdates(boolean capture) {
        if(capture){
            locationMonitor.start();
        }else{
            locationMonitor.stop();
        }
    }

    public void sendMessageForTransition(int transitionType, List<String> regionIds) {
        for (String regionId : regionIds) {
            // A message is requested only for regions where hasStateTriggeredWithinTimeFrame
            // returns true. Regions are handled in list order, and an empty list sends nothing.
            if(transition.hasStateTriggeredWithinTimeFrame(regionId, transitionType)){
                transitionTriggered(regionId, transitionType);
            }

        }
    }

    private void transitionTriggered(String regionId, int transitionType) {
        SimpleGeofence geoFence = locationSettings.loadGeoFence(regionId);
        // A region ID with no stored geofence is logged and skipped.
        if (geoFence == null) {
            Logger.w("Geofence " + regionId + " not found");
        } else {
            sendMessage(geoFence, transitionType);
        }
    }

    public void sendMessage(final SimpleGeofence geoFence, final int transitionType) {
        try {
            Logger.d("Request message for geo fence " + geoFence.getName());

            // The payload carries the geofence's getSegworksId value and the transition type; the
            // URL is built from the app key and tracking ID.
            JSONObject payload = new PayloadBuilder(settings).constructGeoContentRequest(geoFence.getSegworksId(), transitionType);
            String geoContentRequestUrl = PribelixEndpoints.getGeoContentUrl(settings.getAppKey(), settings.getTrackingId());
            // The post is asynchronous and the method returns before any response. Failures and
            // error codes are only logged, leaving the transition state unchanged.
            httpClient.httpPost(geoContentRequestUrl, payload, new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("Get geo response failure: " + e);
                }

                @Override
                public void onError(String errorMessage, int errorCode) {
                    Logger.e("Get geo response error code: " + errorCode + ": "+ errorMessage);

                }

                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject geoMessage = new JSONObject(response);
                        // the server might decide not to send a geo message due to various reasons
                        // in that case, we print a message to indicate that this is the case
                        if(geoMessage.has("message") && !"".equals(geoMessage.getString("message"))){
                            sendLocalNotification(geoMessage.getJSONObject("message"));
                        }else{
                            Logger.d("No GEO message in response.");
                        }
                    } catch (JSONException e) {
                        Logger.e("Get interstitial, error parsing json response: " + e);
                    }finally {
                        // Runs after any successful reply, even one with invalid JSON or no
                        // message, so the transition is recorded whenever the server answered.
                        transition.updateTransitionStateForRegion(geoFence.getId(), transitionType);
                    }

                }
            });

        } catch (JSONException e) {
            // JSON errors while building the payload and URL encoding errors both abort before any
            // request is sent.
            Logger.e("Error: " + e);
            return;
        }
        catch (UnsupportedEncodingException e) {
            Logger.e("Geo Mode 2, failed to construct url: " + e);
        }
    }

    public void sendLocalNotification(JSONObject payload) throws JSONException {

        // optString yields an empty string for a missing pushtext or phash. messagecontent
        // defaults to null instead, so decoding is skipped when it is absent.
        String pushText = payload.optString("pushtext");
        String pHash = payload.optString("phash");


        String messageContent = payload.optString("messagecontent", null);
        if(messageContent != null){
            // Uri.decode reverses percent-encoding, e.g. "a%20b" becomes "a b".
            messageContent = Uri.decode(messageContent);
        }

        // The notification is built through MessageBuilder, using the HttpClient instance for the
        // settings' context.
        MessageBuilder messageBuilder = new MessageBuilder(settings, HttpClient.getInstance(settings.getContext()));
        messageBuilder.buildMessage(pushText, messageContent, pHash);

    }

}
