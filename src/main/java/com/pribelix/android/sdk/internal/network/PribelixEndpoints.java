/*
 * Builds the Pribelix server addresses from a base URL read once from the manifest.
 * configureEndpoints must run before anything else here, because until it succeeds the public
 * fields and baseUrl stay null. The get methods then append path segments to the base,
 * percent-encoding each one through encode, except for segments the caller passes already encoded.
 */
package com.pribelix.android.sdk.internal.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;

import com.pribelix.android.sdk.internal.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The Pribelix server's addresses. The base address is the application's manifest meta-data
 * "com.pribelix.server"; every address is built from it.
 */
public class PribelixEndpoints {
    static final String SERVER_META_DATA = "com.pribelix.server";

    public static String configServiceUrl;
    public static String feedUrl;
    public static String splitTestUrl;
    public static String pushUrl;
    public static String appEventUrl;
    public static String sessionStartUrl;
    public static String sessionEndUrl;
    public static String trackingIdUrl;
    public static String tagTrackingUpdateUrl;
    public static String interstitialUrl;

    /**
     * Written only by configureEndpoints and read by every get method.
     */
    private static String baseUrl;

    public static void configureEndpoints(Context context) {
        String base = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                base = info.metaData.getString(SERVER_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e("Could not read the manifest meta-data", e);
        }
        // Returning without assigning leaves every field at its previous value, which is null on
        // the first call.
        if (base == null) {
            Logger.e("No \"" + SERVER_META_DATA + "\" meta-data in the manifest: the Pribelix server is unknown.");
            return;
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        baseUrl = base;
        // The config service is the base address itself, with no added path.
        configServiceUrl = base;
        feedUrl = base + "/geo/feed";
        splitTestUrl = base + "/splittest";
        pushUrl = base + "/push";
        appEventUrl = base + "/event";
        sessionStartUrl = base + "/session/start";
        sessionEndUrl = base + "/session/end";
        trackingIdUrl = base + "/tracking";
        tagTrackingUpdateUrl = base + "/tag";
        interstitialUrl = base + "/interstitial";
    }

    public static String getTagUrl(String appKey, String trackingId, String encodedName) throws UnsupportedEncodingException {
        // encodedName is appended exactly as given, so the caller must already have encoded it.
        return baseUrl + "/tag/" + encode(appKey) + "/" + encode(trackingId) + "/" + encodedName;
    }

    public static String getRichInboxGetMessageUrl(String appKey, String trackingId) throws UnsupportedEncodingException {
        return baseUrl + "/inbox/" + encode(appKey) + "/" + encode(trackingId);
    }

    public static String getRichInboxGetMessageUrl(long id, String appKey, String trackingId) throws UnsupportedEncodingException {
        // For example, id 42 gives ".../inbox/<appKey>/<trackingId>/42".
        return getRichInboxGetMessageUrl(appKey, trackingId) + "/" + id;
    }

    public static String getGeoContentUrl(String appKey, String trackingId) throws UnsupportedEncodingException {
        return baseUrl + "/geo/content/" + encode(appKey) + "/" + encode(trackingId);
    }

    public static String getGeoFenceUrl(String appKey, String trackingId, Location location, int count) throws UnsupportedEncodingException {
        // Coordinates are written with Java's double formatting, so latitude 52.5, longitude 13.4
        // and count 5 give "?lat=52.5&lng=13.4&count=5".
        return baseUrl + "/geo/fences/" + encode(appKey) + "/" + encode(trackingId)
                + "?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&count=" + count;
    }

    public static String getInterstitialUrl(String appKey, String placement) throws UnsupportedEncodingException {
        // This is built on interstitialUrl, the base plus "/interstitial".
        return interstitialUrl + "/" + encode(appKey) + "/" + encode(placement);
    }

    /**
     * Encodes one path segment. URLEncoder writes a space as "+", which in a path is a plus sign,
     * so it is written as "%20" instead.
     */
    private static String encode(String segment) throws UnsupportedEncodingException {
        // A literal "+" in the input has already become "%2B", so the replace only affects encoded
        // spaces.
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20");
    }
}
