/*
 * Drives the web sign-in dialog through its WebViewClient callbacks and records how each dialog
 * completes. open() builds a fresh dialog with redirect and cancel URLs, shows it, finds its
 * WebView and close image in the window's view tree, and returns the client installed on the
 * WebView. Every outcome is appended as text to one shared list, so each test asserts the whole
 * sequence at once.
 */
package com.taltatia.bricknet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.taltatia.mortar.LaunchedGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleWebDialogTest
{
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> outcomes = new ArrayList<String>();
    private GoogleWebDialog dialog;
    private WebView web;
    private ImageView cross;

    private WebViewClient open()
    {
        dialog = new GoogleWebDialog(activity, "https://accounts.example/auth");
        dialog.setRedirectUrl("https://game.example/done");
        dialog.setCancelUrl("https://game.example/cancel");
        dialog.setOnCompleteListener(new GoogleWebDialog.OnCompleteListener() {
            public void onComplete(Bundle values, Exception error) {
                // An error becomes "error: " plus its message; a null Bundle becomes plain
                // "success"; otherwise the bundle's "url" value is appended.
                outcomes.add(error != null ? "error: " + error.getMessage() : values == null ? "success" : "success: " + values.getString("url"));
            }
        });
        dialog.show();
        find(dialog.getWindow().getDecorView());
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Depth-first search that does not descend into the WebView's children. If several ImageViews
     * exist, the last one visited wins.
     */
    private void find(View view)
    {
        if (view instanceof WebView) web = (WebView) view;
        if (view instanceof ImageView) cross = (ImageView) view;
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void redirectOrLoginPageCompletesWithSuccess()
    {
        WebViewClient client = open();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://accounts.example/consent"));
        // The redirect URL, even with a query added, is taken over by the dialog, which closes and
        // completes with null values.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://game.example/done?code=42"));
        assertFalse(dialog.isShowing());
        // only the first outcome is reported
        client.onReceivedError(web, -6, "connection reset", "https://accounts.example/x");

        // A page starting at the login service's address completes a second dialog, with that URL
        // in the bundle.
        open().onPageStarted(web, "http://login.service.example/google?token=t1", null);
        assertEquals("[success, success: http://login.service.example/google?token=t1]", outcomes.toString());
    }

    @Test
    public void failuresAndCancelsCompleteWithAnError()
    {
        open().onReceivedError(web, -2, "host lookup", "https://accounts.example/auth");
        open().onReceivedSslError(web, new SslErrorHandler(), null);
        open();
        // cross belongs to the dialog just opened, because each open() replaces both web and
        // cross.
        cross.performClick();
        // The cancel URL with a query added is taken over and reported as a cancel.
        assertTrue(open().shouldOverrideUrlLoading(web, "https://game.example/cancel?why=user"));
        open();
        dialog.onBackPressed();
        LaunchedGame.idle();
        assertFalse(dialog.isShowing());
        // The first error text combines the description, the code and the failing URL.
        assertEquals("[error: host lookup code: -2 url: https://accounts.example/auth, error: ssl error, "
                + "error: cancelled, error: cancelled, error: cancelled]", outcomes.toString());
    }
}
