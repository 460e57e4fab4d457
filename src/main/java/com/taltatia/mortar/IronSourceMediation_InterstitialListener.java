/*
 * Receives IronSource interstitial callbacks and forwards load and close results to
 * Provider_IronsourceMediationBackend, holding the NativeGameLib sync object for each call. A
 * static flag records whether the ad was shown successfully. The close callback reports that flag
 * and then clears it, while a failed show reports false at once. Open and click events are only
 * logged or ignored.
 */
package com.taltatia.mortar;

import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

class IronSourceMediation_InterstitialListener implements InterstitialListener {
    /**
     * Set by a successful show and cleared after the close is reported; it is static, so every
     * instance of this listener shares it.
     */
    private static boolean s_interstitialSuccess = false;

    @Override
    public void onInterstitialAdReady() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Interstitial ad ready");
        synchronized (NativeGameLib.GetSyncObj()) {
            Provider_IronsourceMediationBackend.InterstitialAdLoaded(true);
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Interstitial load failed with error: " + ironSourceError);
        synchronized (NativeGameLib.GetSyncObj()) {
            Provider_IronsourceMediationBackend.InterstitialAdLoaded(false);
        }
    }

    @Override
    public void onInterstitialAdOpened() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Interstitial ad opened");
    }

    @Override
    public void onInterstitialAdClosed() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Interstitial ad closed");
        synchronized (NativeGameLib.GetSyncObj()) {
            Provider_IronsourceMediationBackend.InterstitialAdClosed(s_interstitialSuccess);
            // Cleared after reporting so the next interstitial starts as not shown.
            s_interstitialSuccess = false;
        }
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Interstitial ad shown successfully");

        // Written outside the sync object; the close callback reads it while holding the lock.
        s_interstitialSuccess = true;
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Interstitial ad show failed");

        s_interstitialSuccess = false;
        synchronized (NativeGameLib.GetSyncObj()) {
            Provider_IronsourceMediationBackend.InterstitialAdClosed(false);
        }
    }

    @Override
    public void onInterstitialAdClicked() {
        // Do nothing!
    }
}
