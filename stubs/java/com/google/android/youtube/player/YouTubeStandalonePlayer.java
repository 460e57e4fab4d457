/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeStandalonePlayer
 * (builds the intent that plays a video full screen in the YouTube app). The intent views the video
 * in the YouTube app's package and carries the player options as extras.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer
{
	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay, boolean lightboxMode)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		intent.setPackage("com.google.android.youtube");
		intent.putExtra("app_package", activity.getPackageName());
		intent.putExtra("developer_key", developerKey);
		intent.putExtra("video_id", videoId);
		intent.putExtra("start_time_millis", timeMillis);
		intent.putExtra("autoplay", autoplay);
		intent.putExtra("lightbox_mode", lightboxMode);
		return intent;
	}
}
