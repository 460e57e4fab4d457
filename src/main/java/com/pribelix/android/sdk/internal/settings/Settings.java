/*
 * Process-wide store of SDK settings and device facts, backed by one private SharedPreferences
 * file plus fields that last only for the process or the current session. getInstance builds a
 * single instance from the application context, and the constructor opens the preferences, decides
 * whether this launch counts as quick, and configures the network endpoints. Persisted values such
 * as the app key, device UUID, tracking ids, tokens, counters and scheduled local notifications
 * are written with apply(). Session values such as the session id, phash and the two flags are
 * cleared together by updateSettingsForSessionEnd. Device and package facts come from Build and
 * PackageManager, and several are cached in fields after the first read.
 */
package com.pribelix.android.sdk.internal.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    /**
     * These strings are the keys inside the preferences file named by OL_PREFERENCES_KEY, so
     * renaming any of them makes values already stored under the old name unreadable.
     */
    private static final String OL_APPLICATION_LAST_LAUNCH_KEY = "OL_APPLICATION_LAST_LAUNCH_KEY";
    private static final String OL_APP_KEY = "OL_APP_KEY";
    private static final String OL_DEVICE_UUID = "OL_DEVICE_UUID";
    private static final String OL_DEVICE_TOKEN = "OL_DEVICE_TOKEN";
    private static final String OL_PREV_DEVICE_TOKEN = "OL_PREV_DEVICE_TOKEN";
    private static final String OL_TRACKING_ID = "OL_TRACKING_ID";
    private static final String OL_PREVIOUS_TRACKING_ID = "OL_PREVIOUS_TRACKING_ID";
    private static final String PORTFOLIO_TRACKING_ID_KEY = "PORTFOLIO_TRACKING_ID_KEY";
    private static final String OL_LIBRARY_INSTALL_DATE = "OL_LIBRARY_INSTALL_DATE";
    private static final String OL_APP_ICON_KEY = "OL_APP_ICON_KEY";
    private static final String OL_APP_ICON_BACKGROUND_COLOR_SKEY = "OL_APP_ICON_BACKGROUND_COLOR_SKEY";
    private static final String OL_PORTFOLIO_APP_KEY = "OL_PORTFOLIO_APP_KEY";
    private static final String OL_NOTIFICATION_ACTIVITY_KEY = "OL_NOTIFICATION_ACTIVITY_KEY";
    private static final String OL_SCHEDULED_LOCAL_NOTIFICATIONS = "OL_SCHEDULED_LOCAL_NOTIFICATIONS";
    private static final String OL_TOTAL_SESSION_LENGTH = "OL_TOTAL_SESSION_LENGTH";
    private static final String OL_SESSION_COUNT = "OL_SESSION_COUNT";
    private static final String OL_RICH_SYNC_DATE = "OL_RICH_SYNC_DATE";

    private static final String OL_PREFERENCES_KEY = "OL_PREFERENCES_KEY";

    /**
     * Held for the life of the process once getInstance creates it.
     */
    private static Settings instance;
    private String osName, appVersion, appName;
    private Activity currentActivity;

    /**
     * Zero means not loaded yet; the getters below fill these on first use and serve the cached
     * value afterwards.
     */
    private long appCleanInstallTime;
    private long libraryInstallTime;

    /**
     * In-memory only, so a new process starts with false, and updateSettingsForSessionEnd sets it
     * back to false.
     */
    private boolean pushMessageOpened;
	private boolean appOpenInterstitialShown;

    //TRACKING
    private String mSessionId;
    /**
     * Nothing in this class assigns this except null at session end, so its getter returns null
     * unless another class sets it.
     */
    private String prevPortfolioTrackingId;

    /**
     * An instance of {@link SharedPreferences}.
     */
    private SharedPreferences preferences;

    // Per-session hash, cleared when the session ends
    private String phash = "";

    /**
     * Decided once by calculateQuickLaunch in the constructor and never recomputed for this
     * instance.
     */
    private boolean quickLaunch = false;

    /**
     * The applications context.
     */
    private Context context;

    /**
     * Creates an instance of this class with the specified {@link Context}.
     *
     * @param context
     */
    protected Settings(Context context) {
        // The preferences must be opened before calculateQuickLaunch runs, because that method
        // reads and writes them.
        this.context = context;
        preferences = context.getSharedPreferences(OL_PREFERENCES_KEY,
                Context.MODE_PRIVATE);


        calculateQuickLaunch();

        PribelixEndpoints.configureEndpoints(context);
    }
    
    public boolean isQuickLaunch() {
		return quickLaunch;
	}

	public long getApplicationLastLaunch() {
        return preferences.getLong(OL_APPLICATION_LAST_LAUNCH_KEY, 0L);
    }

    public void setApplicationLastLaunch(long applicationLastLaunch) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(OL_APPLICATION_LAST_LAUNCH_KEY, applicationLastLaunch);
        editor.apply();
    }

    public int getAppIcon() {
        return preferences.getInt(OL_APP_ICON_KEY, 0);
    }

    public void setAppIcon(int iconRID) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(OL_APP_ICON_KEY, iconRID);
        editor.apply();
    }

	@ColorInt
    public int getIconBackgroundColor() {
        // Stored as a "#RRGGBB" string by setIconBackgroundColor rather than as an int.
        String colorHex = preferences.getString(OL_APP_ICON_BACKGROUND_COLOR_SKEY, null);

        // When nothing is stored the result is -1, which as a color int is 0xFFFFFFFF, opaque
        // white; a stored "#336699" parses back to the opaque color 0xFF336699.
        return colorHex != null ? Color.parseColor(colorHex) : -1;
    }

    public void setIconBackgroundColor(@ColorInt int color) {
		// The mask drops the alpha byte, so 0x80336699 is saved as "#336699" and comes back from
		// the getter fully opaque.
		String colorHex = String.format("#%06X", (0xFFFFFF & color));

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(OL_APP_ICON_BACKGROUND_COLOR_SKEY, colorHex);
        editor.apply();
    }

    public String getNotificationActivity() {
        return preferences.getString(OL_NOTIFICATION_ACTIVITY_KEY, null);
    }

    public void setNotificationActivity(String activityString) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(OL_NOTIFICATION_ACTIVITY_KEY, activityString);
        editor.apply();
    }

    /**
     * Gets an instance of this class.
     *
     * @param context The {@link Context}.
     * @return An instance of this class.
     */
    public synchronized static Settings getInstance(Context context) {
        if (null == instance) {
            // Keeping the application context rather than the caller's context stops the
            // long-lived singleton from holding on to an Activity.
            instance = new Settings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A launch is quick when the stored last launch is within the past 12 hours; the stored time
     * is refreshed only on a launch that is not quick, so the window is measured from the last
     * launch that was not quick. With a launch recorded at 08:00, a launch at 15:00 is quick,
     * while one at 21:00 is 13 hours later, is not quick and becomes the new reference. On first
     * run the stored value is 0, which always counts as not quick.
     */
    private void calculateQuickLaunch() {
        long lastLaunch = getApplicationLastLaunch();
        
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -12);
        
        if ( lastLaunch < calendar.getTimeInMillis() ){
        	quickLaunch = false;
        	setApplicationLastLaunch( System.currentTimeMillis() );
        }else{
        	quickLaunch = true;
        }
    }
    
    /**
     * Converts the client's own device id together with the app key into the
     * device UUID used by the platform and stores it.
     *
     * @param clientDeviceUuid
     */
	public void setDeviceUuidKey(String clientDeviceUuid) {
        // The conversion uses whatever app key is stored at this moment, so setAppKey has to come
        // first for the result to reflect the right key.
        String deviceUuid = DeviceUuidService.convertClientsOwnDeviceUuid(clientDeviceUuid, getAppKey());

        setDeviceUuid(deviceUuid);

        Logger.d("OlAndroidLibrary: Modified version of Client Device Id - " + deviceUuid);
    }

    public String getDeviceUuid() {
        String deviceUuid = preferences.getString(OL_DEVICE_UUID, "");

        // An empty string stands for "not stored"; the UUID is then generated from the stored app
        // key and context and persisted, so later calls return the same value until it is
        // overwritten.
        if (deviceUuid.isEmpty()) {
            deviceUuid = DeviceUuidService.generateHashDeviceUUID(getAppKey(), getContext());
            setDeviceUuid(deviceUuid);
        }

        return deviceUuid;
    }

    private void setDeviceUuid(String deviceUuid) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(OL_DEVICE_UUID, deviceUuid);
        editor.apply();
    }

    /**
     * Gets the applications context.
     *
     * @return The applications context.
     */
    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return preferences.getString(OL_APP_KEY, null);
    }

    public void setAppKey(String appKey) {
        String key = normalizeAppKey(appKey);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(OL_APP_KEY, key);
        editor.apply();
    }

    public static String normalizeAppKey(String appKey) {
        // Example: " AB cd " becomes "abcd"; Validation.isValidAppKey measures the key after this
        // same normalization.
        return appKey.trim().toLowerCase().replaceAll(" ", "");
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setPhash(String phash) {
        this.phash = phash;
    }

    public String getPhash() {
        return phash;
    }

    public String getPlatform() {
        return getOsName();
    }

    public String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        // Keeps only the first two letters in lower case, so "en" stays "en", and a language
        // shorter than two characters yields "".
        return language != null && language.length() >= 2 ? language.substring(0, 2).toLowerCase() : "";
    }

    public String getTimeZoneOffSetFromGMT() {
        String timeZoneOffSet = null;
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = new GregorianCalendar(tz, Locale.getDefault());
        // Adds the daylight-saving part to the raw zone offset, so the result is the offset in
        // force now rather than the standard one.
        Integer offsetFromUtc = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);

        offsetFromUtc = (offsetFromUtc / 1000) / 60; //milliseconds to minute


        // Worked examples: UTC+5:30 gives 19800000 ms, 330 minutes and "+330"; UTC-5 gives -300
        // and "-300"; an offset of exactly zero takes the else branch and yields "-0".
        if (offsetFromUtc > 0) {
            timeZoneOffSet = "+";
        } else {
            timeZoneOffSet = "-";
            offsetFromUtc *= -1;
        }

        timeZoneOffSet = timeZoneOffSet + Integer.toString(offsetFromUtc);

        return timeZoneOffSet;
    }

    public String getTrackingId() {
        String trackingId = preferences.getString(OL_TRACKING_ID, "");

        // An empty stored id triggers generation of an anonymous id that is saved at once, so
        // every later call returns that same id until setTrackingId replaces it.
        if (trackingId.isEmpty()) {
            trackingId = generateAnonymousTrackingId();
            setTrackingId(trackingId);
        }

        return trackingId;
    }

    private String generateAnonymousTrackingId() {
        final String PREFIX = "@OL@";
        // The dashless UUID is 32 hex characters; dropping its first 4 and prepending the
        // 4-character prefix keeps the id at 32 characters, always starting with "@OL@".
        return PREFIX + UUID.randomUUID().toString().replace("-", "").substring(PREFIX.length());
    }

    public void setTrackingId(String trackingId) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(OL_TRACKING_ID, trackingId);
        editor.apply();
    }

    public String getPreviousTrackingId() {
        return preferences.getString(OL_PREVIOUS_TRACKING_ID, "");
    }

    public void setPreviousTrackingId(String trackingId) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(OL_PREVIOUS_TRACKING_ID, trackingId);
        editor.apply();
    }

    private void resetPreviousTrackingId() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(OL_PREVIOUS_TRACKING_ID);
        editor.apply();
    }

    public String getOsName() {
        if (null == osName) {
            // Computed from the manufacturer once and cached, so a manufacturer of "Amazon" in any
            // letter case reports "kindle" and anything else reports "android".
            if (getManufacturer().equalsIgnoreCase("amazon")) {
                osName = "kindle";
            } else {
                osName = "android";
            }
        }
        return osName;
    }

    public String getManufacturer() {
        String returnString = null;

        try {
            returnString = Build.MANUFACTURER;

            // Null and empty both become "unknown", and the result is always lower case, which
            // getOsName relies on.
            if (null == returnString) {
                returnString = "unknown";
            }

            if (returnString.length() == 0) {
                returnString = "unknown";
            }

            returnString = returnString.toLowerCase();
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Manufacturer: ", e);

            returnString = "unknown";
        }

        return returnString;
    }

    public String getOsVersion() {
        String returnString = null;

        try {
            returnString = Build.VERSION.RELEASE;

            if (null == returnString) {
                returnString = "unknown";
            }

            if (returnString.length() == 0) {
                returnString = "unknown";
            }

            returnString = returnString.toLowerCase();
            // Besides lower-casing, underscores become dots, so "4_4" is reported as "4.4".
            returnString = returnString.replace("_", ".");
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting OS Version: ", e);

            returnString = "unknown";
        }

        return returnString;
    }

    public String getDeviceType() {
        String returnString = null;

        try {
            // Unlike the manufacturer and OS version, the model string is returned unchanged, with
            // no lower-casing or empty check.
            returnString = Build.MODEL;
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Type: ", e);

            returnString = "unknown";
        }

        return returnString;
    }

    public String getDeviceVersion() {
        String returnString = null;

        try {
            returnString = Build.PRODUCT;
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Getting Device Version: ", e);

            returnString = "unknown";
        }

        return returnString;
    }

    /**
     * The lookup failure is passed on to the caller; once read, the first install time is served
     * from the field.
     */
    public long getAppCleanInstallTime() throws PackageManager.NameNotFoundException {
        if (0L == appCleanInstallTime) {
            appCleanInstallTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        }

        return appCleanInstallTime;
    }

    public long getLibraryInstallTime() {
        // Checked in three steps: the field, then the stored value, then the current time, which
        // is persisted so the first call to this method fixes the install time for every later
        // run.
        if (0L == libraryInstallTime) {
            libraryInstallTime = preferences.getLong(OL_LIBRARY_INSTALL_DATE, 0);

            if (0L == libraryInstallTime) {
                libraryInstallTime = System.currentTimeMillis();

                SharedPreferences.Editor editor = preferences.edit();

                editor.putLong(OL_LIBRARY_INSTALL_DATE, libraryInstallTime);
                editor.apply();
            }
        }

        return libraryInstallTime;
    }

    public String getSessionId() {
        // A new random id is created lazily and lasts until updateSettingsForSessionEnd clears it,
        // after which the next call starts a new session id.
        if (null == mSessionId) {
            mSessionId = UUID.randomUUID().toString();
        }

        return mSessionId;
    }

    /**
     * Clears both the in-memory session state and the persisted previous tracking id; the current
     * tracking id, counters and tokens are left as they are.
     */
    public void updateSettingsForSessionEnd() {
        resetSessionId();
        resetPrevPortfolioTrackingId();
        resetPreviousTrackingId();

		appOpenInterstitialShown = false;
        pushMessageOpened = false;
        setPhash("");
    }

    void resetPrevPortfolioTrackingId() {
        prevPortfolioTrackingId = null;
    }

    void resetSessionId() {
        mSessionId = null;
    }

    public void setPortfolioAppKey(String portfolioAppKey) {
        // Writes only a non-empty key that differs from the stored one, so an empty string leaves
        // the stored key in place and clearing it needs resetPortfolioAppKey.
        if (portfolioAppKey.length() > 0 && !portfolioAppKey.equals(getPortfolioAppKey())) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(OL_PORTFOLIO_APP_KEY, portfolioAppKey);
            editor.apply();
        }
    }

    public String getPortfolioAppKey() {
        return preferences.getString(OL_PORTFOLIO_APP_KEY, null);
    }

    public void resetPortfolioAppKey() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(OL_PORTFOLIO_APP_KEY);
        editor.apply();
    }

    public void setPortfolioTrackingId(String trackingId) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PORTFOLIO_TRACKING_ID_KEY, trackingId);
        editor.apply();
    }

    public String getPortfolioTrackingId() {
        return preferences.getString(PORTFOLIO_TRACKING_ID_KEY, "");
    }

    public String getPrevPortfolioTrackingId() {
        return prevPortfolioTrackingId;
    }

    public String getAppVersion() {
        // Cached after the first read; any failure falls back to "1.0", and that fallback is
        // cached too.
        if (null == appVersion) {
            try {
                appVersion = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = "1.0";
                Logger.d("OlAndroidLibrary: ###ERROR### - Problems getting App Version Name");
            }
        }
        return appVersion;
    }

    public String getAppVersionName() {
        // Unlike getAppVersion, this reads the package on every call and turns a lookup failure
        // into an unchecked exception instead of a default.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String getAppName() {
        if (null == appName) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(context.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                ai = null;
            }
            // The label is cached, and when the package lookup fails the name becomes "(unknown)"
            // for the rest of the process.
            appName = (String) (ai != null ? pm
                    .getApplicationLabel(ai) : "(unknown)");
        }
        return appName;
    }

    /**
     * Read-modify-write of the whole stored map: every extra of the intent is copied into a JSON
     * object stored under the intent's notification id, so adding an id that is already present
     * replaces its earlier data.
     */
    public void addScheduledLocalNotificationId(Intent intent) {
        JSONObject scheduledNotifications = getScheduledLocalNotifications();

        try {
            JSONObject metaData = new JSONObject();
            Bundle intentData = intent.getExtras();

            for (String key : intentData.keySet()) {
                metaData.put(key, intentData.get(key));
            }

            // The notification id extra is cast to String, so it must be stored in the intent as a
            // String.
            scheduledNotifications.put((String) intentData.get(LocalNotificationBroadcastReceiver.NOTIFICATION_ID), metaData);
        } catch (JSONException e) {
            Logger.e("addScheduledLocalNotificationId json error", e);
        }

        // Runs even after a JSON error, writing back the map as it stood when the error happened.
        setScheduledLocalNotifications(scheduledNotifications);
    }

    void setScheduledLocalNotifications(JSONObject localNotifications) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(OL_SCHEDULED_LOCAL_NOTIFICATIONS, localNotifications.toString());
        editor.apply();
    }

    public JSONObject getScheduledLocalNotifications() {
        // A missing entry defaults to "{}", so callers always get a JSON object and never null.
        String currentSchedulesStr = preferences.getString(OL_SCHEDULED_LOCAL_NOTIFICATIONS, "{}");
        JSONObject currentSchedules = null;

        try {
            currentSchedules = new JSONObject(currentSchedulesStr);
        } catch (JSONException e) {
            Logger.e("Scheduled local notifications data corrupted, reseting it's data.");
            currentSchedules = new JSONObject();
            setScheduledLocalNotifications(currentSchedules);
        }

        return currentSchedules;
    }

    public void clearAllScheduledLocalNotifications() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(OL_SCHEDULED_LOCAL_NOTIFICATIONS);
        editor.apply();
    }

    public void removeScheduledLocalNotification(String id) {
        JSONObject scheduledNotifications = getScheduledLocalNotifications();

        // Removing an id that is not present leaves the map unchanged, and it is still written
        // back.
        scheduledNotifications.remove(id);

        setScheduledLocalNotifications(scheduledNotifications);
    }

    public boolean isPushMessageOpened() {
        return pushMessageOpened;
    }

	public boolean isAppOpenInterstitialShown() {
		return appOpenInterstitialShown;
	}
    
	public void setPushMessageOpened(boolean pushOpened) {
        pushMessageOpened = pushOpened;
    }

	public void setAppOpenInterstitialShown(boolean appOpenInterstitialShown) {
		this.appOpenInterstitialShown = appOpenInterstitialShown;
	}

    public int getSessionCount() {
        return preferences.getInt(OL_SESSION_COUNT, 0);
    }

    public void incrementSessionCount() {
        SharedPreferences.Editor editor = preferences.edit();

        // Reads and writes as two separate steps, so each call adds exactly one to the stored
        // count, e.g. 4 becomes 5.
        editor.putInt(OL_SESSION_COUNT, getSessionCount() + 1);
        editor.apply();
    }

    public int getTotalSessionLength() {
        return preferences.getInt(OL_TOTAL_SESSION_LENGTH, 0);
    }

    public void incrementTotalSessionLength(final int sessionLength) {
        SharedPreferences.Editor editor = preferences.edit();

        // Adds to the running total in the same read-then-write way; a length of 30 added to 120
        // stores 150.
        editor.putInt(OL_TOTAL_SESSION_LENGTH, getTotalSessionLength() + sessionLength);
        editor.apply();
    }

    public String getDeviceToken() {
        return preferences.getString(OL_DEVICE_TOKEN, "");
    }

    public void setDeviceToken(String token) {
        // The first token ever stored leaves the previous token empty; after that, only a token
        // that differs from the saved one moves the saved one into the previous slot, so repeating
        // the same token keeps the earlier previous value.
        if (preferences.contains(OL_DEVICE_TOKEN)) {
            String savedRegistrationId = getDeviceToken();

            if (!(savedRegistrationId.equals(token))) {
                Logger.d("OlAndroidLibrary: Old registration Id is: " + savedRegistrationId);
                setPreviousDeviceToken(savedRegistrationId);
            }
        }

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(OL_DEVICE_TOKEN, token);
        editor.apply();
    }

    public String getPreviousDeviceToken() {
        return preferences.getString(OL_PREV_DEVICE_TOKEN, "");
    }

    private void setPreviousDeviceToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(OL_PREV_DEVICE_TOKEN, token);
        editor.apply();
    }

    public Date getRichInboxSyncDate() {
        Date syncDate = null;

        // contains() separates "never synced", returned as null, from a stored time of 0, which
        // comes back as the epoch date.
        if (preferences.contains(OL_RICH_SYNC_DATE)) {
            long syncDateLong = preferences.getLong(OL_RICH_SYNC_DATE, 0L);

            syncDate = new Date(syncDateLong);
        }

        return syncDate;
    }

    public void setRichInboxSyncDate(Date syncDate) {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(OL_RICH_SYNC_DATE, syncDate.getTime());
        editor.apply();
    }

    public String getLibraryVersion() {
        String version = "1.3.20";

        // Nothing in this class writes these two keys; when a container name is present the result
        // becomes the base version plus "-name-version", and a missing container version is
        // appended as the text "null".
        String tagManagerContainerName = preferences.getString("CONTAINER_NAME", null);
        String tagManagerContainerVersion = preferences.getString("CONTAINER_OL_SDK_VERSION", null);

        if (tagManagerContainerName != null) {
            version += "-" + tagManagerContainerName + "-" + tagManagerContainerVersion;
        }

        return version;
    }
}
