/*
 * Stand-in for IronSource mediation's com.ironsource.mediationsdk.IronSource (an ad network): a
 * plain network whose ads are always in stock and play to the end at once. init keeps the app's
 * listeners and loads a rewarded video; loads and shows answer through the listeners, later on the
 * main thread, in the order an ad SDK calls them.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

public class IronSource
{
	public enum AD_UNIT
	{
		REWARDED_VIDEO,
		INTERSTITIAL
	}

	private static final Handler s_handler = new Handler(Looper.getMainLooper());
	private static final Set<AD_UNIT> s_initialisedUnits = EnumSet.noneOf(AD_UNIT.class);
	private static RewardedVideoListener s_rewardedVideoListener = null;
	private static InterstitialListener s_interstitialListener = null;
	private static boolean s_rewardedVideoAvailable = false;
	private static boolean s_interstitialReady = false;

	public static void setRewardedVideoListener(RewardedVideoListener listener)
	{
		s_rewardedVideoListener = listener;
	}

	public static void setInterstitialListener(InterstitialListener listener)
	{
		s_interstitialListener = listener;
	}

	/**
	 * The appKey is ignored in this stub, unlike IronSource, which uses it to identify the app to
	 * its servers before any ad unit loads.
	 */
	public static void init(Activity activity, String appKey, AD_UNIT... adUnits)
	{
		s_initialisedUnits.addAll(Arrays.asList(adUnits));
		if (s_initialisedUnits.contains(AD_UNIT.REWARDED_VIDEO))
		{
			loadRewardedVideo();
		}
	}

	/**
	 * Empty in this stub, like onPause, unlike IronSource, which needs both calls to follow the
	 * hosting activity's lifecycle.
	 */
	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static boolean isRewardedVideoAvailable()
	{
		return s_rewardedVideoAvailable;
	}

	public static boolean isInterstitialReady()
	{
		return s_interstitialReady;
	}

	private static void loadRewardedVideo()
	{
		s_handler.post(new Runnable() {
			public void run() {
				s_rewardedVideoAvailable = true;
				if (s_rewardedVideoListener != null)
					s_rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
			}
		});
	}

	/**
	 * The placementName is ignored in this stub and the rewarded Placement is empty, unlike
	 * IronSource, whose Placement carries the named placement's reward details.
	 */
	public static void showRewardedVideo(final String placementName)
	{
		s_handler.post(new Runnable() {
			public void run() {
				RewardedVideoListener listener = s_rewardedVideoListener;
				IronSourceError error = ShowError(s_rewardedVideoAvailable);
				if (error != null) {
					if (listener != null)
						listener.onRewardedVideoAdShowFailed(error);
					return;
				}

				s_rewardedVideoAvailable = false;
				if (listener != null) {
					listener.onRewardedVideoAvailabilityChanged(false);
					listener.onRewardedVideoAdOpened();
					listener.onRewardedVideoAdStarted();
					listener.onRewardedVideoAdEnded();
					listener.onRewardedVideoAdRewarded(new Placement());
					listener.onRewardedVideoAdClosed();
				}
				// the next video is fetched once one has been used
				loadRewardedVideo();
			}
		});
	}

	public static void loadInterstitial()
	{
		s_handler.post(new Runnable() {
			public void run() {
				InterstitialListener listener = s_interstitialListener;
				if (!s_initialisedUnits.contains(AD_UNIT.INTERSTITIAL)) {
					if (listener != null)
						listener.onInterstitialAdLoadFailed(new IronSourceError(1, "Interstitial was not initialised"));
					return;
				}

				s_interstitialReady = true;
				if (listener != null)
					listener.onInterstitialAdReady();
			}
		});
	}

	public static void showInterstitial(final String placementName)
	{
		s_handler.post(new Runnable() {
			public void run() {
				InterstitialListener listener = s_interstitialListener;
				IronSourceError error = ShowError(s_interstitialReady);
				if (error != null) {
					if (listener != null)
						listener.onInterstitialAdShowFailed(error);
					return;
				}

				s_interstitialReady = false;
				if (listener != null) {
					listener.onInterstitialAdOpened();
					listener.onInterstitialAdShowSucceeded();
					listener.onInterstitialAdClosed();
				}
			}
		});
	}

	private static IronSourceError ShowError(boolean adLoaded)
	{
		if (!adLoaded)
			return new IronSourceError(2, "No ads to show");
		return null;
	}
}
