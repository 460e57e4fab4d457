package com.pribelix.android.sdk.internal.location.geo;

import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last transition of each region (by geofence id) and when it was recorded, kept in the geo
 * preferences. A transition triggers unless the same transition of the region was recorded
 * within the time frame, so repeated enter or exit events do not repeat the geo message.
 */
public class GeofenceTransitionState {
    private static final String OL_GEO_TRANSITION_STATE = "OL_GEO_TRANSITION_STATE";
    private static final Object lock = new Object();

    private final SharedPreferences preferences;
    private final long timeFrameMillis;

    GeofenceTransitionState(SharedPreferences preferences, long timeFrameMillis) {
        this.preferences = preferences;
        this.timeFrameMillis = timeFrameMillis;
    }

    /**
     * True when the transition counts: the region has no recorded transition, its last one is of
     * another type, or the same transition was recorded at least the time frame ago.
     */
    public boolean hasStateTriggeredWithinTimeFrame(String regionId, int transitionType) {
        JSONObject region = load().optJSONObject(regionId);
        if (region == null || region.optInt("transition") != transitionType) {
            return true;
        }
        return System.currentTimeMillis() - region.optLong("time") >= timeFrameMillis;
    }

    public void updateTransitionStateForRegion(String regionId, int transitionType) {
        synchronized (lock) {
            JSONObject state = load();
            try {
                JSONObject region = new JSONObject();
                region.put("transition", transitionType);
                region.put("time", System.currentTimeMillis());
                state.put(regionId, region);
            } catch (JSONException e) {
                Logger.w("Geofence transition state could not be updated: " + e);
            }
            save(state);
        }
    }

    /**
     * The last transition recorded for the region; a region with none counts as exited.
     */
    public int getTransition(String regionId) {
        JSONObject region = load().optJSONObject(regionId);
        return region == null ? Geofence.GEOFENCE_TRANSITION_EXIT : region.optInt("transition");
    }

    /**
     * Forgets the regions whose ids are not given.
     */
    public void retainRegions(Collection<String> regionIds) {
        synchronized (lock) {
            JSONObject state = load();
            List<String> forgotten = new ArrayList<>();
            for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
                String regionId = keys.next();
                if (!regionIds.contains(regionId)) {
                    forgotten.add(regionId);
                }
            }
            for (String regionId : forgotten) {
                state.remove(regionId);
            }
            save(state);
        }
    }

    private JSONObject load() {
        try {
            return new JSONObject(preferences.getString(OL_GEO_TRANSITION_STATE, "{}"));
        } catch (JSONException e) {
            Logger.w("Geofence transition state could not be read: " + e);
            return new JSONObject();
        }
    }

    private void save(JSONObject state) {
        preferences.edit().putString(OL_GEO_TRANSITION_STATE, state.toString()).apply();
    }
}
