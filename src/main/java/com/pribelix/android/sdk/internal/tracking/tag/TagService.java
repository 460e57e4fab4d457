/*
 * Fetches one tag value with an HTTP GET and sends a batch of tag updates with an HTTP POST, both
 * addressed through the app key and tracking id read from the shared Settings. getTagValue reports
 * only a parsed value, through the caller's onSuccess. Transport failures, HTTP errors and bad
 * JSON are logged, and the caller's handler is not called. batchSetTag builds its payload with the
 * settings' phash and posts it without a response handler.
 */
package com.pribelix.android.sdk.internal.tracking.tag;

import android.net.Uri;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes tag values through the Pribelix tracking endpoints, keyed by the app key and
 * tracking id held in settings.
 */
public class TagService {

    private Settings settings;
    private HttpClient httpClient;
    private SessionService sessionService;

    public TagService(Settings settings, HttpClient httpClient, SessionService sessionService) {
        this.settings = settings;
        this.httpClient = httpClient;
        this.sessionService = sessionService;
    }

    public void getTagValue(String markerName, final OLAndroidAsyncResponseHandler responseHandler) {

        Logger.d("OlAndroidLibrary: Get TagValue");

        try {
            // Percent-encodes the marker name so reserved characters cannot alter the URL, e.g.
            // "level 1/a" becomes "level%201%2Fa".
            final String encodedMarkerName = Uri.encode(markerName);


            String getTagURI = PribelixEndpoints.getTagUrl(this.settings.getAppKey(), this
                    .settings.getTrackingId(), encodedMarkerName);

            // The request runs asynchronously, so this method returns before any of these
            // callbacks fire.
            httpClient.httpGet(getTagURI, new HttpResponseHandler() {
                @Override
                public void onFailure(IOException e) {
                    Logger.e("OlAndroidLibrary: Get TagValue failure: " + e.getMessage());
                }

                @Override
                public void onError(String responseContent, int statusCode) {
                    Logger.e("OlAndroidLibrary: Get TagValue error code: " + statusCode + ", response: " +
                            responseContent);
                }

                @Override
                public void onResponse(String responseContent) {
                    try {
                        // The body must be a JSON object with a "value" key. A missing key or a
                        // body that is not an object throws JSONException, which is only logged.
                        JSONObject root = new JSONObject(responseContent);
                        // Will return value as a String
                        String markerValue = root.getString("value");

                        responseHandler.onSuccess(markerValue);

                    } catch (JSONException e) {
                        Logger.e("OlAndroidLibrary: Get TagValue json error: " + e.getMessage());
                    }
                }

            });
        } catch (Exception ex) {
            // Any exception from encoding, building the URL or starting the request stops here, so
            // getTagValue never throws to its caller.
            Logger.e("OlAndroidLibrary: Exception generated while making Get TagValue call to " +
                    "Pribelix.");
        }
    }

    public void batchSetTag(List<JSONObject> batchDict) {
        // The payload is built outside the try, so an exception from PayloadBuilder reaches the
        // caller, unlike an exception from the post below.
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject payload = payloadBuilder.constructBatchSetTagPayloadObject(batchDict,
                this.settings.getPhash());

        try {
            String markerUrl = PribelixEndpoints.tagTrackingUpdateUrl;

            // No handler is passed, so this class never learns whether the update succeeded.
            httpClient.httpPostWithPayload(markerUrl, payload);
        } catch (Exception ex) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call " +
                    "to Pribelix.");
        }
    }
}
