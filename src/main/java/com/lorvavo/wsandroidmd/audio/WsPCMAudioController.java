/*
 * Drives recording and playback of one dictation job's PCM audio. The constructor wires a player
 * and a recorder to one shared segment file and back to this controller. LoadJobInfo loads and
 * opens that file, and Play and Record first stop any running session before starting. The segment
 * file keeps positions in bytes, and this class converts them to milliseconds for the audio view,
 * which gets progress and button-state updates from the tick and completion callbacks. Release
 * closes the file and nulls the parts, after which the null checks make most methods return early
 * or report zero.
 */
package com.lorvavo.wsandroidmd.audio;

import com.lorvavo.wsandroidmd.audioview.WsAudioViewBase;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.rootview.WsRootView;

public class WsPCMAudioController 
{		
	private WsPlayButtonPressSound m_playButtonSound = null;
	private WsPCMSegmentFile m_audioFileSeg = null;
	private WsPCMRecorder m_pcmRecorder = null;
	private WsPCMPlayer m_pcmPlayer = null;
	WsTableDictation m_job = null;
	boolean m_isPhilipsDevice = false;
	private WsAudioViewBase m_parentAudioView = null;
	
	public WsPCMAudioController(WsAudioViewBase audioView)
	{
		super();
		m_parentAudioView = audioView;
		
    	// init the "audio recording" "audio play" sound controller
    	m_playButtonSound = new WsPlayButtonPressSound(m_parentAudioView);
    	m_audioFileSeg = new WsPCMSegmentFile();
    	m_pcmRecorder = new WsPCMRecorder();
    	m_pcmPlayer = new WsPCMPlayer();
    	// Player and recorder share this segment file, so positions and status they change are
    	// seen here too.
    	m_pcmPlayer.mPCMSegFile = m_audioFileSeg;
    	m_pcmPlayer.mPCMAudioController = this;
    	
    	m_pcmRecorder.mPCMAudioController = this;
    	m_pcmRecorder.mPCMSegFile = m_audioFileSeg;
    	
    	// Read once here; Play checks it to decide whether to rewind from the end.
    	m_isPhilipsDevice = WsRootView.mIsPhilipsDevice.get();
	}

	public void LoadJobInfo( WsTableDictation job)
	{
		m_job = job;
		// Loads the job's segment info into the shared file before opening it, so later position
		// and length queries refer to this job.
		m_audioFileSeg.LoadAudioSegInfo(m_job);
		m_audioFileSeg.OpenAudioFile();
	}
	
	public long getAudioPostion()
	{
		return BytesToMillionSeconds( m_audioFileSeg.GetAudioRelativePosition() );
	}
	
	public void setAudioPosition(long milSec)
	{
		if ( m_audioFileSeg == null )
			return;
    	
		try
		{
			// Any exception from the conversion or the seek is swallowed, so callers get no error.
			m_audioFileSeg.SetAudioRelativePosition( MillionSecondsToBytes( milSec ));
		}catch(Exception ex)
		{
			
		}
	}
	
	public void PostUpdateRecordingStatus()
	{
		if ( m_audioFileSeg == null )
			return;
		m_parentAudioView.onRecordingProgressChanged(getAudioPostion(), getAudioTotalLength()); 
		m_playButtonSound.PlayButtonPress();
	}
	
	public void StopAll()
	{
		if ( m_audioFileSeg == null )
			return;
		// After asking the worker to stop, polls the shared status every 100 ms, up to 30 times
		// (about 3 seconds), until it leaves recording, then does the same for playing; if the
		// status never changes, the method returns anyway.
		int i = 0;
		if ( m_pcmRecorder != null && m_audioFileSeg.mAudioStatus.get() == WsGlobal.WS_AUDIO_STATUS_RECORDING)
		{
			m_pcmRecorder.stopRecording();
	    	for (i = 0; i < 30; i++ )
	    	{
	    		if ( m_audioFileSeg.mAudioStatus.get() != WsGlobal.WS_AUDIO_STATUS_RECORDING )
	    			break;
	    		
	    		try
	    		{
	    			Thread.sleep(100);
	    		}catch (Exception e) {}
	    	}
		}
    	
    	if ( m_pcmPlayer != null && m_audioFileSeg.mAudioStatus.get() == WsGlobal.WS_AUDIO_STATUS_PLAYING )
    	{
    		m_pcmPlayer.stopPlaying();
	    	for (i = 0; i < 30; i++ )
	    	{
	    		if ( m_audioFileSeg.mAudioStatus.get() != WsGlobal.WS_AUDIO_STATUS_PLAYING )
	    			break;
	    		
	    		try
	    		{
	    			Thread.sleep(100);	    		
	    		}catch (Exception e) {}
	    	}
    	}
	}
	
	public void Play()
	{
		StopAll();
		
		// Within 1000 bytes of the end, playback restarts from zero, except on Philips devices;
		// with 320000 total bytes, position 319200 is at least 319000, so it rewinds.
		if ( m_audioFileSeg.GetAudioRelativePosition() >= m_audioFileSeg.mTotalBytes.get() - 1000
				&& !m_isPhilipsDevice )
		{
				setAudioPosition( 0 );
		}
		m_audioFileSeg.startPlaying();
    	
    	m_pcmPlayer.startPlaying();
    	
    	m_parentAudioView.setAudioButtonState();
    	m_parentAudioView.mAudioStatusChanged.set(true);
	}
	
	public void PlayCompletedCallBack()
	{
		if ( m_audioFileSeg == null )
			return;
		
		// Within 1000 bytes of the end, the position is snapped to the full length so the view
		// shows the end.
		if ( m_audioFileSeg.GetAudioRelativePosition() >= m_audioFileSeg.mTotalBytes.get() - 1000 )
		{
			// set to the end
			setAudioPosition( getAudioTotalLength() );
		}
		
        m_parentAudioView.onProgressChanged(null, (int)BytesToMillionSeconds( m_audioFileSeg.GetAudioRelativePosition()), false);
		m_parentAudioView.setAudioButtonState();
    	m_parentAudioView.mAudioStatusChanged.set(true);
	}
	
	public void RecordCompletedCallBack()
	{
		if ( m_audioFileSeg == null )
			return;
		
		m_parentAudioView.onRecordingProgressChanged(getAudioPostion(), getAudioTotalLength());
		m_parentAudioView.setAudioButtonState();
		m_playButtonSound.PlayButtonPress();
		
		m_parentAudioView.mAudioStatusChanged.set(true);	
	}

	public void Record(boolean AppendTail, int length, boolean backspace)
	{
        StopAll();
        
    	m_playButtonSound.PlayButtonPress();
    	
    	// The segment file decides whether recording can begin, and the microphone is started only
    	// if its status switched to recording.
    	m_audioFileSeg.startRecording(length, AppendTail);
    	if ( m_audioFileSeg.mAudioStatus.get() == WsGlobal.WS_AUDIO_STATUS_RECORDING )
    		m_pcmRecorder.startRecording();
    	
    	m_parentAudioView.setAudioButtonState();
    	m_parentAudioView.mAudioStatusChanged.set(true);
	}

	public int getAudioStatus()
	{
		// Status comes from the worker flags, not from the segment file status that StopAll polls.
		if ( m_pcmRecorder != null && m_pcmRecorder.isRecording.get() == true )
			return WsGlobal.WS_AUDIO_STATUS_RECORDING;
		if ( m_pcmPlayer != null && m_pcmPlayer.isPlaying.get() == true )
			return WsGlobal.WS_AUDIO_STATUS_PLAYING;
		return WsGlobal.WS_AUDIO_STATUS_STOPPED;
	}
	
	public long getAudioTotalLength()
	{
		return BytesToMillionSeconds( m_audioFileSeg.mTotalBytes.get() );
	}
          
    public void onPlayerMillisUntilFinishedTick(long millisUntilFinished) 
    {
    	if ( m_audioFileSeg == null )
    		return;
    	
    	// The player reports time since its own start, so this session's start position is added
    	// to give an absolute position.
    	long tmp = BytesToMillionSeconds( m_audioFileSeg.mPlayingStartRelativePosition.get());
    	millisUntilFinished += tmp;
        
        m_parentAudioView.onProgressChanged(null, millisUntilFinished, false);
    }
		
    public void onRecorderTotalMillis(long millisRecorded) 
    {
    	if ( m_audioFileSeg == null )
    		return;
    	
    	// The segment file turns recorded milliseconds into the head position and total length
    	// shown while recording.
    	long CurrentHeadPosition = m_audioFileSeg.getRecordingCurrentHeadPos( millisRecorded );
    	long RecordingTotalMillionSeconds = m_audioFileSeg.getRecordingTotalMillionSeconds( millisRecorded );
        
        m_parentAudioView.onRecordingProgressChanged(CurrentHeadPosition, RecordingTotalMillionSeconds);
    }
    
	public void Release()
	{	
		try
		{
			StopAll();
			m_playButtonSound.Release();
			m_audioFileSeg.CloseAudioFile();

			// Nulling these makes later calls through the null-guarded methods return early;
			// exceptions during shutdown are ignored.
			m_audioFileSeg = null;
	    	m_pcmRecorder = null;
	    	m_pcmPlayer = null;
		}catch (Exception e) {}
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		Release();
		super.finalize();
	}
	
	/**
	 * Returns 0 once Release has run; otherwise the segment file does the conversion.
	 */
	public long BytesToMillionSeconds(long bytes)
	{
		if ( m_audioFileSeg == null )
			return 0;
		return m_audioFileSeg.BytesToMillionSeconds( bytes );
	}
	
	public long MillionSecondsToBytes(long millionSeconds)
	{
		if ( m_audioFileSeg == null )
			return 0;
		return m_audioFileSeg.MillionSecondsToBytes( millionSeconds );
	}
}
