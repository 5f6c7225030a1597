/*
 * Plays a short button-press sound from a raw resource, gated by a database setting. The
 * constructor creates the MediaPlayer and registers this object for every player callback, and
 * each callback is empty or returns false. If creation fails, the player stays null and
 * PlayButtonPress does nothing. Release frees the player, and finalize stops and releases it if it
 * is still held.
 */
package com.lorvavo.wsandroidmd.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;

public class WsPlayButtonPressSound implements 
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener
{
	private MediaPlayer m_player = null;
	
	public WsPlayButtonPressSound(Context parentActivity) 
	{
		try
		{
	    	m_player = MediaPlayer.create( parentActivity, R.raw.button_press );
	    	
	    	m_player.setOnVideoSizeChangedListener(this);
	    	m_player.setOnPreparedListener(this);
	    	m_player.setOnSeekCompleteListener(this);
	    	m_player.setOnCompletionListener(this);
	    	m_player.setOnBufferingUpdateListener(this);
	    	m_player.setOnErrorListener(this);
	    	m_player.setOnInfoListener(this);
		}catch (Exception e) 
		{
			m_player = null;
		}				    	
	}
	
	public void PlayButtonPress()
	{
		if ( m_player == null )
			return;
		
		if ( !WsAndroidMDDbAdapter.BeepForRecording() )
			return;
	
		// Rewinding first makes repeated presses replay the sound from its start rather than
		// resuming at the end.
		m_player.seekTo(0);
		m_player.start();
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		try
		{
			if( m_player != null )
			{
				m_player.stop();
				m_player.release();
				m_player = null;
			}
		}
		catch (Exception ex)
		{
		}
		
		super.finalize();
	}
	
	public void Release()
	{
		if( m_player != null )
			m_player.release();
		// Clearing the field makes later PlayButtonPress and finalize calls do nothing.
		m_player = null;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// Returning false reports the error as not handled by this listener.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) 
	{
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{	
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
	}
}
