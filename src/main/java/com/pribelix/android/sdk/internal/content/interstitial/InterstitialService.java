/*
 * Posts a body built from the settings to the interstitial URL made from the app key and the
 * placement constant's name. A parsed response puts its html and phash on the caller's intent
 * before starting it, from the current activity or, without one, from the settings' context. Error
 * statuses, I/O failures and parse errors are only logged, so nothing is shown for them. The
 * app-open path reuses the intent kept by registerForAppOpen with PLACEMENT_APP_OPEN.
 */
package com.pribelix.android.sdk.internal.content.interstitial;

import android.app.Activity;
import android.content.Intent;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the interstitial of a placement and, when there is one, starts the given
 * activity intent with its html and phash as extras.
 */
public class InterstitialService {
    public static final String EXTRA_HTML = "html";
    public static final String EXTRA_PHASH = "phash";

    private Settings settings;
    private HttpClient httpClient;
    /**
     * The activity intent for the app-open interstitial; null until the app registers one.
     */
    private Intent appOpenIntent;

    public InterstitialService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
    }

    /**
     * A later call replaces the earlier intent, and passing null turns the app-open interstitial
     * off.
     */
    public void registerForAppOpen(Intent appOpenInterstitialIntent) {
        this.appOpenIntent = appOpenInterstitialIntent;
    }

    /**
     * Shows the app-open interstitial, if the app registered an intent for it.
     */
    public void appOpenInterstitialPlacement(Activity currentActivity) {
        if (appOpenIntent != null) {
            usePlacement(Placement.PLACEMENT_APP_OPEN, appOpenIntent, currentActivity);
        }
    }

    public void usePlacement(final Placement placement, final Intent activityIntent, final Activity currentActivity) {
        try {
            JSONObject body = new PayloadBuilder(settings).constructGetInterstitialBodyContent();
            String url = PribelixEndpoints.getInterstitialUrl(settings.getAppKey(), placement.name());

            // The callbacks capture the placement, intent and activity, which is why those
            // parameters are final; the same intent object receives the extras.
            httpClient.httpPost(url, body, new HttpResponseHandler() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject interstitial = new JSONObject(response);
                        // getString throws when html is missing, so such a response ends as a
                        // logged parse error with nothing started; optString lets phash be absent.
                        activityIntent.putExtra(EXTRA_HTML, interstitial.getString("html"));
                        activityIntent.putExtra(EXTRA_PHASH, interstitial.optString("phash"));
                        show(activityIntent, currentActivity);
                    } catch (JSONException e) {
                        Logger.e("Get interstitial, error parsing json response: " + e);
                    }
                }

                @Override
                public void onError(String response, int statusCode) {
                    // An error status starts nothing and is logged only at debug level.
                    Logger.d("No interstitial for " + placement + ", code " + statusCode);
                }

                @Override
                public void onFailure(IOException e) {
                    Logger.e("Get interstitial failure: " + e);
                }
            });
        } catch (Exception e) {
            // Catches what building the body or URL or starting the post throws, so usePlacement
            // itself never throws.
            Logger.e("Could not request interstitial for " + placement, e);
        }
    }

    private void show(Intent activityIntent, Activity currentActivity) {
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity, so
        // the flag is added only on that path.
        if (currentActivity != null) {
            currentActivity.startActivity(activityIntent);
        } else {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settings.getContext().startActivity(activityIntent);
        }
    }
}
