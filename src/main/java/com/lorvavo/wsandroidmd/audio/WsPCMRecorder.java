/*
 * Captures microphone audio as mono 16-bit PCM at the segment file's sample rate and hands each
 * buffer to the shared segment file from a worker thread. startRecording sets up the AudioRecord
 * and the thread, and stopRecording clears the flag so the loop ends. The thread then releases the
 * recorder, tells the segment file recording stopped and posts the controller's completion
 * callback. Periodic notifications turn the frame count into milliseconds for the progress
 * display.
 */
package com.lorvavo.wsandroidmd.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public class WsPCMRecorder implements AudioRecord.OnRecordPositionUpdateListener
{
	public static final int RECORDER_BPP = 16;
    
    public static final boolean WRITE_WAVE_HEADER = true;
    public static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    
    private AudioRecord recorder = null;
    private int bufferSize = 0;
    private Thread recordingThread = null;
    public AtomicBoolean isRecording = new AtomicBoolean( false );
    public WsPCMSegmentFile mPCMSegFile = null;
    public WsPCMAudioController mPCMAudioController = null;
    private int m_recordingFrames = 0;
    
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Bound to the constructing thread's looper, so RecordCompletedCallBack runs there, not on the
	 * worker.
	 */
	final private Handler m_handler = new Handler();
	final Runnable m_updateStatus  = new Runnable()
    {
    	public void run()
    	{
    		mPCMAudioController.RecordCompletedCallBack();
    	}
    };
    
    public boolean startRecording() 
    {
    	stopRecording();
    	
    	bufferSize = AudioRecord.getMinBufferSize( mPCMSegFile.mSampleRate, 
    			RECORDER_CHANNELS,
    			RECORDER_AUDIO_ENCODING );
    	
    	recorder = new AudioRecord( MediaRecorder.AudioSource.MIC, mPCMSegFile.mSampleRate,
    			RECORDER_CHANNELS,
    			RECORDER_AUDIO_ENCODING, bufferSize );

        // Uses the player's period of 500 frames, which onPeriodicNotification adds up.
        recorder.setPositionNotificationPeriod( WsPCMPlayer.CALLBACK_PERIOD );
        recorder.setRecordPositionUpdateListener( this );
        recorder.startRecording();
         
        isRecording.set( true );
        
        // Reset so the elapsed time counts from this session only.
        m_recordingFrames = 0;
        
        recordingThread = new Thread(new Runnable()
	    {
	        public void run() 
	        {
        		writeAudioDataToFile();
	        }
	    }, "AudioRecorder Thread");
        
        recordingThread.start();
    
        return true;
    }
    
    private void writeAudioDataToFile()
    {
    	byte[] buffer = new byte[bufferSize];
    	try
    	{  
            while ( isRecording.get() == true )
            {
            	// Blocks until audio arrives; results equal to ERROR_INVALID_OPERATION are skipped
            	// and all others go to the file.
            	int read = recorder.read( buffer, 0, buffer.length);
            	
            	if ( read != AudioRecord.ERROR_INVALID_OPERATION )
            	{
            		mPCMSegFile.writeAudioData( buffer, read );
            	}
            }
            
    	} catch (Exception e) {
    		// An exception ends recording; the finally block still runs the cleanup and the
    		// callback.
    		isRecording.set( false );
    	} finally {
    		if ( recorder != null )
    			recorder.release();
    		
    		recorder = null;
    		recordingThread = null;

			mPCMSegFile.stopRecording();
			m_handler.post( m_updateStatus );
    	}
    }
    
    public boolean stopRecording()
    {
    	if ( recorder != null )
    	{
    		isRecording.set( false );
    		recorder.stop();
    	}
       
        return true;
    }

	@Override
	public void onMarkerReached(AudioRecord arg0) {
	}

	@Override
	public void onPeriodicNotification(AudioRecord arg0) 
	{
    	if ( isRecording.get() == false )
    		return;
    		
    	// After three notifications the count is 1500 frames, or 3000 bytes, which the segment
    	// file converts to milliseconds.
    	m_recordingFrames += arg0.getPositionNotificationPeriod();
    	
		long millisRecorded = mPCMAudioController.BytesToMillionSeconds( 
																	m_recordingFrames * 2); // 2: number of bytes per frame
    	mPCMAudioController.onRecorderTotalMillis( millisRecorded);
	}
}
