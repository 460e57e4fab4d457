/*
 * Embeds a WebView in the game activity's view container and reports page loads to native code.
 * Each public call posts its work to Advertising.handler, so the constructor's posted Init runs
 * before any later posted call and mWebView is set by then. LoadPage resets mLoadFailed.
 * onReceivedError sets it and calls FailedLoading. onPageFinished calls FinishedLoading only when
 * the load did not fail and the page is not the ClearContents blank page. SetRenderPos adds the
 * view on its first call and only moves or resizes it after that.
 */
package com.taltatia.mortar;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

class WebViewEmbedded extends WebViewClient
{
	WebView	mWebView;
	/**
	 * True while mWebView is a child of the view container. SetRenderPos sets it and
	 * ImmediateRemoveFromView clears it, so a second removal does nothing.
	 */
	boolean mIsAdded = false;
	// Set by onReceivedError for the current load, so its onPageFinished is not reported as loaded
	boolean mLoadFailed = false;

	public WebViewEmbedded() {
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Init();
				} catch (Exception e) {
					Log.e("taltatia.Mortar", "Exception encountered while running 'Init()'");
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Builds the WebView with this object as its client, so onPageFinished, onReceivedError and
	 * shouldOverrideUrlLoading receive its events; caching is turned off so each page is fetched
	 * afresh.
	 */
	private void Init() {
		WebView webView = new WebView(MortarGameActivity.sActivity);

		webView.setWebViewClient(this);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setAppCacheEnabled(false);
		webView.getSettings().setAppCacheMaxSize(1);
                
		mWebView = webView;
	}
	
	public void Destroy() {
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				ImmediateRemoveFromView();

				// The view was detached from the container just above, before it is destroyed
				// here.
				WebView webView = mWebView;
				mWebView = null;
				webView.destroy();
			}
		});
	}
	
	public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
	    Log.e("taltatia.Mortar", "Finished loading(\"" + url + ")\"");
	    if (view.getTitle() != null) {
	    	Log.e("taltatia.Mortar", "Title: " + view.getTitle());
	    } else {
	    	Log.e("taltatia.Mortar", "No Title!");
	    }
	    
	    // "ClearBody" is the title of the blank page from ClearContents. Clearing therefore never
	    // reports FinishedLoading or clears the cache. A load that failed is not reported either.
	    if (!"ClearBody".equals(view.getTitle())) {
	    	if (!mLoadFailed)
	    		FinishedLoading();
            view.clearCache(true);
	    }
    }
	
	public void onReceivedError(WebView view, 
			                    int errorCode,
			                    String description,
			                    String failingUrl) {
		Log.e("taltatia.Mortar", "Error loading(\"" + failingUrl + ")\"");
		Log.e("taltatia.Mortar", "code: " + errorCode + ". description: " + description);
		mLoadFailed = true;
		FailedLoading();
	}
	
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = false;
		if (url != null && url.startsWith("market://")) {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			handled = true;                
		}
		return handled;
	}
	
	
	public void SetRenderPos(final int x, final int y, final int width, final int height) {
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
				lp.leftMargin = x;
				lp.topMargin = y;
				lp.rightMargin = 0;
				lp.bottomMargin = 0;
				lp.gravity = Gravity.TOP | Gravity.LEFT;

				FrameLayout videoContainer = MortarGameActivity.sActivity.mViewContainer;
				// The first call adds the view with these params; later calls only update its
				// layout, since adding a view that already has a parent throws.
				if (!mIsAdded) {
					mIsAdded = true;
					videoContainer.addView(mWebView, lp);
				} else {
					videoContainer.updateViewLayout(mWebView, lp);
				}
			}
		});
		
	}
	private void ImmediateRemoveFromView() {
		if (mIsAdded) {
			mIsAdded = false;
			MortarGameActivity.sActivity.mViewContainer.removeView(mWebView);
		}
	}
	
	public void RemoveFromView() {
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				ImmediateRemoveFromView();
			}
		});
	}

	public void ClearContents() {
		Log.e("taltatia.Mortar", "WebViewEmbedded.java: ClearContents()");
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				mWebView.loadData("<html><title>ClearBody</title><body style=\"margin:0px; background-color: black;\"></body></html>", "text/html", null);
			}
		});
	}

	public void LoadPage(final String url) {
		Log.e("taltatia.Mortar", "WebViewEmbedded.java: LoadPage passed: " + url);
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				Map<String, String> headers = new HashMap<String, String>(2);
				headers.put("Pragma", "no-cache");
				headers.put("Cache-Control", "no-cache");
				// Reset before the new load starts, so an error from an earlier page does not
				// suppress this page's FinishedLoading.
				mLoadFailed = false;
				mWebView.loadUrl(url, headers);
			}
		});
	}

	/**
	 * Implemented in the native library; these two calls are how load results leave this class.
	 */
	private native void FailedLoading();
	private native void FinishedLoading();
}
