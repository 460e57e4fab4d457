/*
 * Hosts a web page inside a full-screen dialog and reports how the visit ended through one
 * OnCompleteListener callback. onCreate builds a frame that holds a padded WebView with a close
 * image on top of it. DialogWebViewClient watches each URL: a match on the redirect URL or either
 * login prefix counts as success, and a match on the cancel URL, a load error or an SSL error
 * counts as failure. Each of these outcomes then dismisses the dialog. A progress spinner shows
 * while pages load, and the isDetached flag keeps the spinner and the dialog from being touched
 * once the window is gone.
 */
package com.taltatia.bricknet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.R;

public class GoogleWebDialog extends Dialog 
{
	/**
	 * An empty string turns the redirect check off, because shouldOverrideUrlLoading tests the
	 * length before startsWith. Without that test, every URL would start with "".
	 */
	private String REDIRECT_URI = "";
	private String CANCEL_URI = "";

    private String url;
    private OnCompleteListener onCompleteListener;
    private ProgressDialog spinner;
    private ImageView crossImageView;
    private WebView webView;
    private FrameLayout contentFrameLayout;
    /**
     * Set by the first send*ToListener call, so the listener fires at most once. For example, a
     * cancel that comes after a success has been reported is dropped.
     */
    private boolean listenerCalled = false;
    /**
     * Tracks the window attach state through onAttachedToWindow and onDetachedFromWindow. It is
     * read before the spinner or the dialog is shown or dismissed.
     */
    private boolean isDetached = false;
    public interface OnCompleteListener {

        /**
         * Called when the dialog completes.
         * 
         * @param values
         *            Key-value string pairs extracted from the response.
         * @param error
         *            An error exception.
         */
        void onComplete(Bundle values, Exception error);
    }
    
    public GoogleWebDialog(Context context, String url, int theme) 
    {
		super(context, theme);
		this.url = url;
	}
    
    public GoogleWebDialog(Context context, String url) 
    {
        this(context, url, android.R.style.Theme_Translucent_NoTitleBar);
    }
    
    /**
     * Sets the listener which will be notified when the dialog finishes
     * 
     * @param onCompleteListener
     *            The listener to be notified.
     */
    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    /**
     * Returns the listener which will be notified when a dialog finishes.
     * 
     * @return The listener.
     */
    public OnCompleteListener getOnCompleteListener() {
        return onCompleteListener;
    }
    
    /**
     * Sets the cancel url to watch for, and intercept automatically. This URL should be 
     * things like http://www.google.com/cancel_url.
     * 
     * @param url	The URL to check.
     */
    public void setCancelUrl(String url)
    {
    	CANCEL_URI = url;
    }
    
    /**
     * Sets the redirect url to watch for, and intercept automatically.
     * 
     * @param url	The URL to check.
     */
    public void setRedirectUrl(String url)
    {
    	REDIRECT_URI = url;
    }

    @Override
    public void dismiss() {
        if (webView != null) {
            // Stops the page load first, so that no further client callbacks start work during
            // teardown.
            webView.stopLoading();
        }
        // Once the window is detached, the spinner and super.dismiss are skipped. The web view is
        // still stopped.
        if (!isDetached) {
            if (spinner.isShowing()) {
                spinner.dismiss();
            }
            super.dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        isDetached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        isDetached = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A back-press cancel of the dialog reaches the listener as a "cancelled" error.
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                sendCancelToListener();
                
            }
        });

        spinner = new ProgressDialog(getContext());
        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinner.setMessage(getContext().getString(R.string.com_google_loading));
        // Cancelling the spinner, for example with the back key while it is showing, also cancels
        // the whole dialog.
        spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    sendCancelToListener();
                    dismiss();
                }
        });

        // Hide the dialog's title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        contentFrameLayout = new FrameLayout(getContext());

        // Must run before setUpWebView, which reads the drawable of crossImageView to size its
        // padding.
        createCrossImage();
        // The padding is half the close icon's width, so the icon at the frame's top-left corner
        // overlaps the page's corner. A 40 px wide icon gives 20 px of padding on each side.
        setUpWebView(crossImageView.getDrawable().getIntrinsicWidth() / 2);

        // Added after the web view container, so the close image is drawn on top of it.
        contentFrameLayout.addView(crossImageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addContentView(contentFrameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }

    private void sendSuccessToListener(Bundle results) {
        if (onCompleteListener != null && !listenerCalled) {
            listenerCalled = true;
            onCompleteListener.onComplete(results, null);
        }
    }

    private void sendErrorToListener(Throwable error) {
        if (onCompleteListener != null && !listenerCalled) {
            listenerCalled = true;
            // Throwables that are not Exceptions are wrapped, because the listener signature only
            // accepts Exception.
            Exception exception = error instanceof Exception ? (Exception) error : new Exception(error);

            onCompleteListener.onComplete(null, exception);
        }
    }

    private void sendCancelToListener() {
    	// Cancellation is reported to the listener as an error
        sendErrorToListener(new Exception("cancelled"));
    }

    private void createCrossImage() {
    	crossImageView = new ImageView(getContext());
        // Dismiss the dialog when the user hits the cancel
        crossImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCancelToListener();
                dismiss();
            }
        });

        Drawable crossDrawable = getContext().getResources().getDrawable(R.drawable.com_google_close);
        crossImageView.setImageDrawable(crossDrawable);

        /*
         * The 'x' should not be visible while the webview is loading; keep it
         * hidden until the page is loaded.
         */
        crossImageView.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(int margin) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new DialogWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // Loading starts here, before the view is attached to anything. Its callbacks go to
        // DialogWebViewClient.
        webView.loadUrl(url);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Stays hidden behind the spinner until the first onPageFinished.
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setSavePassword(false);
        
        webViewContainer.setPadding(margin, margin, margin, margin);
        webViewContainer.addView(webView);
        contentFrameLayout.addView(webViewContainer);
    }

    private class DialogWebViewClient extends WebViewClient {
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	
        	boolean result = false;
        	
        	// Returning true stops the WebView from loading the URL and ends the dialog. The
        	// success callback carries a null Bundle.
        	if (REDIRECT_URI.length() > 0 && url.startsWith(GoogleWebDialog.this.REDIRECT_URI))
        	{
                sendSuccessToListener(null);
                dismiss();
                result = true;
        	}
        	else if (CANCEL_URI.length() > 0 && url.startsWith(GoogleWebDialog.this.CANCEL_URI))
        	{
                sendCancelToListener();
                dismiss();
                result = true;
        	}
        	else if (url.contains("touch"))
        	{
        		result = false;
        	}
        	
            // Returning false lets the WebView load every URL that matched neither the redirect
            // nor the cancel URL.
            return result;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            sendErrorToListener(new Exception(description + " code: " + errorCode + " url: " + failingUrl));
            dismiss();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            sendErrorToListener(new Exception("ssl error"));
            // Cancels the request, so the page with the certificate error is not loaded.
            handler.cancel();
            dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	// Matching URLs end the dialog as a success. The Bundle holds the full URL under the
        	// key "url", and neither super nor the spinner is called.
        	if (url.startsWith("http://login.service.example/google") 
        		|| url.startsWith("http://login.service.example/share"))
        	{
        		Bundle values = new Bundle();
        		values.putString("url", url);
        		sendSuccessToListener(values);
                dismiss();
        	}
        	else
        	{
        		super.onPageStarted(view, url, favicon);
                if (!isDetached) 
                {
                    // Shown for every page that starts, including redirects. It is hidden again in
                    // onPageFinished.
                    spinner.show();
                }
        	}
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isDetached) 
            {
                spinner.dismiss();
            }

            // Clears the frame's background, then reveals the page and the close image after each
            // finished load.
            contentFrameLayout.setBackgroundColor(Color.TRANSPARENT);
            webView.setVisibility(View.VISIBLE);
            crossImageView.setVisibility(View.VISIBLE);
        }
    }
}
