/*
 * Gives the SDK a single entry point. init validates the options and manifest, stores settings,
 * and creates one shared instance that wires the session, notification, tag, event, interstitial,
 * geo and config services over a shared Settings and HttpClient. It then loads remote config,
 * which may start location updates. getInstance throws until an app key has been stored, so init
 * must run first. The public methods each delegate to one service, and registerResume and
 * registerPause forward only when the lifecycle callbacks registered by init are not already doing
 * that work.
 */
package com.pribelix.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.exception.InvalidOptionsException;
import com.pribelix.android.sdk.exception.LibraryException;
import com.pribelix.android.sdk.exception.LibraryInitialisationException;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.config.ConfigService;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.local.LocalNotificationService;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.settings.Validation;
import com.pribelix.android.sdk.internal.tracking.event.EventService;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.internal.tracking.tag.TagService;

import java.util.List;

import org.json.JSONObject;

public class OlAndroidLibrary {
    public enum PUSH_INTENT_EXTRAS_ACTION_VALUE{
        /**
         * toString gives the short code rather than the constant name, so RICH_INBOX becomes "ri"
         * and INTERSTITIAL becomes "int".
         */
        RICH_INBOX("ri"),INTERSTITIAL("int");
        private final String value;
        PUSH_INTENT_EXTRAS_ACTION_VALUE(String value){
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
    public String getVersion(Context context){
        return Settings.getInstance(context).getLibraryVersion();
    }
    private InterstitialService interstitialService;
    private SessionService sessionService;
    private GeoLocationService geoService;

    /**
     * Created by the first init or getInstance call; neither call replaces an existing instance.
     */
    private static OlAndroidLibrary instance;
    private RemoteNotificationService remoteNotificationService;
    private LocalNotificationService localNotificationService;
    private TagService tagService;
    private EventService eventService;
    private ConfigService configService;

    /**
     * init overwrites this from the options on every call, and registerResume and registerPause
     * read it through the getter.
     */
    public boolean disableAutoActivityTracking;
    /**
     * Non-null once registered with the Application; init checks it so the callbacks are
     * registered at most once.
     */
    private OlActivityLifecycleCallbacks activityLifecycleCallbacks;
    /**
     * Set only by checkIfTestMode during construction. It skips the GCM receiver check in init and
     * makes registerResume and registerPause always forward.
     */
    private boolean testMode = false;

    /**
     * Order matters: test mode is found before any service exists, interstitialService is built
     * before the sessionService that takes it, and sessionService is built before the tagService
     * that takes it.
     */
    private OlAndroidLibrary(final Context applicationContext) {
        String _libraryVersion = "OLAL-" + this.getVersion(applicationContext);
        Logger.d("OLAndroidLibrary Version: " + _libraryVersion);
        checkIfTestMode(applicationContext);

        logDeviceInfo();

        final Settings settings = Settings.getInstance(applicationContext);
        final HttpClient httpClient = HttpClient.getInstance(applicationContext);

        interstitialService = new InterstitialService(settings, httpClient);
        geoService = GeoLocationService.geoLocationService(applicationContext);
        sessionService = new SessionService(settings, httpClient, interstitialService);
        remoteNotificationService = new RemoteNotificationService(settings, httpClient);
        localNotificationService = new LocalNotificationService(settings);
        tagService = new TagService(settings, httpClient, sessionService);
        eventService = new EventService(settings, httpClient);
        configService = ConfigService.getInstance(settings, HttpClient.getInstance(applicationContext));
    }

    /**
     * The null application and app key checks throw before any state changes. Every later step
     * runs again on repeat calls, even though the instance itself is built only once.
     */
    public static void init(Application application, Options options) throws LibraryInitialisationException, InvalidOptionsException {
        Logger.d("OlAndroidLibrary: Initialising library with options...");
        if (application == null) {
            throw new InvalidOptionsException("Application cannot be null.");
        }
        if(!Validation.isValidAppKey(options.appKey)){
            throw new InvalidOptionsException("App key is empty or invalid length.");
        }

        final Context applicationContext = application.getApplicationContext();

        if(instance == null) {
            instance = new OlAndroidLibrary(applicationContext);
        }

        Settings settings = Settings.getInstance(applicationContext);
        // The key is stored before the manifest checks, so getInstance stops throwing even if a
        // check below then fails.
        settings.setAppKey(options.appKey);

        try {
            if(!Utils.validateReceiverInManifest(applicationContext, ServiceReceiver.class)) {
                throw new LibraryException("The \"ServiceReceiver\" receiver was not found in the manifest: "+ServiceReceiver.class.getName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryException(e.toString());
        }

        try {
            if(!Utils.validateServiceInManifest(applicationContext, OLService.class)) {
                throw new LibraryException("The \"OLService\" service was not found in the manifest: "+OLService.class.getName());
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryException(e.toString());
        }

        try {
            // A missing GCM receiver only logs a warning, while the ServiceReceiver and OLService
            // checks above throw. In test mode this check is skipped.
            if (!instance.testMode && !Utils.checkForReciver(applicationContext, OLService.GCM_ACTION, application.getPackageName())) {
                Logger.w("No GCM Reciver found in application.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryException(e.toString());
        }

        int appIcon = options.appIcon;
        // Icon choice works like this. With appIcon -1 and silhouette 5 on API 21, the icon is 5;
        // the same options on API 19 fall back to the application icon. A silhouette of 0 is
        // ignored (it must be > 0), but an appIcon of 0 is kept (only values < 0 fall back).
        boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (lollipop && options.appIconSilhouette > 0) {
            appIcon = options.appIconSilhouette;
        }

        if (appIcon < 0) {
            appIcon = Utils.getApplicationIcon(applicationContext);
            Logger.v("Using application app icon");
            if (lollipop) {
                Logger.d("Using application icon for lollipop");
            }
        }

        settings.setAppIcon(appIcon);
        // -1 is the Options default; with it, no color is written and any stored color is left as
        // it is.
        if (options.appIconBackgroundColor != -1) {
            settings.setIconBackgroundColor(options.appIconBackgroundColor);
        }

        String notificationActivityName;
        // Notifications open the given activity class, or else the app's default activity; if that
        // cannot be resolved, init throws.
        if (options.notificationActivity != null) {
            notificationActivityName = options.notificationActivity.getName();
        } else {
            try {
                notificationActivityName = Utils.getDefaultActivity(applicationContext);
            } catch (PackageManager.NameNotFoundException e) {
                throw new LibraryException(e.toString());
            }
        }
        settings.setNotificationActivity(notificationActivityName);

        try {
            Utils.getDefaultActivity(applicationContext);
        } catch (PackageManager.NameNotFoundException e) {
            throw new LibraryException(e.toString());
        }
        // The handler sets up geo only when the status is not ConfigError, the GEO service is
        // enabled and a GEO config object exists. Any exception while doing so is logged, not
        // passed to the caller of init. The second argument is the quick-launch flag from
        // settings.
        instance.configService.loadConfig(new ConfigService.ConfigCompletionHandler() {
            @Override
            public void completedWithStatus(ConfigService.ConfigCompletionStatus status) {

                if (status != ConfigService.ConfigCompletionStatus.ConfigError) {
                    try {
                        if (!instance.configService.serviceEnabled(ConfigService.ConfigServiceType.GEO)) {
                            return;
                        }
                        JSONObject geoObject = instance.configService.serviceConfig(ConfigService.ConfigServiceType.GEO);
                        if (geoObject == null) return;

                        // Set up the Geo Location Settings
                        LocationSettings locationSettings = new LocationSettings(applicationContext);
                        // The config is applied to this LocationSettings, then saved, and only
                        // after both steps are location updates registered.
                        locationSettings.assignGeoDataConfig(geoObject);
                        locationSettings.saveGeoDataConfig(geoObject);
                        instance.geoService.registerLocationUpdates(true);

                    } catch (Exception e) {
                        Logger.w("Exception caught in geo config: " + e);
                    }
                    Logger.d("Loaded config with status " + status);
                }
            }
        }, settings.isQuickLaunch());

        if (options.portfolioAppKey != null) {
            settings.resetPortfolioAppKey();
            settings.setPortfolioAppKey(options.portfolioAppKey);
        }

        if (options.trackingId != null) {
            settings.setTrackingId(options.trackingId);
        }

        if (options.portfolioTrackingId != null) {
            settings.setPortfolioTrackingId(options.portfolioTrackingId);
        }

        // A device is registered only with a non-empty sender id, and never in quick-launch mode.
        if (options.gcmSenderId != null && !"".equals(options.gcmSenderId)) {
            if (!settings.isQuickLaunch()) {
                instance.registerDevice(options.gcmSenderId, options.registrationTags);
            }
        }

        if (options.appOpenInterstitialIntent != null) {
            instance.registerForAppOpenInterstitial(options.appOpenInterstitialIntent);
        }

        // Must be stored before the check below, which reads it to decide whether to register the
        // lifecycle callbacks.
        instance.setDisableAutoActivityTracking(options.disableAutoActivityTracking);


        // Lifecycle callbacks exist from API 14. The first init call with tracking enabled registers
        // the callback object; later calls keep it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !instance.isDisableAutoActivityTracking() && instance.activityLifecycleCallbacks == null) {
            instance.activityLifecycleCallbacks = new OlActivityLifecycleCallbacks();
            application.registerActivityLifecycleCallbacks(instance.activityLifecycleCallbacks);
        }
        Logger.d("OlAndroidLibrary: Library has been initialised.");
    }

    /**
     * The only check is that Settings holds an app key. When it does but no instance exists, one
     * is built with the application context without running init's other steps.
     */
    public static synchronized OlAndroidLibrary getInstance(Context applicationContext) {
        Settings settings = Settings.getInstance(applicationContext.getApplicationContext());
        if (settings.getAppKey() == null) {
            throw new LibraryInitialisationException("Please initialise the library before accessing it.");
        }
        if (instance == null) {
            instance = new OlAndroidLibrary(applicationContext.getApplicationContext());
        }

        return instance;
    }


    /**
     * Turns on test mode only when the test context class can be loaded and the given context is
     * an instance of it; if the class is missing, the exception is swallowed and testMode stays
     * false.
     */
    private void checkIfTestMode(Context context) {
        try {
            Class<?> testContextClass = Class.forName("com.pribelix.android.sdk.test.TestContext");
            if(context != null && testContextClass.isInstance(context)) {
                testMode = true;
            }
        } catch (ClassNotFoundException e) {
            // do nothing
        }
    }

    /* Interstitials */
    public void registerForAppOpenInterstitial(Intent appOpenInterstitialIntent) {
        interstitialService.registerForAppOpen(appOpenInterstitialIntent);
    }

    public void displayInterstitial(Placement placement, Intent activityIntent, Activity currentActivity) {
        interstitialService.usePlacement(placement, activityIntent, currentActivity);
    }

    /* Remote Notifications */

    @Deprecated
    public void registerDevice(String appScopePushSenderId, List<JSONObject> callerTags) {
        remoteNotificationService.registerDevice(appScopePushSenderId, callerTags);
    }

    public void registerDeviceWithToken(String token) {
        remoteNotificationService.registerDeviceForToken(token);
    }

    /* Local Notifications */

    public String scheduleLocalNotification(String title, String text, long date, String payload, Class<? extends Activity> notificationTarget, int requestID) {
        return localNotificationService.scheduleLocalNotification(title, text, date, payload, notificationTarget, requestID);
    }

    public void cancelAllScheduledLocalNotifications() {
        localNotificationService.cancelAllScheduledLocalNotifications();
    }

    /* Session Tracking */

    public void registerResume(Activity resumeActivity) {
        // Forwards only when automatic lifecycle tracking is not active: API below 14, tracking
        // disabled, or test mode. On API 21 with tracking enabled, the call is ignored, so a
        // session is not counted twice.
        int apiVersion = Build.VERSION.SDK_INT;

        if (testMode || (apiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH || isDisableAutoActivityTracking())) {
            sessionService.registerResume(resumeActivity);
        }
    }

    /**
     * Same rule as registerResume: ignored when the lifecycle callbacks already report pauses.
     */
    public void registerPause(Activity pauseActivity) {
        int apiVersion = Build.VERSION.SDK_INT;

        if (testMode || (apiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH || isDisableAutoActivityTracking())) {
            sessionService.registerPause(pauseActivity);
        }
    }

    /* Tracking */
    public void setTrackingID(String trackingID) {
        sessionService.setTrackingId(trackingID);
    }

    public void pushPhashForTracking(String phash) {
        sessionService.pushPhashForTracking(phash);
    }

    @Deprecated
    public void trackLastPhashOpen() {

    }

    public void registerIntent(Intent intent) {
        sessionService.registerIntent(intent);
    }

    public boolean isDisableAutoActivityTracking() {
        return disableAutoActivityTracking;
    }

    public void setDisableAutoActivityTracking(boolean disableAutoActivityTracking) {
        this.disableAutoActivityTracking = disableAutoActivityTracking;
    }

    /**
     * Read through the session service, not straight from Settings.
     */
    public String getAppKey() {
        return sessionService.getAppKey();
    }

    public String getDeviceToken() {
        return sessionService.getDeviceToken();
    }

    public void getTagValue(String tagName, OLAndroidAsyncResponseHandler handler) {
        tagService.getTagValue(tagName, handler);
    }

    public void batchSetTag(List<JSONObject> callerTags) {
        tagService.batchSetTag(callerTags);
    }

    /* Events */
    public void registerAppEvent(String eventName, String eventValue){
        this.eventService.registerAppEvent(eventName,eventValue);
    }

    public void registerAppEvent(String eventName, String eventValue,String eventData){
        this.eventService.registerAppEvent(eventName,eventValue,eventData);
    }

    public void registerAppEventForDevice(String otherDeviceUuid,String eventName,String eventValue,String eventData){
        this.eventService.registerAppEventForDevice(otherDeviceUuid,eventName,eventValue,eventData);
    }


    /* Misc */

    private void logDeviceInfo() {

        Logger.d("OlAndroidLibrary: ----------- Device Info -------------");
        Logger.d("OlAndroidLibrary: Device Board:"+ Build.BOARD);
        Logger.d("OlAndroidLibrary: Device Bootloader:"+ Build.BOOTLOADER);
        Logger.d("OlAndroidLibrary: Device Brand:"+ Build.BRAND);
        Logger.d("OlAndroidLibrary: Device CPU ABI:"+ Build.CPU_ABI);
        Logger.d("OlAndroidLibrary: Device Name:"+ Build.DEVICE);
        Logger.d("OlAndroidLibrary: Device Display:"+ Build.DISPLAY);
        Logger.d("OlAndroidLibrary: Device Fingerprint:"+ Build.FINGERPRINT);
        Logger.d("OlAndroidLibrary: Device Hardware:"+ Build.HARDWARE);
        Logger.d("OlAndroidLibrary: Device HOST:"+ Build.HOST);
        Logger.d("OlAndroidLibrary: Device Build ID:"+ Build.ID);
        Logger.d("OlAndroidLibrary: Device Manufacturer:"+ Build.MANUFACTURER);
        Logger.d("OlAndroidLibrary: Device Model:"+ Build.MODEL);
        Logger.d("OlAndroidLibrary: Device Product:"+ Build.PRODUCT);
        Logger.d("OlAndroidLibrary: Device Tags:"+ Build.TAGS);
        Logger.d("OlAndroidLibrary: Device Type:"+ Build.TYPE);
        Logger.d("OlAndroidLibrary: Device User:"+ Build.USER);
        Logger.d("OlAndroidLibrary: Device Code Name:"+ Build.VERSION.CODENAME);
        Logger.d("OlAndroidLibrary: Device Release:"+ Build.VERSION.RELEASE);
        Logger.d("OlAndroidLibrary: ----------- Device Info -------------");

    }

    /**
     * Package-private, so only classes in this package can reach the session service directly.
     */
    SessionService getSessionService() {
        return this.sessionService;
    }


}
