/*
 * Turns activity resume and pause calls into tracked app sessions, posting session start and
 * session end payloads and choosing between continuing, restarting or ending a session. A counter
 * of activities that are resumed but not yet paused decides when the app has gone to the
 * background. At that point a delayed action is scheduled through Utils.delayExecution for
 * ServiceReceiver 10 seconds later. The next resume reads sessionInProgress, the timer flag in
 * SessionState and two timestamps to pick a path. The pHash in Settings is saved in lastpHash and
 * put back as sessions continue or change, and push intents and tracking id changes also update
 * Settings.
 */
package com.pribelix.android.sdk.internal.tracking.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionService {
	private Context context;
	/**
	 * Built lazily by sessionService, but the constructor is public, so other instances can still
	 * be created directly.
	 */
	private static SessionService instance = null;
    private Settings settings;
    private HttpClient httpClient;
    private PayloadBuilder payloadBuilder;
    private InterstitialService interstitialService;
	//SESSION
	private Date startSessionDate;
	private Date endSessionDate;

	/**
	 * The pHash to restore in Settings when a resume continues the current session instead of
	 * starting a new one.
	 */
	private String lastpHash = "";

	private final SessionState state = new SessionState();
	private boolean openedFromPush = false;
	/**
	 * Rises on each resume that starts or joins a session and falls on each pause; the end timer
	 * is armed only when it reaches zero or below.
	 */
	private int counter = 0;
	private int startedSessions = 0;
	private boolean sessionInProgress = false;

	/**
	 * Milliseconds of the last pause or session start; a resume within 20000 ms of it counts as
	 * the same session.
	 */
	private Long lastActivityTimestamp;
	/**
	 * Milliseconds at which the end timer was last armed; startSecondNewSession compares it with a
	 * 10000 ms threshold.
	 */
	private Long timerInProgressTimestamp;

    /**
     * Synchronized so concurrent first calls build one instance; after that, the context argument
     * is ignored.
     */
    public static synchronized SessionService sessionService(Context context){
        if(instance == null){
            final Settings settings = Settings.getInstance(context);
            final HttpClient httpClient = HttpClient.getInstance(context);
            final InterstitialService interstitialService = new InterstitialService(settings, httpClient);
            instance = new SessionService(settings, httpClient, interstitialService);
        }
        return instance;
    }

	public SessionService(Settings settings, HttpClient httpClient, InterstitialService interstitialService){
		this.context = settings.getContext();
        this.settings = settings;
        this.httpClient = httpClient;
        this.interstitialService = interstitialService;
		this.payloadBuilder = new PayloadBuilder(settings);
	}

    public void registerResume(Activity target) {
        // Must come before handleOnResume, which passes settings.getCurrentActivity() to the
        // app-open interstitial.
        settings.setCurrentActivity(target);
        final PayloadBuilder payloadBuilder = new PayloadBuilder(settings);
        handleOnResume(payloadBuilder.constructDeviceJsonObject());
    }

    public void registerPause(Activity target) {
        handleOnPause();
    }

    /**
     * Sets the pHash to use for tracking, remembering the previous one.
     *
     * @param pHashToUse the pHash to use; must not be empty
     */
    public void pushPhashForTracking(String pHashToUse) {
        // A null argument throws here; an empty one is rejected and the current pHash stays.
        if (pHashToUse.length() > 0) {
            this.lastpHash = settings.getPhash();
            settings.setPhash(pHashToUse);
        } else {
            Logger.e("OlAndroidLibrary: pHash empty or nil Error: pHash must not be nil or empty ");
        }
    }

    /**
     * Performs processing for when the SDK is launched by means of an Intent.
     *
     * @param intent the launching intent, possibly carrying a pHash extra
     * @return the same intent
     */
    public Intent registerIntent(Intent intent) {
        // Setting this flag stops handleOnResume from showing the app-open interstitial.
        settings.setPushMessageOpened(true);
        if (settings.getPhash().length() > 0) {
            this.lastpHash = settings.getPhash();
        }

        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.get("p") != null) {
                    // A non-String extra makes this cast throw; the catch below logs it, and the
                    // push-opened flag set above stays set.
                    String pHashReceived = (String) extras.get("p"); // Get PHASH
                    // A short value such as "abc" is stored as an empty pHash, and the launch is
                    // still marked as opened from push.
                    if (pHashReceived.length() < 6) {

                        Logger.e("OlAndroidLibrary: ###ERROR### - InValid PHash Length - Discarding it - PHash="+ pHashReceived);
                        pHashReceived = "";
                    } else {
                        Logger.v("OlAndroidLibrary: Phash Found in Push - Phash="+ pHashReceived);
                    }

                    settings.setPhash(pHashReceived);
                    this.openedFromPush = true;
                } else {
                    Logger.d("OlAndroidLibrary: NO PHASH FOUND IN THE PUSH");
                }
            }
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception Caught - ", e);
        }
        return intent;
    }

    public String getAppKey() {
        return settings.getAppKey();
    }

    public String getTrackingId() {
        return settings.getTrackingId();
    }

    public String getDeviceToken() {
        return settings.getDeviceToken();
    }

    public void setTrackingId(String desiredTrackingId) {
        if (isTrackingIdChanged(desiredTrackingId)) {
            String oldTrackingId = settings.getTrackingId();
            settings.setTrackingId(desiredTrackingId);
            // Any change of tracking id resets the rich inbox sync date to epoch zero.
            settings.setRichInboxSyncDate(new Date(0));
            // On the first assignment, when the old id is empty, nothing is posted or broadcast.
            if (oldTrackingId.length() > 0) {
                settings.setPreviousTrackingId(oldTrackingId);
                this.trackingIdWasChanged();
            }
        }
    }

//    ------------------------------------ SESSION METHODS ---------------------------------------

    public void sessionEnd(JSONObject deviceJsonObject, String pHash, int sessionLength, int averageSessionLength) {
        JSONObject sessionJsonObject = payloadBuilder.constructPayloadObject(deviceJsonObject, pHash, sessionLength, averageSessionLength);
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.sessionEndUrl, sessionJsonObject);
            // Runs only when the POST did not throw.
            settings.updateSettingsForSessionEnd();
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: sessionEnd exception caught", e);
        }
    }

    private void startSession(JSONObject deviceJsonObject, int sessionLength, int averageSessionLength) {
        // Set before the POST, so the session length is measured from here even if the start
        // request fails.
        startSessionDate = new Date();
        broadcastSessionStart();
        sessionStart(deviceJsonObject, settings.getPhash(), sessionLength, averageSessionLength);
        startedSessions++;
    }

//    ----------------------------------- TIMER BOMB -----------------------------------------------

    private void handleOnPause() {
        this.counter--;
        Logger.d("OlAndroidLibrary: SESSION STOP");
        lastActivityTimestamp = new Date().getTime();
        // When several activities pause in turn, only the one that brings the counter to zero arms
        // the timer, and never while one is already armed.
        if ((counter <= 0) && (!state.isTimerInProgress())) {
            startEndSessionTimer();
        }
    }

    private void startEndSessionTimer() {
        Logger.d("OlAndroidLibrary: STARTING TIMER - Session will close if inactive for 10 secs.");
        // Needs startSessionDate from an earlier resume. The extras give the delayed action the
        // session bounds and pHash as they are at pause time.
        endSessionDate = new Date();

        Bundle extras = new Bundle();
        extras.putLong("START_SESSION_DATE", startSessionDate.getTime());
        extras.putLong("END_SESSION_DATE", endSessionDate.getTime());
        extras.putString("PHASH", settings.getPhash());

        Utils.delayExecution(context, "com.pribelix.action.session", ServiceReceiver.class , 10000L, extras);
        state.setTimerInProgress(true);
        // Clearing this sends the next resume to the timer branch of handleOnResume instead of the
        // 20-second check.
        sessionInProgress = false;
        timerInProgressTimestamp = new Date().getTime();
        openedFromPush = false;
        lastpHash = settings.getPhash();
    }

    private boolean handleOnResume(JSONObject deviceJsonObject) {
        // Shown at most once while the flag stays set, and skipped when the launch came from a
        // push message.
        if(!settings.isAppOpenInterstitialShown() && !settings.isPushMessageOpened()) {
            this.interstitialService.appOpenInterstitialPlacement(settings.getCurrentActivity());
            settings.setAppOpenInterstitialShown(true);
        }
        // Reached when a resume comes with no armed timer. For example, a resume 15 s after
        // lastActivityTimestamp continues the session, while one after 25 s ends it and starts
        // fresh.
        if(sessionInProgress && lastActivityTimestamp != null && !state.isTimerInProgress()) {
            long currentMillis = new Date().getTime();
            long delta = currentMillis - lastActivityTimestamp;

            if (delta <= 20000L) {
                Logger.v("OlAndroidLibrary: Last Session still active. Not starting new session.");
                counter++;
                this.lastActivityTimestamp = new Date().getTime();
                settings.setPhash(this.lastpHash);
                return true;

            } else {
                endPreviousSession(deviceJsonObject);
            }
        }

        // endPreviousSession clears both flags, so a stale session always lands in
        // startFirstNewSession. The return value is ignored by registerResume.
        if ((!sessionInProgress) && (!state.isTimerInProgress())) {
            startFirstNewSession(deviceJsonObject);

        } else {
            startSecondNewSession(deviceJsonObject);
            if (state.isTimerInProgress()) {

                resetTimer();
            }
        }
        return false;
    }

    private void endPreviousSession(JSONObject deviceJsonObject) {
            Logger.d("OlAndroidLibrary: Closing previous session (if any).");
            endSessionDate = new Date();
            // Whole seconds between startSessionDate and the endSessionDate set just above.
            int sessionLength = getSessionLength();
            int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);
            sessionEnd(deviceJsonObject, settings.getPhash(), sessionLength, averageSessionLength);

            // Reset to 0 so that startFirstNewSession brings the counter back to 1.
            counter = 0;
            sessionInProgress = false;
            state.setTimerInProgress(false);
            Utils.unregisterDelayedExecution(context, "com.pribelix.action.session", ServiceReceiver.class);
        }

    private void startSecondNewSession(JSONObject deviceJsonObject) {
        counter++;
        sessionInProgress = true;
        // If the timer was never armed, only the counter and the in-progress flag change.
        if (timerInProgressTimestamp != null) {
            long currentMillis = new Date().getTime();
            long delta = currentMillis - timerInProgressTimestamp;

            // With the timer armed at t=0, a resume at t=12 s starts a new session here, while a
            // resume at t=4 s keeps the old one. Outside a push, the new session starts with an
            // empty pHash.
            if (delta > 10000L) {
                if (!openedFromPush) {
                    Logger.v("OlAndroidLibrary: STARTING SESSION (2)");
                    lastActivityTimestamp = new Date().getTime();
                    lastpHash = "";
                    settings.setPhash("");
                    startSession(deviceJsonObject, 0, 0);

                } else {
                    Logger.v("OlAndroidLibrary: STARTING SESSION (2) WITH NOTIFICATION");
                    lastActivityTimestamp = new Date().getTime();
                    startSession(deviceJsonObject, 0, 0);
                    lastpHash = settings.getPhash();
                }

            } else {

                if (!openedFromPush) {

                    Logger.v("OlAndroidLibrary: NO NEED TO START NEW SESSION");
                    settings.setPhash(lastpHash);

                } else {

                    // Within 10 s but opened from a push: the old session is closed under
                    // lastpHash and a new one begins under the push pHash.
                    Logger.d("OlAndroidLibrary: Closing previous session (if any).");
                    endSessionDate = new Date();
                    int sessionLength = getSessionLength();
                    int averageSessionLength = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);
                    // The push pHash is saved and written back after sessionEnd, which calls
                    // updateSettingsForSessionEnd, so the new session is posted under it.
                    String pHashToSendSessionEnd = settings.getPhash();
                    sessionEnd(deviceJsonObject, lastpHash, sessionLength, averageSessionLength);
                    settings.setPhash(pHashToSendSessionEnd);

                    counter = 0;
                    state.setTimerInProgress(false);
                    Utils.unregisterDelayedExecution(context, "com.pribelix.action.session", ServiceReceiver.class);

                    Logger.d("OlAndroidLibrary: STARTING NEW SESSION (2) WITH NOTIFICATION");
                    lastActivityTimestamp = new Date().getTime();
                    startSession(deviceJsonObject, 0, 0);
                    lastpHash = settings.getPhash();
                }
            }
        }
    }

    private void startFirstNewSession(JSONObject deviceJsonObject) {
        counter++;
        Logger.d("OlAndroidLibrary: STARTING NEW SESSION");
        lastActivityTimestamp = new Date().getTime();
        startSession(deviceJsonObject, 0, 0);
        sessionInProgress = true;
        state.setTimerInProgress(false);
        // Cancels any end action still pending from an earlier pause.
        Utils.unregisterDelayedExecution(context, "com.pribelix.action.session", ServiceReceiver.class);
        lastpHash = "";
    }

    private void resetTimer() {
        Logger.d("OlAndroidLibrary: TIMER CANCELLED");
        state.setTimerInProgress(false);
        Utils.unregisterDelayedExecution(context, "com.pribelix.action.session", ServiceReceiver.class);
    }

    private int getSessionLength() {
        long elapsed = endSessionDate.getTime() - startSessionDate.getTime();
        // Truncates to whole seconds, so 12999 ms gives 12, and the long result is narrowed to
        // int.
        return (int) TimeUnit.SECONDS.convert(elapsed, TimeUnit.MILLISECONDS);
    }

//    --------------------------------------- PRIVATE METHODS -----------------------------------------------

	private void sessionStart(JSONObject deviceJsonObject, String pHash, int sessionLength, int averageSessionLength) {
        JSONObject sessionJsonObject = payloadBuilder.constructPayloadObject(deviceJsonObject, pHash, sessionLength, averageSessionLength);
        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.sessionStartUrl, sessionJsonObject);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: sessionStart exception caught", e);
        }
    }

    private boolean isTrackingIdChanged(String desiredTrackingId) {
        // False for null, for empty and for the id already stored, so setTrackingId then does
        // nothing.
        return ((desiredTrackingId != null)
                && (desiredTrackingId.length() > 0) && (!desiredTrackingId.equals(settings.getTrackingId())));
    }

    /**
     * The server is told of the change first, then the device token is registered again, then
     * other components get the broadcast.
     */
    private void trackingIdWasChanged() {
        postTrackingIdChange();
        registerDeviceForTrackingIdChange();
        broadCastTrackingIdChanged();
    }

    private void broadCastTrackingIdChanged() {
        Intent intent = new Intent("com.pribelix.android.sdk.TRACKING_ID_CHANGED");
        // getTrackingId now returns the new id, since setTrackingId stored it before this runs.
        intent.putExtra("TRACKINGID", getTrackingId());
        context.sendBroadcast(intent);
    }

    private void broadcastSessionStart() {
        Intent intent = new Intent("com.pribelix.android.sdk.SESSION_STARTED");
        context.sendBroadcast(intent);
    }

    private void postTrackingIdChange() {
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);

        JSONObject deviceJsonObject = payloadBuilder.constructDeviceJsonObject();
        JSONObject sessionJsonObject = payloadBuilder.constructPayloadObject(deviceJsonObject, settings.getPhash(), 0, 0);

        try {
            httpClient.httpPostWithPayload(PribelixEndpoints.trackingIdUrl, sessionJsonObject);
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: Exception Caught", e);
        }
    }

    private void registerDeviceForTrackingIdChange() {
        String deviceToken = settings.getDeviceToken();
        // The device is registered again only when a token is already stored.
        if(deviceToken != null && !deviceToken.isEmpty()) {
            OlAndroidLibrary.getInstance(context).registerDeviceWithToken(deviceToken);
        }
    }
}
