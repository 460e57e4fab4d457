/*
 * Shows a YouTube video inside a WebView placed over the game, and sends taps to the YouTube app
 * or a browser. LoadMovie builds a page titled EmbeddedYoutubeVideo that holds the video's embed
 * iframe beneath a full-page link to vnd.youtube:ID. A tap follows that link, and
 * shouldOverrideUrlLoading turns it into an outside activity. onPageFinished calls the native
 * FinishedLoading only for that title, so the untitled blank page from ClearContents is never
 * reported. Every public call posts to Advertising.handler and runs after the constructor's posted
 * Init.
 */
package com.taltatia.mortar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

class YoutubeEmbedded extends WebViewClient
{
	WebView	mWebView;
	boolean mIsAdded = false;
	long	mNativePtr;

	public YoutubeEmbedded() {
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
	 * Scroll bars are turned off in both directions so the embedded page fills the view without
	 * them.
	 */
	private void Init() {
		WebView webView = new WebView(MortarGameActivity.sActivity);

		webView.setWebViewClient(this);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		mWebView = webView;
	}
	
	public void Destroy() {
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				ImmediateRemoveFromView();

				WebView webView = mWebView;
				mWebView = null;
				webView.destroy();
			}
		});
	}
	
	public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
	    Log.e("taltatia.Mortar", "Finished loading(\"" + url + "\")");
	    if (view.getTitle() != null) {
	    	Log.e("taltatia.Mortar", "Title: " + view.getTitle());
	    } else {
	    	Log.e("taltatia.Mortar", "No Title!");
	    }
	    
	    if ("EmbeddedYoutubeVideo".equals(view.getTitle())) {
	    	FinishedLoading();
	    }
    }

	// vnd.youtube: links open in the YouTube app, or in the browser
	// when no activity can handle them
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.e("taltatia.Mortar", "shouldOverrideUrlLoading(\""+url+"\"");
		boolean override = false;
		if (url.startsWith("vnd.youtube:"))
		{
			Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
			if(MortarGameActivity.sActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0)
			{
				Log.e("taltatia.Mortar", "YOUTUBE : ResolveInfo list empty.");
				intent = new Intent (Intent.ACTION_VIEW, Uri.parse(
						url.replace("vnd.youtube:", "http://www.youtube.com/watch?v=")+"&autoplay=1&showinfo=0"
						));
				MortarGameActivity.sActivity.startActivity(intent);
			}
			else
			{
				Log.e("taltatia.Mortar", "YOUTUBE : Activity started.");
				MortarGameActivity.sActivity.startActivity (intent);
			}
			
			override = true;
		}
		else
		{
			// Other URLs take the base WebViewClient's answer, which lets the WebView load them.
			override = super.shouldOverrideUrlLoading(view, url);
		}
		
		return override;
	}
	
	
	public void SetRenderPos(final int x, final int y, final int width, final int height) {
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				FrameLayout videoContainer = MortarGameActivity.sActivity.mViewContainer;
				// On the first call the view is added 10 pixels larger each way, then SetRenderPos
				// posts itself again. Because mIsAdded is now true, that later run takes the else
				// branch and sets the exact size. Example: 320x180 at (10, 20) is first added as
				// 330x190, then resized to 320x180 at the same margins.
				if (!mIsAdded) {
					mIsAdded = true;

					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width + 10, height + 10);
					lp.leftMargin = x;
					lp.topMargin = y;
					lp.rightMargin = 0;
					lp.bottomMargin = 0;
					lp.gravity = Gravity.TOP | Gravity.LEFT;

					videoContainer.addView(mWebView, lp);
					SetRenderPos(x, y, width, height);
				} else {
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
					lp.leftMargin = x;
					lp.topMargin = y;
					lp.rightMargin = 0;
					lp.bottomMargin = 0;
					lp.gravity = Gravity.TOP | Gravity.LEFT;

					videoContainer.updateViewLayout(mWebView, lp);
				}
			}
		});
	}
	/**
	 * Does nothing when the view is not attached, so Destroy and RemoveFromView can both run it.
	 */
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
		Advertising.handler.post(new Runnable() {
			@Override
			public void run() {
				// A black page with no title, so onPageFinished does not call FinishedLoading for
				// it.
				mWebView.loadData("<html><body style=\"margin:0px; background-color: black;\"></body></html>", "text/html", null);
			}
		});
	}

	public void LoadMovie(final String videoID, final String videoUrl) {
		Advertising.handler.post(new Runnable() {
			@Override
			public void run()
			{
				// The anchor is absolutely positioned over the whole page after the iframe, so a
				// tap lands on the vnd.youtube link rather than on the embedded player. The div
				// inside the iframe is only its fallback content.
				String youtubePage = 
						"<html>" +
						"\n\t<head>" +
						"\n\t<title>EmbeddedYoutubeVideo</title>" +
						"\n\t</head>" +
						"\n\t<body style=\"overflow: hidden; margin: 0px; padding: 0px; background-color: black; color: white\">" +
						"\n\t<iframe style=\"margin: 0px; padding: 0px;\"" +
							" width=\"100%\"" +
							" height=\"100%\"" +
							" src=\"https://www.youtube.com/embed/"+ videoID +"?controls=0&playsinline=0&showinfo=0\"" +
							" frameborder=\"0\"" +
							" allowfullscreen>" +
						"\n\t\t<div style=\"margin: 0px; padding: 0px; font-size: 200%; width: 100%; height: 100%;" +
							" display: flex;" +
							" text-align: center; align-items: center; justify-content: center;\">" +
							"\n\t\t\tPreview image not available<br/> Please tap to play" +
						"\t\t</div>" +
						"\n\t</iframe>" +
						"\n\t<a href=\"vnd.youtube:"+videoID+"\"" +
						" style=\""	+
							"\n\t\tmargin: 0px; padding: 0px;" +
							"\n\t\tposition: absolute;" +
							"\n\t\ttop: 0;" +
							"\n\t\twidth: 100%;" +
							"\n\t\theight: 100%;" +
							"\n\t\tleft: 0;" +
							"\n\t\t\">" +
						"\n\t</a>" +
						"\n\t</body>" +
						"\n</html>";

				Log.e("taltatia.Mortar", "YouTube web page:\n" + youtubePage );
				// Passing youtube.com as the base URL gives the page that origin rather than a
				// data: origin.
				mWebView.loadDataWithBaseURL("https://www.youtube.com/", youtubePage, "text/html", null, null);
			}
		});
	}

	private native void FinishedLoading();
}
