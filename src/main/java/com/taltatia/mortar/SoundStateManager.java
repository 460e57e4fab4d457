package com.taltatia.mortar;

// SoundStateManager decides whether the sound system should be hard paused:
// it is paused while the app is paused or the screen is locked
public class SoundStateManager 
{

	private static boolean m_soundSystemPaused = false;
	private static boolean m_isPaused = false;
	private static boolean m_screenLocked = false;

	private static boolean ShouldBePaused ()
	{
		return (m_isPaused || m_screenLocked);
	}

	/**
	 * Native pause or resume is called only when the combined state changes, so repeated events do
	 * not pause or resume twice.
	 */
	private static void UpdateState()
	{
		boolean paused = ShouldBePaused();
		if (paused != m_soundSystemPaused)
		{
			m_soundSystemPaused = paused;
			if (m_soundSystemPaused)
			{
				NativeGameLib.pauseAudioSL();
			}
			else
			{
				NativeGameLib.resumeAudioSL();
			}
		}
	}

	/**
	 * A touch means the user is back in the app, so both the pause flag and the lock flag are
	 * cleared.
	 */
	public static void onTouch ()
	{
		m_isPaused = false;
		m_screenLocked = false;
		UpdateState();
	}

	public static void onPause ()
	{
		m_isPaused = true;
		UpdateState();
	}

	public static void onResume ()
	{
		m_isPaused = false;
		UpdateState();
	}

	public static void onRecieveScreenOff ()
	{
		m_screenLocked = true;
		UpdateState();
	}

	/**
	 * Sound resumes only if the app is not also paused.
	 */
	public static void onRecieveUserPresent ()
	{
		m_screenLocked = false;
		UpdateState();
	}
}
