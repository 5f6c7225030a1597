/*
 * Records microphone audio as 3GPP/AMR-NB into the job file chosen by job number and sub-sequence
 * number, and reports recorded time to the AudioController. createRecorder stops any current
 * recording, replaces the file with an empty one, prepares a MediaRecorder and builds a capped
 * countdown timer. StartRecord starts both and notes the start time. Ticks report elapsed uptime
 * since then. StopRecord releases the recorder and timer, measures the finished file's duration
 * with a temporary MediaPlayer, and reports that length.
 */
package com.lorvavo.wsandroidmd.audio;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.media.MediaRecorder.OnInfoListener;
import android.os.CountDownTimer;
import android.os.SystemClock;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.io.File;

public class WsSegmentRecorder
{
	
	public AudioController 		m_audioController;
	
	private int					m_jobNo;
	private int					m_jobSubseqNo;
	
	private MediaRecorder		m_recorder;
	private long				m_audioStartAtTime;
	private int					m_audioLength = 0;
	
	private CountDownTimer		m_timer;
	
	/**
	 * 10 * 60 * 60 * 1000 = 36,000,000 ms, ten hours; this fits in an int.
	 */
	private final int			m_maxRecordingTime = (10 * 60 * 60 * 1000);
	
	private	boolean				m_isRecording;
	
	/**
	 * Kept so that StartRecord can rebuild the recorder with the last mode used.
	 */
	private boolean				m_bluetoothMode = false;
	
	public WsSegmentRecorder(int jobNo, int jobSubseqNo, AudioController audioController)
	{
		m_recorder = null;
		m_jobNo = jobNo;
		m_jobSubseqNo = jobSubseqNo;
		m_audioController = audioController;
		m_isRecording = false;
	}
	
	private void OnMediaRecorderError(MediaRecorder recorder, int what, int extra)
	{
		StopRecord();
	}
	
	private void onPlayerMillisUntilFinishedTick(long time)
	{
		// The countdown's remaining time is ignored. For example, a start at uptime 100000 and a
		// tick at 112500 report 12500.
		long currentAudioRecordedTime=SystemClock.uptimeMillis()-m_audioStartAtTime;
		
		m_audioController.onRecorderTotalMillis(currentAudioRecordedTime);
	}
	
	
	public boolean createRecorder(boolean bluetoothMode)
	{
		try
		{
			m_bluetoothMode = bluetoothMode;
			// StopRecord also measures the file as it is now and reports that length to the
			// controller before the file is replaced.
			StopRecord();
			
			File audioFile = WsAndroidMDApplication.mWsStorage.getJobFileWithSubseqnumber(m_jobNo, m_jobSubseqNo);
			
			if (null == audioFile)
			{
				return false;
			}
			
			// The old file is deleted and a new empty one created, so each recording starts from
			// nothing.
			if (audioFile.isFile())
			{
				audioFile.delete();
			}
			
			audioFile.createNewFile();
			
			m_recorder = new MediaRecorder();
			
			m_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			
			m_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); 
			
			m_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			m_recorder.setOutputFile(audioFile.getPath()); 
			m_recorder.prepare();
			m_recorder.setOnErrorListener(new OnErrorListener()
			{

				@Override
				public void onError(MediaRecorder recorder, int what, int extra)
				{
					OnMediaRecorderError(recorder, what, extra);
				}
				
			});
			
			m_recorder.setOnInfoListener(new OnInfoListener()
			{

				@Override
				public void onInfo(MediaRecorder recorder, int what, int extra)
				{
					
				}
				
			});
			
			if (null != m_timer)
			{
				m_timer.cancel();
				m_timer = null;
			}
			
			// Reports elapsed recording time and stops at the maximum length
			m_timer = new CountDownTimer(m_maxRecordingTime, WsGlobal.WS_AUDIO_INTERVAL_TICKS)
			{
				@Override
				public void onTick(long time)
				{
					onPlayerMillisUntilFinishedTick(time);
				}
				
				@Override
				public void onFinish()
				{
					// When ten hours pass, the recording stops the same way as a manual stop.
					StopRecord();
					
					m_timer = null;
				}
			};
			
			return true;
		}
		catch(Exception ex)
		{
			ex.toString();
		}
		
		return false;
	}
	
	
	public void StartRecord()
	{
		try 
		{
			// StopRecord clears m_recorder, so starting again after a stop builds a new recorder,
			// which deletes the earlier file.
			if (null == m_recorder)
			{
				if(!createRecorder(m_bluetoothMode))
					return;
			}
			
			m_recorder.start();
			
			// The timer exists here because createRecorder builds it together with the recorder.
			m_timer.start();
			
			// The time is taken after start succeeds, so ticks measure from when recording began.
			m_audioStartAtTime=SystemClock.uptimeMillis();
			m_isRecording=true;
		} 
		catch (Exception e) 
		{
			m_isRecording=false;
			e.toString();
		}
	}
		
	public void StopRecord() 
	{
		try 
		{
			if (null != m_recorder)
			{
				try
				{
					m_recorder.stop();
					m_recorder.reset();
					m_recorder.release();
					
					// If stop throws, this line is skipped, but the finally block still clears the
					// reference.
					m_recorder = null;
				}
				catch(Exception ex)
				{
				}
			}
			
			if (null != m_timer)
			{
				m_timer.cancel();
				m_timer = null;
			}
			
			// The length comes from decoding the saved file after the recorder has released it,
			// not from the timer.
			getRecordingAudioLength();
			m_audioController.onRecorderTotalMillis(m_audioLength);	
		} 
		catch (Exception e) 
		{
			e.toString();
		}
		finally
		{
			m_recorder = null;
			m_timer = null;

			m_isRecording = false;
		}
		
	}
	
	private void getRecordingAudioLength()
	{
		try
		{
			m_audioLength = 0;
			
			File audioFile = WsAndroidMDApplication.mWsStorage.getJobFileWithSubseqnumber(m_jobNo, m_jobSubseqNo);
			
			if (null == audioFile)
			{
				return;
			}
			
			if (!audioFile.isFile())
			{
				return;
			}
			
			// A temporary player is prepared only to read the duration. If any step fails,
			// m_audioLength stays 0.
			MediaPlayer player = new MediaPlayer();
			player.setDataSource(audioFile.getPath());
			player.prepare();
			
			m_audioLength = player.getDuration();
			
			player.reset();
			player.release();
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Holds the length from the last StopRecord, or 0 before any stop or after a failed
	 * measurement.
	 */
	public int AudioLength()
	{
		return m_audioLength;
	}
	
	public boolean isRecording()
	{
		return m_isRecording;
	}
	
	public int getJobNo()
	{
		return m_jobNo;
	}
	
	public int getJobSubseqNo()
	{
		return m_jobSubseqNo;
	}
	
	public void Release()
	{
		StopRecord();
	}
	
	protected void finalize() throws Throwable 
	{
		StopRecord();
		
    	super.finalize(); 
    }
}
