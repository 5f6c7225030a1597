/*
 * Base activity for audio screens that keeps the application informed of the activity lifecycle.
 * On start it notifies the application, registers itself as the top activity and records the last
 * activity time. On stop it saves the application's foreground state. Subclasses supply the audio
 * button and progress callbacks.
 */
package com.lorvavo.wsandroidmd.audioview;

import android.app.Activity;
import android.content.Context;
import android.widget.SeekBar;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WsAudioViewBase  extends Activity
{
	public Context m_cx;

	public AtomicBoolean mAudioStatusChanged = new AtomicBoolean(true);
	

	protected void onStart()
	{
		super.onStart();
		
		((WsAndroidMDApplication) getApplication()).ApplicationActivityOnStart();
		
		WsAndroidMDApplication.mTopActivity = this;
		WsAndroidMDApplication.SetLastActivityDateTime();
	}

	protected void onStop()
	{
		super.onStop();
		
		((WsAndroidMDApplication) getApplication()).saveApplicationForegroundState();
		
	}
	
	abstract public void setAudioButtonState();
	
	abstract public void onProgressChanged(SeekBar seekBar, long progress, boolean fromUser);
	
	abstract public void onRecordingProgressChanged(long currentAudioRecordedTime, long totalRecordedTime);
	
	/**
	 * Under an hour, 65432 gives 65 s, so 1 min, 5 s and (65432-65000)/100 = 4 tenths, giving
	 * "01:05.4". From one hour up, 3723456 gives "1:02:03" with no fraction.
	 */
	public static String ConvertTimeString(int TMillionSeconds)
	{
		String strTime = "";
		
		int totalSeconds = TMillionSeconds/1000;
		
		int hours = totalSeconds/3600;
		int minutes = (totalSeconds - 3600*hours)/60;
		int seconds = totalSeconds - 3600*hours - 60*minutes;
		int milSeconds = (TMillionSeconds - 3600*hours*1000 - 60*minutes*1000 - seconds*1000)/100;
		
		if (hours > 0)
		{
			strTime = String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		else
		{
			strTime = String.format("%02d:%02d.%d", minutes, seconds, milSeconds);
		}
		
		return strTime;
	}
}
