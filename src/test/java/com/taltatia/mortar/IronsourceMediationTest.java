/*
 * Initialises the ad mediation backend, then loads and shows one rewarded ad and one interstitial
 * ad. It checks that the engine receives the loaded and closed callbacks, each with true, in that
 * order.
 */
package com.taltatia.mortar;

import static com.taltatia.mortar.LaunchedGame.engineCalls;
import static com.taltatia.mortar.LaunchedGame.idle;
import static com.taltatia.mortar.LaunchedGame.list;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IronsourceMediationTest
{
    @Test
    public void adsAreLoadedAndShownAndTheOutcomesReachTheEngine()
    {
        LaunchedGame.start();
        Provider_IronsourceMediationBackend.Initialise("ironsource-app-key");
        // idle runs queued main-thread work after each stage, so pending callbacks reach the
        // engine before the calls are read.
        idle();
        Provider_IronsourceMediationBackend.LoadRewardedAd();
        Provider_IronsourceMediationBackend.ShowRewardedAd("DoubleCoins");
        idle();
        Provider_IronsourceMediationBackend.LoadInterstitialAd();
        idle();
        Provider_IronsourceMediationBackend.ShowInterstitialAd("LevelEnd");
        idle();
        assertEquals(list("RewardedAdLoaded(true)", "RewardedAdClosed(true)", "InterstitialAdLoaded(true)", "InterstitialAdClosed(true)"),
                engineCalls("Rewarded", "Interstitial"));
    }
}
