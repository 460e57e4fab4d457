/*
 * Stand-in for IronSource mediation's com.ironsource.mediationsdk.sdk.InterstitialListener (the
 * app's interstitial callbacks).
 */
package com.ironsource.mediationsdk.sdk;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Callbacks for interstitial ad loading, showing, clicking and closing.
 */
public interface InterstitialListener
{
	void onInterstitialAdReady();

	void onInterstitialAdLoadFailed(IronSourceError ironSourceError);

	void onInterstitialAdOpened();

	void onInterstitialAdClosed();

	void onInterstitialAdShowSucceeded();

	void onInterstitialAdShowFailed(IronSourceError ironSourceError);

	void onInterstitialAdClicked();
}
