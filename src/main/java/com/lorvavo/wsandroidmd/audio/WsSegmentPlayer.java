/*
 * Plays one part of a job's audio file for a WsSegment and reports progress and the end of play to
 * the AudioController. PreparePlayer must run first: it finds the file from the job number and the
 * segment's sub-sequence ID, then opens and prepares a MediaPlayer. startPlay then maps a position
 * on the segment's relative timeline to a file offset and seeks there, and the seek-complete
 * callback starts playback. A CountDownTimer as long as the requested length reports progress on
 * each tick. When it runs out it ends play, even if the file has more audio.
 */
package com.lorvavo.wsandroidmd.audio;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.CountDownTimer;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.io.File;

public class WsSegmentPlayer implements OnPreparedListener, OnVideoSizeChangedListener
{
	private WsSegment			m_segment;
	private int					m_jobNo;
	private MediaPlayer			m_player;
	
	private CountDownTimer		m_timer;
	private int					m_playedMillionSeconds;
	private int					m_playStartPosition;
	/**
	 * Start of the current play on the segment's relative timeline, in ms. Progress ticks count
	 * forward from it.
	 */
	private int					m_playStartRelativePos;
	/**
	 * Length of the whole file, read from getDuration after each successful prepare.
	 */
	private int					m_totalAudioFileMillionSeconds;
	/**
	 * Requested play length in ms, which is also the countdown timer's length.
	 */
	private int					m_playSegmentLength;
	private boolean				m_isPlaying;
	
	public AudioController 		m_audioController;
	
	public WsSegmentPlayer(AudioController audioController)
	{
		m_segment = null;
		m_jobNo = 0;
		m_player = null;
		m_timer = null;
		m_playedMillionSeconds = 0;
		m_playStartPosition = 0;
		m_playStartRelativePos = 0;
		m_totalAudioFileMillionSeconds = 0;
		m_playSegmentLength = 0;
		m_isPlaying = false;
		
		m_audioController = audioController;
	}
	
	public void setJobInfo(WsSegment segment, int jobNo)
	{
		m_segment = segment;
		m_jobNo = jobNo;
	}
	
	public int getJobNo()
	{
		return m_jobNo;
	}
	
	public WsSegment getSegment()
	{
		return m_segment;
	}
	
	/**
	 * Reached from the player's completion listener and from the timer's onFinish. Release runs
	 * before the controller is told, so the controller may start new play on this object straight
	 * away.
	 */
	public void MediaPlayerPlayCompleted(MediaPlayer player)
	{
		Release();
		
		m_audioController.OnSegmentPlayCompleted(m_segment);
	}
	
	private void onMediaPlayerError(MediaPlayer player, int what, int extra)
	{
		System.out.println("WsSegmentPlayer :: onMediaPlayerError what="+Integer.toString(what)+";extra="+Integer.toString(extra));
	}
	
	public void onPlayerMillisUntilFinishedTick(long time)
	{
		// Elapsed time is the requested length minus the time left, added to the start position.
		// For example, start 6500, length 4000 and 3000 left give 6500 + 1000 = 7500.
		int playedMillionSeconds = m_playStartRelativePos + (m_playSegmentLength - (int)time);
		
		m_audioController.onPlayerMillisUntilFinishedTick(playedMillionSeconds);
	}
	
	@Override
	public void onPrepared(MediaPlayer player)
	{
		
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer player, int width, int height)
	{
		
	}
	
	public void PreparePlayer()
	{
		try
		{
			// Only one MediaPlayer is held at a time, so any earlier player and timer are dropped
			// first.
			Release();
			
			File audioFile = WsAndroidMDApplication.mWsStorage.getJobFileWithSubseqnumber(m_jobNo, m_segment.mAudioFileSubSeqID);
			
			// If there is no file, the method returns with m_player null, so a later startPlay
			// does nothing.
			if (null == audioFile)
			{
				return;
			}
			
			if (!audioFile.isFile())
			{
				return;
			}
			
			m_player = new MediaPlayer();
			
			m_player.setOnCompletionListener(new OnCompletionListener()
			{
		        public void onCompletion(MediaPlayer player) 
		        {
		        	MediaPlayerPlayCompleted(player);
		        }
			});
			
			m_player.setOnErrorListener(new OnErrorListener()
	        {
				@Override
				public boolean onError(MediaPlayer player, int what, int extra)
				{
					onMediaPlayerError(player, what, extra);
					
					// Returning false lets MediaPlayer also call the completion listener, so an
					// error ends in Release and a completion report to the controller.
					return false;
				}
	        });
			
			m_player.setOnInfoListener(new OnInfoListener() 
	        {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) 
				{
					// Info events are printed through the same logging method as errors.
					onMediaPlayerError(mp, what, extra);
					
					return false;
				}
	        });
			
			// Playback starts once the seek to the segment start has finished
			m_player.setOnSeekCompleteListener(new OnSeekCompleteListener() 
			{
				@Override
				public void onSeekComplete(MediaPlayer mp) 
				{
					System.out.println("WsSegmentPlayer :: onSeekComplete");
					Play();
				}
			});
			
			m_player.setOnPreparedListener(this);
			m_player.setOnVideoSizeChangedListener(this);
			m_player.setDataSource(audioFile.getPath()); 
			// prepare is synchronous, so the empty onPrepared is not needed before startPlay.
			m_player.prepare();
			m_totalAudioFileMillionSeconds = m_player.getDuration();
		}
		catch(Exception ex)
		{
			Release();
		}
	}
	
	private void Play()
	{
		try
		{
			m_isPlaying = true;
			
			m_player.start();
			
			// m_timer is always built in startPlay before Play can run, because Play is reached
			// only from startPlay or from the seek it issues.
			m_timer.start();
		}
		catch(Exception ex)
		{
			Release();
		}
	}
	
	/**
	 * Both arguments are in ms. If PreparePlayer has not left a player, the call returns at once.
	 */
	public void startPlay(int playStartRelativePos, int playSegmentLength)
	{
		try
		{
			if (null == m_player)
			{
				return;
			}
			
			m_isPlaying = true;
			
			// Cancelling the old timer keeps its onFinish from ending the new play part-way
			// through.
			if (null != m_timer)
			{
				m_timer.cancel();
				m_timer = null;
			}
			
			m_timer = new CountDownTimer(playSegmentLength, WsGlobal.WS_AUDIO_INTERVAL_TICKS)
			{
				@Override
				public void onTick(long time)
				{
					onPlayerMillisUntilFinishedTick(time);
				}
				
				@Override
				public void onFinish()
				{
					// stopPlay has already released the player, so the Release inside
					// MediaPlayerPlayCompleted does nothing. The call still tells the controller.
					stopPlay();
					
					MediaPlayerPlayCompleted(m_player);
					
					m_timer = null;
				}
			};
			
			m_playStartRelativePos = playStartRelativePos;
			// For example, mRelativStartPosition 5000, mFileStartPosition 2000 and
			// playStartRelativePos 6500 give (6500 - 5000) + 2000 = 3500 ms into the file.
			m_playStartPosition = (playStartRelativePos - m_segment.mRelativStartPosition) + m_segment.mFileStartPosition;
			m_playSegmentLength = playSegmentLength;
			
			if (m_playStartPosition>=0)
			{
				m_player.seekTo(m_playStartPosition);
			}
			else
			{
				Play();
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	public void stopPlay()
	{
		Release();
	}
	
	/**
	 * Safe to call many times: each step checks for null, and the finally block always clears both
	 * references.
	 */
	public void Release()
	{
		try
		{
			m_isPlaying = false;
			try
			{
				if (null != m_player)
				{
					m_player.stop();
					m_player.reset();
					m_player.release();
					
					m_player = null;
				}
			}
			catch(Exception ex)
			{
				// If stop or reset throws, the player is still released before the reference is
				// cleared.
				m_player.release();
			}
			
			if (null != m_timer)
			{
				m_timer.cancel();
				m_timer = null;
			}
		}
		catch(Exception ex)
		{
			
		}
		finally
		{
			m_player = null;
			m_timer = null;
		}
	}
	
	public boolean IsPlaying()
	{
		try
		{
			if (null == m_player)
				return false;
			
			return m_isPlaying;
		}
		catch(Exception ex)
		{
			
		}
		
		return false;
	}
	
	protected void finalize() throws Throwable 
	{
		Release();
		
    	super.finalize(); 
    }
}
