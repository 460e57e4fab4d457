package com.pribelix.android.sdk.internal.content.rich;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class stores the rich messages flagged for deletion, per tracking id, in shared preferences.
 */
public class RichInboxInfo {

    /**
     * All data lives in one private preferences file under a single key. Its value has the form
     * {"trackingId":{"remoteId":true or false}}.
     */
    static final private String RICH_INBOX_DATA_FILE = "RICH_INBOX_INFO_FILE";
    //We use one string to store a json object that handles multiple user hashes
    static final private String RICH_MESSAGE_DELETES_KEY = "RICH_MESSAGE_DELETES_KEY";

    private SharedPreferences preferences;
    private Settings settings;

    public RichInboxInfo(Context context, Settings settings) {
        preferences = context.getSharedPreferences(RICH_INBOX_DATA_FILE, Context.MODE_PRIVATE);
        this.settings = settings;
    }

    /**
     * Check to see whether the app needs to remove this message from the local DB in case there IS a delete in the pipeline or not
     * @param remoteId
     * @param trackingId
     */
    public boolean isFlaggedForDeletion(long remoteId, String trackingId) {

        boolean shouldDelete = false;
        JSONObject pendingDeletes = getFlaggedDeletions(trackingId);

        try {
            String str = Long.toString(remoteId);
            // A remote id that is missing or JSON null counts as not flagged. A value that is not
            // a boolean or "true"/"false" throws, is logged, and is also treated as not flagged.
            if (!pendingDeletes.isNull(str)) {
                shouldDelete = pendingDeletes.getBoolean(str);
            }
        } catch (JSONException e) {
            Logger.e(e.toString());
        }

        return shouldDelete;
    }

    /**
     * Update the object in "deletes" with these latest values
     * @param deletes
     * @param trackingId
     */
    public void setFlaggedDeletions(JSONObject deletes, String trackingId) {
        try {
            //Read in the old data that is associated with other trackingId's
            JSONObject obj = new JSONObject(preferences.getString(RICH_MESSAGE_DELETES_KEY, "{}"));
            obj.put(trackingId, deletes);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(RICH_MESSAGE_DELETES_KEY, obj.toString());
            editor.apply();
        } catch (JSONException e) {
            Logger.e(e.toString());
        }
    }

    /**
     * The result is never null. It is an empty object when nothing is stored for this tracking id
     * or when the stored string cannot be parsed.
     */
    public JSONObject getFlaggedDeletions(String trackingId) {
        JSONObject pendingDeletes;
        try {
            pendingDeletes = new JSONObject(preferences.getString(RICH_MESSAGE_DELETES_KEY, "{}"));
            if (pendingDeletes.has(trackingId)) {
                pendingDeletes = pendingDeletes.getJSONObject(trackingId);
            } else {
                pendingDeletes = new JSONObject();
            }

        } catch (JSONException e) {
            Logger.e("Scheduled rich message deletion data is corrupted, reseting it's data.");
            pendingDeletes = new JSONObject();
            preferences.edit().remove(RICH_MESSAGE_DELETES_KEY).apply();
            setFlaggedDeletions(pendingDeletes, trackingId);
        }

        return pendingDeletes;
    }
}
