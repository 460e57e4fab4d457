package com.taltatia.mortar;

import static com.taltatia.mortar.LaunchedGame.engineCalls;
import static com.taltatia.mortar.LaunchedGame.idle;
import static com.taltatia.mortar.LaunchedGame.list;
import static org.junit.Assert.assertEquals;

import com.taltatia.stubs.EngineStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IronsourceMediationTest
{
    private static void showInterstitial()
    {
        Provider_IronsourceMediationBackend.LoadInterstitialAd();
        idle();
        Provider_IronsourceMediationBackend.ShowInterstitialAd("LevelEnd");
        idle();
    }

    @Test
    public void adsAreLoadedAndShownAndTheOutcomesReachTheEngine()
    {
        ActivityController<MortarGameActivity> game = LaunchedGame.start();
        Provider_IronsourceMediationBackend.Initialise("ironsource-app-key");
        idle();
        Provider_IronsourceMediationBackend.LoadRewardedAd();
        Provider_IronsourceMediationBackend.ShowRewardedAd("DoubleCoins");
        idle();
        showInterstitial();
        assertEquals(list("RewardedAdLoaded(true)", "RewardedAdClosed(true)", "InterstitialAdLoaded(true)", "InterstitialAdClosed(true)"),
                engineCalls("Rewarded", "Interstitial"));

        // the game's pause and resume reach the ad network: no ad is shown while paused
        EngineStandIn.reset();
        game.pause();
        showInterstitial();
        game.resume();
        showInterstitial();
        assertEquals(list("InterstitialAdLoaded(true)", "InterstitialAdClosed(false)", "InterstitialAdLoaded(true)", "InterstitialAdClosed(true)"),
                engineCalls("Rewarded", "Interstitial"));
    }
}
