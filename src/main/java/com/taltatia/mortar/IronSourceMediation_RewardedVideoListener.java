/*
 * Receives IronSource rewarded-video callbacks and tells Provider_IronsourceMediationBackend on
 * close whether a reward was earned, holding the NativeGameLib sync object. A static flag is
 * cleared when a video starts, set when the reward callback fires, and reported and cleared on
 * close. A failed show reports false, and the other events are only logged.
 */
package com.taltatia.mortar;

import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

class IronSourceMediation_RewardedVideoListener implements RewardedVideoListener {
    /**
     * Shared by all instances; it is true only between the reward callback and the next close,
     * start or show failure.
     */
    private static boolean s_rewardedCompleted = false;

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Rewarded video opened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Rewarded video closed (completed = " + s_rewardedCompleted + ")");
        synchronized (NativeGameLib.GetSyncObj()) {
            Provider_IronsourceMediationBackend.RewardedAdClosed(s_rewardedCompleted);
            s_rewardedCompleted = false;
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Rewarded video availability changed: (" + available + ")");
    }

    @Override
    public void onRewardedVideoAdStarted() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Rewarded video started");
        // Clearing the flag here stops a reward from an earlier video from carrying over into this
        // one.
        s_rewardedCompleted = false;
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Rewarded video ended");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Redwarded video rewarded");
        // Only a reward recorded before onRewardedVideoAdClosed runs is reported as completed.
        s_rewardedCompleted = true;
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Rewarded video show failed with error: " + ironSourceError);
        synchronized (NativeGameLib.GetSyncObj()) {
            Provider_IronsourceMediationBackend.RewardedAdClosed(false);
            s_rewardedCompleted = false;
        }
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        // Do nothing!
    }
}
