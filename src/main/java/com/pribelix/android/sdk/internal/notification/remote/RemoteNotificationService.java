package com.pribelix.android.sdk.internal.notification.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device for remote (GCM) notifications with GCM and Pribelix.
 */
public class RemoteNotificationService {

    private Settings settings;
    private HttpClient httpClient;

    public RemoteNotificationService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
    }

    /**
     * Register a device with GCM using senderId and with Pribelix
     */
    public void registerDevice(final String senderId, final List<JSONObject> tags) {
        final Context context = settings.getContext();

        // Without a SUCCESS result from Play services, no token is requested and no Pribelix
        // registration happens.
        if (checkPlayServices(context)) {
            registerInBackground(senderId, tags, context);

        } else {
            Logger.e("Google Play services is not installed and disabled on this device. Unable to register device with GCM.");
        }
    }

    /**
     * Register a device in Pribelix with a given token
     *
     * @param token device token
     */
    public void registerDeviceForToken(String token) {
        // Registers without tags.
        registerDeviceForToken(token, null);
    }

    /**
     * Register a device in Pribelix with a given token
     *
     * @param token device token
     */
    public void registerDeviceForToken(String token, List<JSONObject> tags) {
        registerDeviceWithTokenAndTags(token, tags);
    }

    /**
     * Requests the A and B message versions of the notification; the result is passed to the response handler.
     *
     * @param notificationMsgText text of the notification to send
     * @param campaignToken       token of the campaign
     */
    public void splitTestNotification(final String notificationMsgText,
                                      String campaignToken,
                                      final OLAndroidAsyncResponseHandler responseHandler) {

        Logger.d("OlAndroidLibrary: SplitTestNotification Send");
        try {
            // URLEncoder uses form encoding, which turns spaces into "+". The replace turns them
            // into "%20" instead, e.g. "Hi there" becomes "Hi%20there". A literal plus is already
            // "%2B" and is unaffected.
            String encodedNotificationMsgText = URLEncoder.encode(notificationMsgText, "UTF-8");
            encodedNotificationMsgText = encodedNotificationMsgText.replace("+", "%20");

            JSONObject reqBody = new JSONObject();
            reqBody.put("pushtext", encodedNotificationMsgText);
            reqBody.put("campaigntoken", campaignToken);
            reqBody.put("responsetype", "json");
            reqBody.put("phash", settings.getPhash());
            reqBody.put("trackingid", settings.getTrackingId());

            Logger.v("OlAndroidLibrary: SplitTestNotification content: " + reqBody.toString());

            try {
                // Exactly one of onFailure, onError or onResponse is expected per request. Only
                // some paths reach responseHandler.
                httpClient.httpPost(PribelixEndpoints.splitTestUrl, reqBody, new HttpResponseHandler() {
                    @Override
                    public void onFailure(IOException e) {
                        Logger.w("OlAndroidLibrary: SplitTestNotification failure " + e);
                        showDefaultMessage();
                    }

                    @Override
                    public void onError(String content, int statusCode) {
                        Logger.w("OlAndroidLibrary: SplitTestNotification error code " + statusCode + ", content: " + content);
                        showDefaultMessage();
                    }

                    // On transport failure or an error status, the handler still gets onSuccess.
                    // It receives a null phash and the original unencoded text as both message
                    // versions.
                    private void showDefaultMessage() {
                        OLSplitTestReturnObject olstro = new OLSplitTestReturnObject(null,
                                notificationMsgText,
                                notificationMsgText);

                        responseHandler.onSuccess(olstro);
                    }

                    @Override
                    public void onResponse(String responseBody) {
                        Logger.d("OlAndroidLibrary: SplitTestNotification Success: " + responseBody);
                        try {
                            JSONObject jsonResponseBody = new JSONObject(responseBody);

                            // An empty JSON object means no split test applies. The handler is
                            // then not called at all.
                            if (jsonResponseBody.toString().equals("{}")) {
                                Logger.d("OlAndroidLibrary: SplitTestNotification did not return any results");
                            } else {
                                // getString throws JSONException if any of the three keys is
                                // missing. That exception is caught below and the handler is not
                                // called.
                                OLSplitTestReturnObject olstro = new OLSplitTestReturnObject(jsonResponseBody.getString("phash"),
                                        jsonResponseBody.getString("messagetext"),
                                        jsonResponseBody.getString("messagecontent"));

                                responseHandler.onSuccess(olstro);
                            }
                        } catch (JSONException e) {
                            Logger.e("OlAndroidLibrary: SplitTestNotification json error: " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                Logger.e("OlAndroidLibrary: Exception generated while making SplitTestNotification call to Pribelix:" + e);
            }
        } catch (UnsupportedEncodingException e) {
            Logger.e("OlAndroidLibrary: UnsupportedEncodingException Exception in SplitTestNotification.");
        } catch (JSONException e) {
            Logger.e("OlAndroidLibrary: JSONException in SplitTestNotification.");
        }
    }

    /**
     * Checks whether Google Play services is available on the device.
     */
    private boolean checkPlayServices(Context context) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Asynchronously requests a GCM token and registers it with Pribelix.
     */
    private void registerInBackground(final String senderId, final List<JSONObject> tags, final Context context) {
        // getToken is a blocking network call, so it and the Pribelix registration run off the
        // main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                String msg;
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    String token = instanceID.getToken(senderId, "GCM");
                    msg = "Device registered with GCM, registration ID = " + token;
                    // Pribelix registration
                    registerDeviceWithTokenAndTags(token, tags);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Logger.i("GCM Access token retrieved:" + msg);
            }
        }.execute();
    }

    /**
     * Saves the token in settings and registers the device, together with the previous token
     * and the tags, on the Pribelix server.
     */
    private void registerDeviceWithTokenAndTags(String token, List<JSONObject> tags) {
        Logger.d("OlAndroidLibrary: Registering Device Token");

        // The new token is saved first. The previous token is then read and sent alongside it in
        // the payload.
        settings.setDeviceToken(token);
        final String oldToken = settings.getPreviousDeviceToken();

        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        JSONObject payload = payloadBuilder.constructRegisterPayloadObject(token, oldToken, settings.getPhash(), tags);

        try {
            // A failed post is only logged, with no retry, while the new token stays saved in
            // settings.
            httpClient.httpPost(PribelixEndpoints.pushUrl, payload);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Fauled to register device. Exception Caught", e);
        }
    }

}
