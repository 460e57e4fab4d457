/*
 * Plays YouTube videos through the YouTube app's standalone player. Initialize stores the
 * developer key that PlayVideo passes along, so it should come first; Destroy clears the key.
 * ReportNativeError forwards errors to the owning native component through the pointer given at
 * construction.
 */
package com.taltatia.mortar.youtube;

import android.content.Intent;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.taltatia.mortar.MortarGameActivity;

/**
 * This class invokes the android YouTube API for playback and reports errors back to the owning
 * native component. 
 */
class YoutubeControllerAPI implements YoutubeController
{
	long  m_ownerPointer;
	String m_developerId;
	
	static void Log( String message ) 
	{
	}
	
	public YoutubeControllerAPI(long ownerPointer) 
	{
		m_ownerPointer = ownerPointer;
	}


	@Override
	public void Initialize(String developerId)
	{
		m_developerId = developerId;
	}

	@Override
	public void Destroy() 
	{
		m_developerId = null;
	}

	@Override
	public void PlayVideo(String videoId) 
	{
		// The arguments start playback at 0 ms with autoplay on and lightbox mode off, so the
		// video opens full screen.
		Intent intent = YouTubeStandalonePlayer.createVideoIntent(MortarGameActivity.sActivity, m_developerId, videoId, 0, true, false);
		MortarGameActivity.sActivity.startActivity(intent);	
	}

	@Override
	public void HidePlayer()
	{
	}

	
	void ReportNativeError( PlayerError error )
	{
		YoutubeController.Factory.ReportNativeError( m_ownerPointer, error );
	}
}
