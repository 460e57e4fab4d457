/*
 * Connects the game to the PribeLix Android SDK and to Google Cloud Messaging through static
 * methods, plus two native methods that carry results back. SetAppKey initialises the SDK, and
 * SetBricknetId sets its tracking id. AttemptToRegisterUser then registers the device with a token
 * once the user has opted in, the app key and bricknet id are known and an Activity is stored. All
 * state is static and shared, and onCreate must run before any call that uses the stored Activity.
 * Tags are cached per name and queued until SendPendingTags sends them as a batch. Inbox messages
 * are fetched into the SDK's phone database and then copied into a list that the index- and
 * id-based accessors read, while the phash string flows from messages, intents and setters into
 * events and resume tracking.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.rich.RichMessage;
import com.pribelix.android.sdk.rich.RichMessageUtility;
import com.pribelix.android.sdk.rich.RichMessagesResponseHandler;
import com.pribelix.interstitials.OLInterstitialActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PribeLixManager {
    /**
     * Log tag used by every Log call in this class.
     */
    static String TAG = "com.taltatia.mortar.PribeLixManager";

    /**
     * An empty string means "not known yet". The device token is written either from the SDK or
     * from the background GCM task, so these fields are volatile for cross-thread reads.
     */
    static volatile String s_deviceToken = "";
    static volatile String s_bricknetId = "";
    static volatile String s_appKey = "";
    static volatile String s_pHash = "";
    /**
     * Lock held for the whole of AttemptToRegisterUser, so only one caller at a time checks and
     * sets s_isCurrentlyRegistering; the GCM background thread also takes it briefly while waiting
     * for the bricknet id to settle.
     */
    static Object s_syncObj = new Object();

    /**
     * Set by the first onResume that finds an app key. While it is false, SetAppKey calls onResume
     * itself, so the SDK still gets a resume when the activity resumed before the key arrived.
     */
    static volatile boolean s_registeredResume = false;

    /**
     * True while the GCM background task runs; AttemptToRegisterUser returns early while it is
     * set.
     */
    static volatile boolean s_isCurrentlyRegistering = false;
    /**
     * Set only by OptInForRegistration and never cleared here, so registration stays allowed for
     * the rest of the process.
     */
    static volatile boolean s_hasOptedForRegistration = false;
    /**
     * Cleared by every SetBricknetId call and set after each setTrackingID call, so a new id is
     * always pushed to the SDK again.
     */
    static volatile boolean s_trackingIdSet = false;

    /**
     * Stored by onCreate and used for nearly every SDK instance lookup and for SharedPreferences
     * access.
     */
    static Activity s_activity = null;
    
    /**
     * Created once by InitRichInbox; the fetch, list and unread-count calls all go through it.
     */
    private static RichMessageUtility s_utilsRichMsg = null;
    /**
     * Copy of the inbox taken by RichInboxGetAllMessages. GetRichMessage, SetRichMessageRead and
     * SetRichMessageButtonClicked read it, so RichInboxGetAllMessages must run before them.
     */
    private static List<RichMessage> s_allRichMessages = null;
    /**
     * Reset to false at the start of each fetch and set true only in the success callback, so it
     * stays false after a failure or when no app key is set.
     */
    static boolean s_richMessagesFetched = false;

    /**
     * s_cachedTagMap keeps the last tag object per name, and s_pendingTags holds the names changed
     * since the last send. Both maps can hold the same JSONObject instance, so editing one edits
     * the other.
     */
    private static HashMap<String, JSONObject> s_cachedTagMap = new HashMap<String, JSONObject>();
    private static HashMap<String, JSONObject> s_pendingTags = new HashMap<String, JSONObject>();

    /**
     * Set by onPause when a pause follows a video start within 10 seconds while a phash is known;
     * the next onResume pushes the phash once and clears the flag.
     */
    private static boolean s_restorePhash = false;
    /**
     * Wall-clock milliseconds of the last PribeLixNotifyPlayVideo(true), or 0 when no play is
     * pending.
     */
    public static long s_timePlayVideo = 0;

    /**
     * The Activity must be stored before InitRichInbox runs, because the inbox utility is built
     * from its application context. The Logger flags turn on every SDK log level.
     */
    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
        s_activity = activity;
        InitRichInbox();
        Logger.errorLogEnabled = true;
        Logger.infoLogEnabled = true;
        Logger.debugLogEnabled = true;
        Logger.warningLogEnabled = true;
        Logger.verboseLogEnabled = true;
    }
    
    /**
     * Ignored while no app key is set. Otherwise the name is mapped to a Placement, and any
     * unmatched name, including null, keeps the initial PLACEMENT_APP_OPEN; for example,
     * "INTERSTITIAL_PLACEMENT_10" shows the app-open placement.
     */
    public static void DisplayInterstitial(String placement_name)
    {
        Log.d(TAG,"----- Display Interstitial function ----");

        if(s_appKey.length()==0)
        {
        }
        else
        {
            Placement placement = Placement.PLACEMENT_APP_OPEN;

            if    (new String("INTERSTITIAL_PLACEMENT_APP_OPEN").equals(placement_name))
            {placement = Placement.PLACEMENT_APP_OPEN;}
            else if (new String("INTERSTITIAL_PLACEMENT_1").equals(placement_name))
            {placement = Placement.PLACEMENT_1;}
            else if (new String("INTERSTITIAL_PLACEMENT_2").equals(placement_name))
            {placement = Placement.PLACEMENT_2;}
            else if (new String("INTERSTITIAL_PLACEMENT_3").equals(placement_name))
            {placement = Placement.PLACEMENT_3;}
            else if (new String("INTERSTITIAL_PLACEMENT_4").equals(placement_name))
            {placement = Placement.PLACEMENT_4;}
            else if (new String("INTERSTITIAL_PLACEMENT_5").equals(placement_name))
            {placement = Placement.PLACEMENT_5;}
            else if (new String("INTERSTITIAL_PLACEMENT_6").equals(placement_name))
            {placement = Placement.PLACEMENT_6;}
            else if (new String("INTERSTITIAL_PLACEMENT_7").equals(placement_name))
            {placement = Placement.PLACEMENT_7;}
            else if (new String("INTERSTITIAL_PLACEMENT_8").equals(placement_name))
            {placement = Placement.PLACEMENT_8;}
            else if (new String("INTERSTITIAL_PLACEMENT_9").equals(placement_name))
            {placement = Placement.PLACEMENT_9;}

            // The SDK gets an intent aimed at its own interstitial activity, together with the
            // current Activity to launch from.
            Intent intent = new Intent(s_activity.getApplicationContext(), OLInterstitialActivity.class);
            OlAndroidLibrary.getInstance(s_activity.getApplicationContext()).displayInterstitial(placement, intent, s_activity);
        }
    }
    
    /**
     * Idempotent: later calls keep the first utility, which stays bound to the context of the
     * Activity present at that time.
     */
    public static void InitRichInbox()
    {
        if(s_utilsRichMsg == null) {
            s_utilsRichMsg = new RichMessageUtility(s_activity.getApplicationContext());
        }
    }
    
    /**
     * Starts an asynchronous fetch and returns at once; callers poll RichInboxMessagesFetched and
     * then call RichInboxGetAllMessages to load the stored messages into the list.
     */
    public static void RichInboxFetchMsgs()
    {
        Log.d(TAG,"----- Rich Inbox fetching ----");
        s_richMessagesFetched = false;
        if(s_appKey.length()==0)
        {
        }
        else
        {
            //requests messages from OL server; they are saved in the phone database once the server responds
            //giving a callback object to the below function to handle fetching success and failure
            s_utilsRichMsg.getMessagesFromPribelix(new RichMessagesResponseHandler() {

                @Override
                public void onSuccess(List<RichMessage> messages) {
                    // Runs when the server responds. The messages passed here are only counted and
                    // read for a phash; the list used by the accessors is refreshed only by
                    // RichInboxGetAllMessages.
                    Log.d(TAG,"--- RichInbox fetched: " + messages.size() + " messages");
                    s_richMessagesFetched = true;
                    //let's get phash from the first message
                        try {
                            // With an empty list, or if reading the phash throws, s_pHash keeps
                            // its earlier value.
                            if(messages.size() > 0) 
                                s_pHash = messages.get(0).getPhash();

                        } catch (Exception e) {
                        }
                }

                // Only logs the error; s_richMessagesFetched stays false from the reset at the
                // start of the fetch.
                @Override
                public void onFailure(String error) {
                    // error is the failure description
                    Log.d(TAG,"--- RichInbox fetch FAILED to refresh:" + error);
                }});
        }
    }
    
    /**
     * Replaces the list with what is currently in the phone database and returns its size, so
     * indices 0 to size-1 are then valid for GetRichMessage.
     */
    public static int RichInboxGetAllMessages()
    {
        int numMsg = 0;
        //Returns rich inbox messages straight from phone database.
        s_allRichMessages = s_utilsRichMsg.getAll();        
        numMsg = s_allRichMessages.size();
        Log.d(TAG,"Number of messages: " + numMsg);
        return numMsg;
    }
    
    public static boolean RichInboxMessagesFetched()
    {
        return s_richMessagesFetched;
    }
    
    /**
     * Out-of-range indices return "", for example 3 or -1 when three messages are loaded. If
     * building the JSON throws, the fixed text "exception richInboxGetMessage" is returned
     * instead, so callers must tell these two results apart.
     */
    public static String GetRichMessage(int messageNum)
    {
        String retObj = "";
        //Returns message json from the list of messages from rich inbox
        
        if( messageNum < 0 || messageNum >= s_allRichMessages.size())
        {
            retObj = "";
        }
        else
        {
            RichMessage msg = s_allRichMessages.get(messageNum);
            try
            {
                // The short keys, such as "sline", "blbl" and "burl", form the JSON contract read
                // by the caller, so renaming a key breaks that caller.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sline", msg.getSubjectLine());
                jsonObject.put("content", msg.getContentHtml());
                jsonObject.put("blbl", msg.getCtaButtonText());
                jsonObject.put("burl", msg.getCtaButtonUrl());
                jsonObject.put("card_url", msg.getCardImageUrl());
                jsonObject.put("bg_color", msg.getCardBackgroundColour());
                jsonObject.put("fg_color", msg.getCardForegroundColour());
                jsonObject.put("msgId", msg.getMessageId());
                jsonObject.put("phash", msg.getPhash());
                jsonObject.put("read", msg.isReadStatus());
                jsonObject.put("end", msg.getExpiry());
                jsonObject.put("created", msg.getCreatedAt());
                jsonObject.put("metadata", msg.getMetadata());
                
                retObj = jsonObject.toString();
                Log.d(TAG,"JSON: " + retObj);
            }
            catch(Exception e)
            {
                retObj = "exception richInboxGetMessage";
                Log.d(TAG,"Exception GetRichMessage (" + messageNum + "): " + e);
            }
        }
        
        return retObj;
    }
    
    /**
     * Searches the list by message id and stops at the first match. After openMessage, the list is
     * reloaded so read flags seen through GetRichMessage reflect the change. An unknown id does
     * nothing.
     */
    public static void SetRichMessageRead(int messageId)
    {
        //changes message status from unread to read in phone database
        //each message has a unique id (int) within the list

        boolean found = false;
        
        for(int i = 0; i < s_allRichMessages.size() && found == false ; i++)
        {
            RichMessage msg = s_allRichMessages.get(i);
            
            if(msg.getMessageId()==messageId)
            {
                found = true;
                s_utilsRichMsg.openMessage("", s_allRichMessages.get(i));
                // This replaces s_allRichMessages while the loop is running; found is already
                // true, so the loop ends at its next check and never scans the new list.
                RichInboxGetAllMessages();                
            }
        }
    }
    
    /**
     * Searches the list the same way. For a match, it sends a "Click" app event carrying that
     * message's button URL and its own phash, not s_pHash; an unknown id sends nothing.
     */
    public static void SetRichMessageButtonClicked(int messageId)
    {
        //notifies server that message button was clicked (stats)
        boolean found = false;
        
        for(int i = 0; i < s_allRichMessages.size() && found == false ; i++)
        {
            RichMessage msg = s_allRichMessages.get(i);
            
            if(msg.getMessageId()==messageId)
            {
                found = true;
                OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
                pribelixInstance.registerAppEvent("Click", s_allRichMessages.get(i).getCtaButtonUrl(), s_allRichMessages.get(i).getPhash() );
            }
        }
    }
    
    /**
     * Asks the utility directly rather than the list, so the count can differ from the list until
     * RichInboxGetAllMessages reloads it.
     */
    public static int GetNumRichMessagesUnread()
    {
        //returns number of unread messages in rich inbox
        return s_utilsRichMsg.getUnreadCount();
    }

    /**
     * The seconds are multiplied as a long so large delays do not overflow an int; for example,
     * 3600 becomes 3,600,000 ms. Tapping the notification opens MortarGameActivity. No app key
     * check is made here.
     */
    public static void ScheduleLocalNotification(String nMessage, String nSubTitle, int nDelaySeconds, String nMetaData)
    {
        Log.d(TAG, "ScheduleLocalNotification  " + nMessage + " - metaData - " + nMetaData);
        OlAndroidLibrary.getInstance(s_activity).scheduleLocalNotification( nMessage /*message displayed in the notification*/,
                                                                            nSubTitle /*subject line displayed in the notification*/,
                                                                            1000L * nDelaySeconds /*delay in milliseconds*/,
                                                                            nMetaData /*PribeLix specific metadata*/,
                                                                            MortarGameActivity.class /*Activity opened when the user clicks on the notification*/,
                                                                            R.mipmap.icon_notification );
    }

    /**
     * Cancels every notification the SDK has scheduled, not only those set through
     * ScheduleLocalNotification.
     */
    public static void CancelAllScheduledLocalNotifications()
     {
        Log.d(TAG,"cancelAllScheduledLocalNotifications");
        OlAndroidLibrary.getInstance(s_activity).cancelAllScheduledLocalNotifications(); // cancel previously scheduled notifications
     }

    /**
     * Does nothing when no tags are queued. If the app key, bricknet id or device token is
     * missing, the queue is discarded rather than kept. Otherwise the tags are copied into a list,
     * the queue is cleared and the list goes to batchSetTag in HashMap iteration order.
     */
    public static void SendPendingTags()
    {
        if( s_pendingTags.size() != 0 )
        {
            if( (s_appKey.length() == 0) || (s_bricknetId.length() == 0) || (s_deviceToken.length() == 0) )
            {
                // the client will reset its list on initialisation and will try to resend all the the same tags which we already sent
                s_pendingTags.clear();
            }
            else
            {
                // send items from pending list
                ArrayList<JSONObject> tagArray = new ArrayList<JSONObject>();
                for (Map.Entry<String, JSONObject> entry : s_pendingTags.entrySet())
                {
                    JSONObject tag = entry.getValue();
                    tagArray.add(tag);
                }
                // The cache still holds these tags, so a later SetTag with an unchanged value will
                // not queue them again.
                s_pendingTags.clear();
                OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
                pribelixInstance.batchSetTag(tagArray);
            }
        }
    }

    /**
     * Returns the largest Integer value stored in the "<package>.olRegChoices" preferences,
     * ignoring values of other types. For example, {default: 2, news: 1} gives 2. The result is 0
     * with no Activity, no entries, or only values of 0 or below, because the maximum starts at 0.
     */
    public static int CheckAllRegistrationChoices()
    {
        int curChoice = 0;

        Log.d(TAG,"CheckAllRegistrationChoices");

        if(s_activity == null)
        {
            Log.d(TAG, "Attempted to GetRegistrationChoice with null activity");
        }
        else
        {
            String curPackageName = s_activity.getPackageName();
            if(curPackageName.length() != 0)
            {
                SharedPreferences olRegChoices = s_activity.getSharedPreferences(curPackageName + ".olRegChoices", Context.MODE_PRIVATE);
                if(olRegChoices != null)
                {
                    Map<String, ?> allEntries = olRegChoices.getAll();
                    if(allEntries != null)
                    {
                        for (Map.Entry<String, ?> entry : allEntries.entrySet())
                        {
                            Object obj = entry.getValue();
                            if(obj != null && obj instanceof Integer)
                            {
                                int val = (Integer) obj;
                                Log.d(TAG, "choice id: " + entry.getKey() + ", " + val);
                                if(val > curChoice)
                                    curChoice = val;
                            }
                        }
                    }
                }
            }
        }
        return curChoice;
    }

    /**
     * Writes "default" = 2 only when the preference file has no entries at all, so an existing
     * choice of any value, even 0, is left alone.
     */
    private static void SetDefaultRegistrationChoiceIfNone()
    {
        Log.d(TAG,"SetDefaultRegistrationChoiceIfNone");
        if(s_activity == null)
        {
            Log.d(TAG, "Attempted to SetDefaultRegistrationChoiceIfNone with null activity");
        }
        else
        {
            String curPackageName = s_activity.getPackageName();
            if(curPackageName.length() != 0)
            {
                SharedPreferences olRegChoices = s_activity.getSharedPreferences(curPackageName + ".olRegChoices", Context.MODE_PRIVATE);
                if(olRegChoices == null)
                {
                    Log.d(TAG, "Unable to get olRegChoices shared prefs");
                }
                else if(olRegChoices.getAll() == null || olRegChoices.getAll().size() == 0)
                {
                    // no items in choices, so set default
                    SetRegistrationChoice("default", 2);
                }
            }
        }
    }

    /**
     * Reads one choice by id from the same preference file; a missing id or a missing Activity
     * gives 0.
     */
    public static int GetRegistrationChoice(String choiceId)
    {
        Log.d(TAG,"GetRegistrationChoice - " + choiceId);
        int curChoice = 0;
        if(s_activity == null)
        {
            Log.d(TAG, "Attempted to GetRegistrationChoice with null activity");
        }
        else
        {
            String curPackageName = s_activity.getPackageName();
            if(curPackageName.length() != 0)
            {
                SharedPreferences olRegChoices = s_activity.getSharedPreferences(curPackageName + ".olRegChoices", Context.MODE_PRIVATE);
                if(olRegChoices != null)
                    curChoice = olRegChoices.getInt(choiceId, 0);
            }
        }
        return curChoice;
    }

    /**
     * commit() writes synchronously, so a following GetRegistrationChoice or
     * CheckAllRegistrationChoices sees the new value.
     */
    public static void SetRegistrationChoice(String choiceId, int choice)
    {
        Log.d(TAG,"SetRegistrationChoice - " + choiceId + ", " + choice);
        if(s_activity == null)
        {
            Log.d(TAG, "Attempted to SetRegistrationChoice with null activity");
        }
        else
        {
            String curPackageName = s_activity.getPackageName();
            if (curPackageName.length() != 0)
            {
                SharedPreferences olRegChoices = s_activity.getSharedPreferences(curPackageName + ".olRegChoices", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = olRegChoices.edit();
                editor.putInt(choiceId, choice);
                editor.commit();
            }
        }
    }

    /**
     * A null or empty id only clears s_bricknetId. The cache and queue are left as they are, and
     * tracking stays marked unset.
     */
    public static void SetBricknetId (String bricknetId)
    {
        Log.d(TAG, "SetBricknetId - " + bricknetId);

        // we don't know the tracking id anymore
        s_trackingIdSet = false;

        if(bricknetId != null && bricknetId.length() != 0)
        {
            // SendPendingTags runs while s_bricknetId still holds the old id, so queued tags go
            // out under that id. The cache is then cleared so every tag set for the new id is sent
            // again.
            if( s_bricknetId.equals(bricknetId) == false )
            {
                // a different id: flush and clear any previous values
                SendPendingTags();
                s_cachedTagMap.clear();
            }
            
            //check if pribelix is initialized or not            
            if(s_activity != null && s_appKey != null && s_appKey.length() > 0)
            {
                Log.d(TAG, "Setting pribelix tracking id(2) to: " + s_bricknetId);
                OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
                pribelixInstance.setTrackingID(bricknetId);
                s_trackingIdSet = true;
            }
            // Stored before AttemptToRegisterUser, which reads it to decide whether it can
            // proceed.
            s_bricknetId = bricknetId;
            AttemptToRegisterUser();
        }
        else
        {
            s_bricknetId = "";
        }
    }
    
    /**
     * Null or empty keys are ignored. Only the first non-empty key initialises the SDK, which
     * needs the Activity stored by onCreate; later keys replace s_appKey without re-initialising.
     */
    public static void SetAppKey (String appKey)
    {
        Log.d(TAG,"SetAppKey");
        if(appKey != null && appKey.length() != 0)
        {
            if(s_appKey.length() == 0)
            {
                com.pribelix.android.sdk.Options options = new com.pribelix.android.sdk.Options();
                options.appKey = appKey;
                // Automatic activity tracking is turned off, so resumes and pauses reach the SDK
                // only through onResume and onPause here.
                options.disableAutoActivityTracking = true;
                options.appIcon = R.mipmap.icon_notification;
                com.pribelix.android.sdk.OlAndroidLibrary.init(s_activity.getApplication(), options);
            }

            s_appKey = appKey;
            // Reports a resume now if none was reported before a key existed.
            if(s_registeredResume == false)
                onResume();
            AttemptToRegisterUser();
        }
    }
    
    /**
     * The flag is set before AttemptToRegisterUser, which refuses to run without it. A default
     * choice of 2 is stored only when no choice exists yet.
     */
    public static void OptInForRegistration()
    {
        Log.d(TAG,"OptInForRegistration");
        s_hasOptedForRegistration = true;
        SetDefaultRegistrationChoiceIfNone();
        AttemptToRegisterUser();
    }
    
    public static String GetBricknetId()
    {
        return s_bricknetId;
    }
    
    public static String GetAppKey()
    {
        return s_appKey;
    }
    
    /**
     * Returns true when the tracking id was already set or is set now. Unlike
     * AttemptToRegisterUser, it also requires a device token and returns false if any of the four
     * values is missing.
     */
    public static boolean AttemptToSetTrackingId()
    {
        boolean idSet = true;
        Log.d(TAG,"AttemptToSetTrackingId");

        if(!s_trackingIdSet)
        {
            if( (s_bricknetId == null || s_bricknetId.length() <= 0) ||
                (s_appKey == null || s_appKey.length() <= 0) ||
                (s_deviceToken == null || s_deviceToken.length() <= 0) ||
                (s_activity == null)
                )
            {
                Log.d(TAG,"can't AttemptToSetTrackingId");
                idSet = false;
            }
            else
            {
                OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
                pribelixInstance.setTrackingID(s_bricknetId);
                s_trackingIdSet = true;
            }
        }
        
        return idSet;
    }

    /**
     * Does nothing until the app key, bricknet id, Activity and opt-in are all present and no GCM
     * task is running. Otherwise it sets the tracking id if needed and registers with a token,
     * getting one from GCM in the background when the SDK has none.
     */
    public static void AttemptToRegisterUser()
    {
        synchronized(s_syncObj)
        {
            Log.d(TAG, "AttemptToRegisterUser");
            if( (s_appKey == null || s_appKey.length() == 0) ||
                (s_bricknetId == null || s_bricknetId.length() == 0) ||
                (s_activity == null) ||
                (s_hasOptedForRegistration == false) ||
                (s_isCurrentlyRegistering)
                )
            {
                Log.d(TAG, "Unable to register yet (0) " + (s_appKey == null) + " (1) " + (s_appKey.length() == 0) +
                            " (2) " + (s_bricknetId == null) + " (3) " + (s_bricknetId.length() == 0) +
                            " (4) " + (s_activity == null) +
                            " (5) " + (s_hasOptedForRegistration == false) +
                            " (6) " + (s_isCurrentlyRegistering));
            }
            else
            {
                if(!s_trackingIdSet)
                {
                    Log.d(TAG, "Setting pribelix tracking id to: " + s_bricknetId);
                    OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
                    pribelixInstance.setTrackingID(s_bricknetId);
                    s_trackingIdSet = true;
                }

                // attempt to get a device token every time regardless
                // if it exists, we'll use it and save having to contact google
                // if it doesn't exist, we'll get one from google and then register with it
                s_deviceToken = OlAndroidLibrary.getInstance(s_activity).getDeviceToken();

                if(s_deviceToken == null || s_deviceToken.length() == 0)
                {
                    final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(s_activity);
                    // Set before the task starts, so calls made while it runs return early instead
                    // of starting a second GCM request.
                    s_isCurrentlyRegistering = true;
                    new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params)
                        {
                            String msg = "";
                            try
                            {
                                // The sender id is read from the manifest by PushServiceUtilities;
                                // register() blocks, which is why it runs in doInBackground.
                                String tmpDevTok = gcm.register(PushServiceUtilities.GetGCMSenderIdFromManifest());
                                msg = "GCM Registered, deviceToken = " + tmpDevTok;
                                Log.d(TAG, "got deviceToken");
                                s_deviceToken = tmpDevTok;

                                // wait until the bricknet id is no longer changing
                                while (true) {
                                    String tmpBid = s_bricknetId;

                                    synchronized (s_syncObj) {
                                        // if the same, we move on, if not, try again
                                        if (tmpBid == s_bricknetId)
                                            break;
                                    }
                                }
                                // Cleared before onPostExecute registers the token, so a later
                                // AttemptToRegisterUser can proceed and will find the token
                                // through the SDK or register again.
                                s_isCurrentlyRegistering = false;
                            }
                            catch (Exception ex)
                            {
                                Log.d(TAG, "Exception - " + ex);
                                // A later AttemptToRegisterUser call may try again
                                s_isCurrentlyRegistering = false;
                            }

                            return msg;
                        }

                        @Override
                        protected void onPostExecute(String result)
                        {
                            Log.d(TAG, result);
                            // Runs on the main thread after doInBackground. If register threw,
                            // s_deviceToken still holds the empty value of the earlier
                            // getDeviceToken call, and nothing is registered.
                            if (s_deviceToken != null && s_deviceToken.length() != 0)
                                OlAndroidLibrary.getInstance(s_activity).registerDeviceWithToken(s_deviceToken);
                        }

                    }.execute(null, null, null);
                }
                else
                {
                    // The token is already known, so registration happens right away on the
                    // calling thread.
                    Log.d(TAG, "registerDeviceWithToken " + s_deviceToken);
                    OlAndroidLibrary.getInstance(s_activity).registerDeviceWithToken(s_deviceToken);
                }
            }
        }
    }

    /**
     * A null or empty phash is ignored. Otherwise it is stored, pushed to the SDK for tracking and
     * recorded as an open. There is no app key check here.
     */
    public static void UpdateSessionWithPhash(String phash)
    {
        if( phash != null && phash.length() != 0 )
        {
            s_pHash = phash;
            OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
            pribelixInstance.pushPhashForTracking(phash);

            //show this message open has occurred (use this for analytics)
            pribelixInstance.trackLastPhashOpen();
        }
    }
    
    /**
     * Only stores the value; RegisterEvent and onResume read it later, and the SDK is not told
     * here.
     */
    public static void SetPhash (String phash)
    {
        s_pHash = phash;
    }
    
    /**
     * Nothing is sent without an Activity or bricknet id. The phash is attached to the event only
     * when it is non-empty.
     */
    public static void RegisterEvent(String eventName, String eventDataName)
    {
        if( s_activity != null )
        {
            if( s_bricknetId.length() == 0 )
            {
                Log.d(TAG,"Attempted to register event " + eventName  + " with no set bricknet id");
            }
            else if( s_pHash == null || s_pHash.length() <= 0 )
            {
                OlAndroidLibrary.getInstance(s_activity).registerAppEvent(eventName, eventDataName);
            }
            else
            {
                OlAndroidLibrary.getInstance(s_activity).registerAppEvent(eventName, eventDataName, s_pHash);
            }
        }
    }

    /**
     * Only updates the cache and queue; nothing reaches the SDK until SendPendingTags. Calls are
     * ignored without a bricknet id or app key. The type is kept from the first call: after
     * SetTag("level", "3", "int"), a call with ("level", "3", "string") queues nothing, and
     * ("level", "4", "string") queues value 4 with type int.
     */
    public static void SetTag(String paramName, String paramValue, String paramType)
    {
        if( s_bricknetId.length() == 0 )
        {
            Log.d(TAG,"Attempted to set tag " + paramName + " with no set bricknet id");
        }
        else
        {
            if( (s_appKey != null && s_appKey.length() != 0) )
            {
                try
                {
                    JSONObject tag = s_cachedTagMap.get(paramName);
                    if(tag != null)
                    {
                        // getString throws if the cached tag has no "value"; the catch below logs
                        // it and leaves the queue unchanged.
                        String currentValue = tag.getString("value");
                        // check if we have an actual change
                        if(currentValue.equals(paramValue) == false)
                        {
                            // Edits the cached object in place, so the cache and the queued entry
                            // share the new value.
                            tag.put("value", paramValue);
                            s_pendingTags.put(paramName, tag);
                        }
                    }
                    else
                    {
                        JSONObject newTag = new JSONObject();
                        newTag.put("name", paramName);
                        newTag.put("value", paramValue);
                        newTag.put("type", paramType);
                        s_cachedTagMap.put(paramName, newTag);
                        s_pendingTags.put(paramName, newTag);
                    }
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "Exception - " + ex);
                }
            }
        }
    }

    /**
     * With no bricknet id, the answer is "" at once on the calling thread. With an id but no app
     * key, no answer is ever delivered. Otherwise the SDK's raw response body arrives through
     * GotTagValue.
     */
    public static void GetTag(final String tagNameFinal)
    {
        if( s_bricknetId.length() == 0 )
        {
            Log.d(TAG, "Attempted to get tag " + tagNameFinal + " with no set bricknet id");
            GotTagValue(tagNameFinal, "");
        }
        else
        {
            if( (s_appKey != null && s_appKey.length() != 0) )
            {
                final OLAndroidAsyncResponseHandler handler = new OLAndroidAsyncResponseHandler()
                {
                    @Override
                    public void onSuccess(String responseBody)
                    {
                        Log.v(TAG, responseBody);
                        PribeLixManager.GotTagValue(tagNameFinal, responseBody);
                    }
                };

                OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
                pribelixInstance.getTagValue(tagNameFinal, handler);
            }
        }
    }

    /**
     * Holds the native library's lock so the native callback does not run at the same time as
     * other native code guarded by that object.
     */
    public static void GotTagValue(String tagName, String tagValue)
    {
        synchronized(NativeGameLib.GetSyncObj())
        {
            GotTagValueNative(tagName, tagValue);
        }
    }

    /**
     * Hands the intent to the SDK first, then keeps the "p" extra, if present, as the current
     * phash for later events and tracking.
     */
    public static void HandleIntent(Intent intent)
    {
        OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
        pribelixInstance.registerIntent(intent);

        Bundle extras = intent.getExtras();
        if(extras != null && extras.get("p") != null)
        {
            s_pHash = (String)extras.get("p");
        }
    }

    /**
     * Has no effect without an app key. A phash saved by onPause is pushed once here, and then the
     * resume is reported by hand because automatic tracking is off.
     */
    public static void onResume()
    {
        // check we have an app key
        if(s_appKey != null && s_appKey.length() != 0)
        {
            s_registeredResume = true;
            Log.d(TAG,"PribeLix onResume " + s_restorePhash);
            if( s_restorePhash )
            {
                s_restorePhash = false;
                Log.d(TAG,"PribeLix set phash " + s_pHash);
                OlAndroidLibrary pribelixInstance = OlAndroidLibrary.getInstance(s_activity);
                pribelixInstance.pushPhashForTracking(s_pHash);
            }

            OlAndroidLibrary.getInstance(s_activity).registerResume(s_activity);
        }
    }
    
    /**
     * Stores the play start time, or 0 to cancel it; onPause compares against this value.
     */
    public static void PribeLixNotifyPlayVideo(boolean isPlaying)
    {
        if( isPlaying )
        {
            s_timePlayVideo = System.currentTimeMillis();
        }
        else
        {
            s_timePlayVideo = 0;
        }
    }

    /**
     * For example, a video started at 100000 ms and a pause at 105000 ms gives 5000 < 10000, so
     * with a non-empty phash the restore flag is set. With s_timePlayVideo at 0, the difference is
     * the full current time, so no restore is flagged.
     */
    public static void onPause()
    {
        // check we have an app key
        if(s_appKey != null && s_appKey.length() != 0)
        {
            long currentTime = System.currentTimeMillis();
            Log.d(TAG, "PribeLix onPause " + currentTime + " " + s_timePlayVideo + " " + s_pHash);
            if( (currentTime - s_timePlayVideo) < (10*1000) && !"".equals(s_pHash) /*Receiving phash is required only if push data was known*/ )
            {
                Log.d(TAG,"PribeLix onPause save phash");
                s_restorePhash = true;
            }
            // Each pause uses up the play notice, so the next pause needs a fresh
            // PribeLixNotifyPlayVideo(true).
            s_timePlayVideo = 0;
            OlAndroidLibrary.getInstance(s_activity).registerPause(s_activity);
        }
    }
    
    /**
     * Implemented in the game's native library; receives each tag lookup result through
     * GotTagValue.
     */
    private static native void GotTagValueNative(String tagName, String tagValue);
    /**
     * Implemented in native code.
     */
    public static native void InterstitialLinkClicked(String phash);
}
