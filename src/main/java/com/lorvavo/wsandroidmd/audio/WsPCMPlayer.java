/*
 * Streams the shared segment file's PCM data to an AudioTrack on a worker thread. startPlaying
 * builds a mono 16-bit track at the file's sample rate, starts it and launches the thread that
 * copies buffers until data runs out or the flag is cleared. That thread then releases the track,
 * tells the segment file playback stopped and posts the controller's completion callback. Periodic
 * track notifications feed elapsed time to the controller.
 */
package com.lorvavo.wsandroidmd.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public class WsPCMPlayer  implements AudioTrack.OnPlaybackPositionUpdateListener
{
	
	private AudioTrack  player = null;
    private int bufferSize = 0;
    private Thread playingThread = null;
    
    public  AtomicBoolean isPlaying = new AtomicBoolean( false );
    public WsPCMSegmentFile mPCMSegFile = null;
    public static final int CALLBACK_PERIOD = 500;
    public WsPCMAudioController mPCMAudioController = null;
    
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}
	
	/**
	 * Created with the constructing thread's looper, so the completion callback runs on that
	 * thread rather than on the worker.
	 */
	final private Handler m_handler = new Handler();
	final Runnable m_updateStatus  = new Runnable() 
    { 
    	public void run() 
    	{ 
    		mPCMAudioController.PlayCompletedCallBack();
    	}
    };
    
    public boolean startPlaying() 
    {
    	// Stops any track still running before replacing it.
    	stopPlaying();
    	
    	bufferSize = AudioTrack.getMinBufferSize( mPCMSegFile.mSampleRate, 
    			AudioFormat.CHANNEL_CONFIGURATION_MONO, 
    			AudioFormat.ENCODING_PCM_16BIT);
    	
        player = new AudioTrack(AudioManager.STREAM_MUSIC, mPCMSegFile.mSampleRate, 
        		AudioFormat.CHANNEL_CONFIGURATION_MONO,
        		AudioFormat.ENCODING_PCM_16BIT, 
        		bufferSize, AudioTrack.MODE_STREAM );
        
        // Notifies every 500 frames of playback.
        player.setPositionNotificationPeriod( WsPCMPlayer.CALLBACK_PERIOD );
        player.setPlaybackPositionUpdateListener( this );
        
        player.play();
         
        isPlaying.set( true );
        
        playingThread = new Thread(new Runnable() 
	    {
	        public void run() 
	        {
        		readAudioData();
	        }
	    }, "AudioRecorder Thread");
        
        playingThread.start();
        
        return true;
    }
	
    private void readAudioData()
    {
    	byte[] buffer = new byte[bufferSize];
    	
        try
        {     
            while ( isPlaying.get() == true )
            {
            	// Reads from the segment file's current position; a result below 1 means no more
            	// data and ends playback.
            	int read = mPCMSegFile.readAudioData(buffer, 0);
            	
            	if ( read < 1 )
            		break;
            	
                if( isPlaying.get() == false )
                	break;
                
            	if ( player == null )
            		break;
            	
            	player.write(buffer, 0, read);
            }
        }catch(Exception ex)
        {
        	
        }
        
        // Cleanup belongs to the worker: stopPlaying only clears the flag and stops the track, and
        // this code releases it.
        isPlaying.set( false );
        
        // release the audioTrack
        try
        {
            if( player != null )
                player.stop();
            
            if( player != null )
            	player.release();
            player = null;
            
        }catch(Exception ex) {
        	
        }finally{
        	mPCMSegFile.stopPlaying();
        	m_handler.post( m_updateStatus );
        }
        
        return;
    }
    
    public boolean stopPlaying()
    {
		if ( this.player != null )
		{
			// Clearing the flag first ends the worker loop after its current write.
			isPlaying.set( false );
	        player.stop();
		}
       
        return true;
    }

    @Override
    public void onPeriodicNotification(AudioTrack arg0) 
    {
    	if ( isPlaying.get() == false )
    		return;
    	
		// The head position counts frames, and doubling moves it to the byte scale, since a 16-bit
		// mono frame is 2 bytes.
		long millisPlayed = mPCMAudioController.BytesToMillionSeconds( arg0.getPlaybackHeadPosition());
		millisPlayed *= 2;
    	mPCMAudioController.onPlayerMillisUntilFinishedTick( millisPlayed);
    }

    @Override
    public void onMarkerReached(AudioTrack arg0) 
    {
    	
    }
}
