package com.taltatia.mortar.youtube;

import android.content.Intent;
import android.net.Uri;

import com.taltatia.mortar.MortarGameActivity;

/**
 * This is the default YouTube controller for reverting back to the http youtube 
 * video player if the YouTube app isn't installed on the device. 
 */
class YoutubeControllerFallback implements YoutubeController
{
	long  m_ownerPointer;
	
	public YoutubeControllerFallback(long ownerPointer) 
	{
		m_ownerPointer = ownerPointer;
	}

	@Override
	public void Initialize(String developerId)
	{
		//nothing to do
	}

	@Override
	public void Destroy() 
	{
		//nothing to do
	}
	
	@Override
	public void PlayVideo(String videoId) 
	{
		Intent intent =	new Intent (Intent.ACTION_VIEW, Uri.parse ("https://www.youtube.com/watch?autoplay=1&playsinline=0&v=" + videoId));
		MortarGameActivity.sActivity.startActivity (intent);	
	}

	@Override
	public void HidePlayer()
	{
		//nothing to do
	}
}
