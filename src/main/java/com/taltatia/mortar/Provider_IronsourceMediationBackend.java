/*
 * Connects the game's native code to the IronSource mediation SDK for rewarded video and
 * interstitial ads. Initialise stores the app id and posts setup to the UI thread. That setup
 * creates the single instance, installs both ad listeners, starts the SDK for both ad units and
 * registers the instance for activity lifecycle events. Every load and show request also runs on
 * the UI thread. When an ad is already ready or unavailable, the answer goes straight back through
 * the static native callbacks while holding NativeGameLib's sync object; otherwise the request is
 * handed to the SDK.
 */
package com.taltatia.mortar;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;

class Provider_IronsourceMediationBackend implements MortarActivityEventListener {

  /**
   * Assigned inside the posted runnable, not in Initialise itself, so GetInstance returns null
   * until the UI thread has run the setup.
   */
  private static Provider_IronsourceMediationBackend s_instance = null;
  /**
   * Stays empty until Initialise receives a non-empty id, and then keeps the last accepted one.
   */
  private static String s_appId = "";

  /**
   * Returns without changing anything once an instance exists, or when the id is null or empty.
   * For example, Initialise("") only logs and leaves s_appId as "".
   */
  public static void Initialise(String appId) {

    if (s_instance != null) {
      Log.d("Provider_IronsourceMediationBackend", "instance is not null");
      return;
    }

    if (appId == null || appId.isEmpty()) {
      Log.d("Provider_IronsourceMediationBackend", "IronSource Initialise given null or empty appId");
      return;
    }
    s_appId = appId;

    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
      public void run() {
        Log.d("Provider_IronsourceMediationBackend", "IronsourceMediation Initialise(" + s_appId + ")");
        s_instance = new Provider_IronsourceMediationBackend();
        IronSource.setRewardedVideoListener(new IronSourceMediation_RewardedVideoListener());
        IronSource.setInterstitialListener(new IronSourceMediation_InterstitialListener());
        // Both ad units used by the load and show methods below are started here.
        IronSource.init(MortarGameActivity.sActivity, s_appId, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        // Registering is what makes OnMortarActivityResume and OnMortarActivityPause forward to
        // the SDK.
        MortarGameActivity.RegisterMortarActivityEventListener(s_instance);
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Initialisation complete");
      }
    });
  }

  /**
   * Only drops the static reference; the lifecycle registration and the SDK are left as they are,
   * and a later Initialise runs the full setup again.
   */
  public static void Destroy() {
    s_instance = null;
  }

  /**
   * Requests no new load; it only reports current availability. With no video cached, native code
   * receives RewardedAdLoaded(false).
   */
  public static void LoadRewardedAd() {

    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
      public void run() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Load rewarded ad");
        // Native callbacks are made while holding NativeGameLib's shared lock, as at each callback
        // site in this class.
        synchronized (NativeGameLib.GetSyncObj()) {
          Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Load rewarded ad ready: " + IronSource.isRewardedVideoAvailable());
          RewardedAdLoaded(IronSource.isRewardedVideoAvailable());
        }
      }
    });
  }

  /**
   * If no rewarded video is available, native code gets RewardedAdClosed(false) at once and
   * nothing is shown.
   */
  public static void ShowRewardedAd(final String adName) {
    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
      public void run() {
        Log.d("Provider_IronsourceMediationBackend", "Ironsource Mediation: show rewarded ad");
        if (!IronSource.isRewardedVideoAvailable()) {
          synchronized (NativeGameLib.GetSyncObj()) {
            RewardedAdClosed(false);
          }
        } else {
          IronSource.showRewardedVideo(adName);
        }
      }
    });
  }

  /**
   * A ready interstitial is reported immediately with InterstitialAdLoaded(true); otherwise
   * loadInterstitial starts a load and no callback is made here.
   */
  public static void LoadInterstitialAd() {
    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
      public void run() {
        Log.d("Provider_IronsourceMediationBackend", "IronSource Mediation: Load interstitial ad");
        if (IronSource.isInterstitialReady()) {
          synchronized (NativeGameLib.GetSyncObj()) {
            InterstitialAdLoaded(true);
          }
        } else {
          IronSource.loadInterstitial();
        }
      }
    });

  }

  /**
   * Works like ShowRewardedAd: when nothing is ready, InterstitialAdClosed(false) is sent instead
   * of showing.
   */
  public static void ShowInterstitialAd(final String placementName) {

    MortarGameActivity.sActivity.runOnUiThread(new Runnable() {
      public void run() {
        Log.d("Provider_IronsourceMediationBackend", "Ironsource Mediation show interstitial ad");

        if (!IronSource.isInterstitialReady()) {
          synchronized (NativeGameLib.GetSyncObj()) {
            InterstitialAdClosed(false);
          }
        } else {
          IronSource.showInterstitial(placementName);
        }
      }
    });
  }

  public static Provider_IronsourceMediationBackend GetInstance() {
    return s_instance;
  }

  public static String GetAppId() {
    return s_appId;
  }

  public void OnMortarActivityStart(Activity activity) {
  }

  /**
   * Resume and pause are the only lifecycle events passed to the SDK; the other handlers are
   * empty.
   */
  public void OnMortarActivityResume(Activity activity) {
    IronSource.onResume(activity);
  }

  public void OnMortarActivityPause(Activity activity) {
    IronSource.onPause(activity);
  }

  public void OnMortarActivityStop(Activity activity) {
  }

  public void OnMortarActivityDestory(Activity activity) {
  }

  public void OnMortarActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  public void OnBackPressed() {

  }

  // call backs
  public static native void RewardedAdClosed(boolean shown);

  /**
   * These are implemented in native code. Java passes whether an ad loaded or was shown.
   */
  public static native void RewardedAdLoaded(boolean loaded);

  public static native void InterstitialAdLoaded(boolean loaded);

  public static native void InterstitialAdClosed(boolean shown);

}
