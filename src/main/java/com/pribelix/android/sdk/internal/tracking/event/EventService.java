package com.pribelix.android.sdk.internal.tracking.event;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.settings.Validation;

import org.json.JSONObject;

/**
 * Sends custom app events to the app event endpoint. A failed HTTP post is only logged, so callers
 * never see an exception from these methods.
 */
public class EventService {

    private Settings settings;
    private HttpClient httpClient;

    public EventService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
    }

    /**
     * Register custom event to be associated with the current user
     *
     * @param eventType the type of event being registered
     * @param userInfo  the user information linked to the event
     */
    public void registerAppEvent(String eventType, String userInfo) {
        // Uses the pHash held in settings at call time, not one supplied by the caller.
        JSONObject payload = new PayloadBuilder(settings).constructAppEventPayloadObject(eventType, userInfo, settings.getPhash());
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }

    }

    /**
     * Register custom event to be associated with the current user
     *
     * @param eventType the type of event being registered
     * @param userInfo  the user information linked to the event
     * @param pHash     the pHash sent along with the event
     */
    public void registerAppEvent(String eventType, String userInfo, String pHash) {
        JSONObject payload = new PayloadBuilder(settings).constructAppEventPayloadObject(eventType, userInfo, pHash);
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }

    }

    /**
     * Register app event for the device with the given uuid
     *
     * @param otherDeviceUuid the uuid of the device to make the event for
     */
    public void registerAppEventForDevice(String otherDeviceUuid, String customEventType, String eventValue, String pHash) {
        // An invalid uuid sends nothing and leaves settings untouched.
        if (Validation.isValidDeviceUuid(otherDeviceUuid)) {
            // Set before the builder is created. The stored device uuid is replaced for later
            // calls too, not only for this event.
            settings.setDeviceUuidKey(otherDeviceUuid);
            JSONObject payload = new PayloadBuilder(settings).constructAppEventPayloadObject(customEventType, eventValue, pHash);
            try {
                httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, payload);
            } catch (Exception e) {
                Logger.e("OlAndroidLibrary: Exception generated while making HTTP call to Pribelix.");
            }
        }
    }
}
