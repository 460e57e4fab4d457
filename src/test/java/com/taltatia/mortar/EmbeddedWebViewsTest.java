/*
 * Checks the two embedded web views the game lays over its own view: a plain page and a video
 * page. Each test starts the game through LaunchedGame, which empties the recorded engine calls.
 * Each test then drives the view's WebViewClient callbacks by hand and filters the engine calls by
 * prefix to see which load outcomes were reported. idle() runs posted main-thread work such as
 * loading and removal.
 */
package com.taltatia.mortar;

import static com.taltatia.mortar.LaunchedGame.engineCalls;
import static com.taltatia.mortar.LaunchedGame.idle;
import static com.taltatia.mortar.LaunchedGame.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebViewsTest
{
    private MortarGameActivity game;

    @Before
    public void startGame()
    {
        game = LaunchedGame.start().get();
    }

    // A page as the browser engine reports it once it has read the page's <title>
    private WebView titled(final String title)
    {
        return new WebView(game) {
            @Override
            public String getTitle() { return title; }
        };
    }

    private String nextStartedUrl()
    {
        // The data URI of the next activity the game started, used to see where a tapped link was
        // sent.
        return shadowOf(game).getNextStartedActivity().getDataString();
    }

    @Test
    public void webPageIsPlacedLoadedReportedAndRemoved()
    {
        WebViewEmbedded page = new WebViewEmbedded();
        // Position and size become FrameLayout margins and dimensions: left 10, top 20, width 300,
        // height 200.
        page.SetRenderPos(10, 20, 300, 200);
        page.LoadPage("http://news.example/today");
        // Loading is posted to the main thread, so the looper runs before the view is inspected.
        idle();
        WebView view = page.mWebView;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertSame(game.mViewContainer, view.getParent());
        assertEquals(list("10", "20", "300", "200"), list("" + lp.leftMargin, "" + lp.topMargin, "" + lp.width, "" + lp.height));
        ShadowWebView web = shadowOf(view);
        assertEquals("http://news.example/today", web.getLastLoadedUrl());
        assertEquals("no-cache", web.getLastAdditionalHttpHeaders().get("Cache-Control"));

        page.onPageFinished(view, "http://news.example/today");
        // a page that failed is not reported as loaded when the view finishes with it
        page.onReceivedError(view, -2, "host lookup failed", "http://news.example/more");
        page.onPageFinished(view, "http://news.example/more");
        // the blank page of ClearContents is not reported
        page.ClearContents();
        idle();
        assertTrue(web.getLastLoadData().data.contains("<title>ClearBody</title>"));
        page.onPageFinished(titled("ClearBody"), "about:blank");
        // After a new load, the error from the earlier page no longer applies, so this finish is
        // reported as loaded again.
        page.LoadPage("http://news.example/more");
        idle();
        page.onPageFinished(view, "http://news.example/more");
        // Three outcomes in order: the first page, the failed page and the reload; the blank page
        // adds nothing.
        assertEquals(list("FinishedLoading()", "FailedLoading()", "FinishedLoading()"), engineCalls("F"));

        // A store link is taken over and opened as an activity, while an ordinary http link stays
        // in the view.
        assertTrue(page.shouldOverrideUrlLoading(view, "market://details?id=com.example.game"));
        assertEquals("market://details?id=com.example.game", nextStartedUrl());
        assertFalse(page.shouldOverrideUrlLoading(view, "http://news.example/next"));

        page.RemoveFromView();
        page.Destroy();
        idle();
        assertNull(view.getParent());
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void youtubeMovieIsReportedAndATapLeavesForTheAppOrTheBrowser()
    {
        YoutubeEmbedded movie = new YoutubeEmbedded();
        movie.SetRenderPos(5, 5, 320, 180);
        movie.LoadMovie("dQw4w9", "https://youtu.be/dQw4w9");
        idle();
        WebView view = movie.mWebView;
        assertEquals(320, view.getLayoutParams().width);
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("youtube.com/embed/dQw4w9?") && html.contains("href=\"vnd.youtube:dQw4w9\""));

        movie.onPageFinished(titled("EmbeddedYoutubeVideo"), "https://www.youtube.com/");
        movie.ClearContents();
        idle();
        // Only the page titled EmbeddedYoutubeVideo counts as loaded; the untitled blank page
        // after ClearContents adds no call.
        movie.onPageFinished(titled(null), "about:blank");
        assertEquals(list("FinishedLoading()"), engineCalls("F"));

        // With no app registered for the vnd.youtube scheme, the tap opens the watch page in the
        // browser with autoplay=1 and showinfo=0.
        assertTrue(movie.shouldOverrideUrlLoading(view, "vnd.youtube:dQw4w9"));
        assertEquals("http://www.youtube.com/watch?v=dQw4w9&autoplay=1&showinfo=0", nextStartedUrl());

        ResolveInfo youtubeApp = new ResolveInfo();
        youtubeApp.activityInfo = new ActivityInfo();
        youtubeApp.activityInfo.packageName = "com.google.android.youtube";
        youtubeApp.activityInfo.name = "WatchActivity";
        // Registering an activity for the vnd.youtube intent makes the same tap open that URI
        // directly.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:dQw4w9")), youtubeApp);
        assertTrue(movie.shouldOverrideUrlLoading(view, "vnd.youtube:dQw4w9"));
        assertEquals("vnd.youtube:dQw4w9", nextStartedUrl());
    }
}
