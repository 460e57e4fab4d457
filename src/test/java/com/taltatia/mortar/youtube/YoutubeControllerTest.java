/*
 * Checks, under Robolectric, the two ways YoutubeController plays a video and the way an error
 * goes back to the engine. Without the YouTube app installed, PlayVideo starts a browser view of a
 * watch URL built from the video id. After the app's package is added to the shadow
 * PackageManager, a new controller sends an intent to that package, with the video id and
 * developer key as extras. ReportNativeError on the factory then shows up as one recorded native
 * call.
 */
package com.taltatia.mortar.youtube;

import static com.taltatia.mortar.LaunchedGame.engineCalls;
import static com.taltatia.mortar.LaunchedGame.list;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.taltatia.mortar.LaunchedGame;
import com.taltatia.mortar.MortarGameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YoutubeControllerTest
{
    @Test
    public void videoPlaysInTheYoutubeAppOrTheBrowserAndErrorsReachTheEngine()
    {
        MortarGameActivity game = LaunchedGame.start().get();

        // The handle 77 given here comes back as the first argument of the native error call
        // checked at the end.
        YoutubeController browser = YoutubeController.Factory.CreateYoutubeController(77L);
        browser.Initialize("developer-key");
        browser.PlayVideo("dQw4w9");
        // getNextStartedActivity removes the intent it returns, so the later read sees only the
        // intent from the second controller.
        assertEquals("https://www.youtube.com/watch?autoplay=1&playsinline=0&v=dQw4w9", shadowOf(game).getNextStartedActivity().getDataString());

        PackageInfo youtubeApp = new PackageInfo();
        youtubeApp.packageName = "com.google.android.youtube";
        shadowOf(game.getPackageManager()).installPackage(youtubeApp);
        // A second controller is created after the package is installed, and the assertion below
        // expects its intent to name the app's package.
        YoutubeController api = YoutubeController.Factory.CreateYoutubeController(77L);
        api.Initialize("developer-key");
        api.PlayVideo("dQw4w9");
        Intent player = shadowOf(game).getNextStartedActivity();
        assertEquals(list("com.google.android.youtube", "dQw4w9", "developer-key"),
                list(player.getPackage(), player.getStringExtra("video_id"), player.getStringExtra("developer_key")));

        YoutubeController.Factory.ReportNativeError(77L, YoutubeController.PlayerError.PE_FailedToLoadVideo);
        // The handle 77 and the error reach the engine as the numbers 77 and 1.
        assertEquals(list("native_ReportNativeError(77, 1)"), engineCalls("native_ReportNativeError"));
    }
}
