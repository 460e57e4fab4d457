/*
 * Holds the settings passed to OlAndroidLibrary.init as public fields. appKey must pass
 * validation. The int fields use -1 as unset, so init falls back to the application icon and
 * leaves any stored icon color unchanged.
 */
package com.pribelix.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.ColorInt;

import java.util.List;

import org.json.JSONObject;

public class Options {
    public String appKey;

    public List<JSONObject> registrationTags;
    public Intent appOpenInterstitialIntent;
    public String trackingId;
    public boolean disableAutoActivityTracking = false;
    public String portfolioAppKey;
    public String portfolioTrackingId;

    public String gcmSenderId;
    public int appIcon = -1;
    public int appIconSilhouette = -1;
    @ColorInt public int appIconBackgroundColor = -1;
    public Class<? extends Activity> notificationActivity = null;
}
