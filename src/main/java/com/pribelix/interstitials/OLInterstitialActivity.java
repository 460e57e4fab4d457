/*
 * Displays an interstitial's HTML from the starting intent in a full-screen WebView. Any
 * navigation out of the page is treated as a link click: it reports the phash and closes the
 * activity.
 */
package com.pribelix.interstitials;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.taltatia.mortar.PribeLixManager;

/**
 * Shows an interstitial's html full screen. Tapping a link in it reports the interstitial's phash
 * to the game and closes it.
 */
public class OLInterstitialActivity extends Activity {
    /**
     * Read from the intent in onCreate and used later by the click handler.
     */
    private String phash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String html = getIntent().getStringExtra(InterstitialService.EXTRA_HTML);
        phash = getIntent().getStringExtra(InterstitialService.EXTRA_PHASH);

        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PribeLixManager.InterstitialLinkClicked(phash);
                finish();
                // Returning true stops the WebView from loading the URL.
                return true;
            }
        });
        // A null base URL is passed, so the page loads with no base address to resolve relative
        // links against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        setContentView(webView);
    }
}
