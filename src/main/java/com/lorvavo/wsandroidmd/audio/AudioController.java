/*
 * Coordinates recording and playback of one job's audio, which is kept as a list of timed segments
 * held by a WsAudioFile. At most one WsSegmentRecorder or WsSegmentPlayer is kept at a time, and
 * StopAll ends whichever exists. Stopping a recording turns the captured audio into a new segment
 * and saves the list. Playback moves through the segments in a chain: each segment-completed
 * callback moves m_audioPosition to that segment's end and starts the next one. Progress and
 * button state are reported back to the parent audio view, and Play and Record act on the job set
 * by LoadJobInfo.
 */
package com.lorvavo.wsandroidmd.audio;

import android.media.MediaPlayer;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.audioview.WsAudioViewBase;
import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class AudioController 
{
	private WsPlayButtonPressSound m_playButtonSound = null;
	private int m_jobNo;
	private WsAudioFile m_audioFileSeg = new WsAudioFile();
    private WsSegment m_segmentPlaying = null;
    private WsSegmentRecorder m_segRecorder = null;
    private WsSegmentPlayer   m_segPlayer = null;
	
    private boolean m_recordingInsertMode;
    private int m_recordingStartRelativePosition = 0;
    private int m_recordingTotalAudioLength = 0;
    private int   m_audioPosition = 0;
    private WsAudioViewBase m_parentAudioView = null;
    
    /**
     * Cache of MediaPlayer instances keyed by audio file sub-sequence number; entries are created
     * lazily by getMediaPlayer and stopped, released and removed only by ClearHashTable.
     */
    private Hashtable<Integer, MediaPlayer> m_hashtablePlayers= new Hashtable<Integer, MediaPlayer>();
       
    /**
     * Creates and stores a player on the first request for a number, so later calls with the same
     * number share that one instance.
     */
    public MediaPlayer getMediaPlayer(int jobSubseqNo)
    {
    	Integer iKey = new Integer(jobSubseqNo);
    	MediaPlayer p = m_hashtablePlayers.get(iKey);
    	if(p==null)
    	{
    		p = new MediaPlayer();
    		m_hashtablePlayers.put(iKey, p);    		
    	}
    	
    	return p;
    }
    
    private void ClearHashTable()
    {
    	try
    	{
    		Enumeration<MediaPlayer> players = m_hashtablePlayers.elements();
    	    while(players.hasMoreElements())
    	    {
    	    	MediaPlayer p = players.nextElement();
    	    	if(p!=null)
    	    	{
		    	    try 
		    	    {
		    	    	p.stop();
		    	    	p.release();
					} 
		    	    catch (Exception e) 
					{
						// If stop throws because the player is not in a stoppable state, the
						// player is still released here.
						p.release();
					}
    	    	}
    	    }
    	    // Clearing after releasing means getMediaPlayer will build fresh players rather than
    	    // return released ones.
    	    m_hashtablePlayers.clear();
    	}
    	catch(Exception e)
    	{
    	}
    }
    
    public AudioController(WsAudioViewBase parent)
    { 
    	m_parentAudioView = parent;    	
    	m_playButtonSound = new WsPlayButtonPressSound(m_parentAudioView);
    }
    
    public void LoadJobInfo(int jobNo)
    {
    	// Drops the previous job's players before the new job's segment info is loaded.
    	ClearHashTable();
    	
    	m_jobNo = jobNo;
    	m_audioFileSeg.LoadAudioSegInfo(jobNo);
    	setAudioPosition(0);
    }
    
    public int getAudioPostion()
    {
    	return m_audioPosition;
    }
    
    public void setAudioPosition(int millionSec)
    {
    	try
    	{
	    	m_audioPosition = millionSec;
	    	// If this lookup throws, the new position is kept but m_segmentPlaying keeps its old
	    	// value.
	    	m_segmentPlaying = m_audioFileSeg.getWsSegmentAt(m_audioPosition);
    	}
    	catch(Exception e)
    	{
    	}
    }
    
    public void StopAll()
    {
    	System.out.println("Stop ALL");
    	
    	if(m_segRecorder!=null)
    	{
    		//Stop recording
    		m_segRecorder.StopRecord();
    		m_segRecorder.Release();
    		// A recording with no audio gets no segment; instead its file is deleted.
    		if(m_segRecorder.AudioLength()>0)
    		{
    			//Add a new segment record.
	    		WsSegment newSeg = new WsSegment();
	    		newSeg.mAudioFileSubSeqID = m_segRecorder.getJobSubseqNo();
	    		newSeg.mFileStartPosition = 0;
	    		// Rounds the length down to whole AMR frames; with a 20 ms frame, a reported 1015
	    		// ms becomes 1000 ms.
	    		newSeg.mLength = (m_segRecorder.AudioLength()/WsGlobal.WS_AUDIO_AMR_ONE_FRAME_MILLIONS_SECONDS) * WsGlobal.WS_AUDIO_AMR_ONE_FRAME_MILLIONS_SECONDS;
	    		newSeg.mRelativStartPosition = m_recordingStartRelativePosition;
	    		m_audioFileSeg.AddNewSegment(newSeg, m_recordingInsertMode);
	    		
	    		//save to file
	    		m_audioFileSeg.SaveAudioSegInfo();
    		}
    		else
    		{
    			//delete the file corrupted.
    	    	File audioFile = WsAndroidMDApplication.mWsStorage.getJobFileWithSubseqnumber(m_jobNo, m_segRecorder.getJobSubseqNo());
    	    	if(audioFile!=null)
    	    		audioFile.delete();    			
    		}
    		
    		// Once this is null, getAudioStatus no longer reports recording, so
    		// getAudioTotalLength reads the saved segment list again.
    		m_segRecorder = null;
    		//set the position to the current position to refresh the displays.
    		onPlayerMillisUntilFinishedTick(m_audioPosition);
    		
    		m_playButtonSound.PlayButtonPress();
    	}
    	else if(m_segPlayer!=null)
    	{
    		//Stop Player
    		m_segPlayer.stopPlay();
    		m_segPlayer.Release();  
    		m_segPlayer = null;  
    	}
    	
    }
    
    public void Play()
    {
    	StopAll();
    	
    	//Play
    	if(m_audioPosition >= (getAudioTotalLength()-50))
    		m_audioPosition = 0;
    	
    	setAudioPosition(m_audioPosition);
    	// With no segment at this position nothing plays and the button state is left as it was.
    	if(m_segmentPlaying==null)
    		return;
    	
    	PlayCurrentSegment(); 
    	m_parentAudioView.setAudioButtonState();
    }
    
    private void PlayCurrentSegment()
    {
    	try
    	{
    		System.out.println("PlayCurrentSegment");
    		if(m_segmentPlaying==null)
    		{
    			PlayCompletedCallBack();
    			return;
    		}
    		
    		if(m_segPlayer!=null)
    		{
    			m_segPlayer.Release();
    		}
    		
    		m_segPlayer = new WsSegmentPlayer(this);	
    		m_segPlayer.setJobInfo(m_segmentPlaying, m_jobNo);
    		m_segPlayer.PreparePlayer();
    		// Plays from the offset inside the segment to its end; a segment starting at 2000 ms
    		// with length 3000 ms, entered at 3500 ms, plays 1500 ms.
    		m_segPlayer.startPlay(m_audioPosition, m_segmentPlaying.mLength - (m_audioPosition - m_segmentPlaying.mRelativStartPosition));
    	}
    	catch(Exception e)
    	{
    		// Any setup failure ends playback by refreshing the buttons.
    		PlayCompletedCallBack();
    	}
    }
    private void PlayCompletedCallBack()
    {
    	m_parentAudioView.setAudioButtonState();
    }
    
    public void Record(boolean insertMode, int relativePos, boolean recordingFor_Old_Audio)
    {
    	StopAll();
    	m_playButtonSound.PlayButtonPress();
    	//Start recording

    	m_recordingInsertMode = insertMode;
    	// Snaps the recording start down to a frame boundary, matching the frame-rounded segment
    	// length set in StopAll.
    	m_recordingStartRelativePosition = (relativePos/WsGlobal.WS_AUDIO_AMR_ONE_FRAME_MILLIONS_SECONDS) * WsGlobal.WS_AUDIO_AMR_ONE_FRAME_MILLIONS_SECONDS;
    	// Snapshot of the length before recording; getAudioTotalLength returns this while
    	// recording, and onRecorderTotalMillis grows it.
    	m_recordingTotalAudioLength = m_audioFileSeg.getTotalength();
    	
    	// The new recording goes to a new file with the next free sub-sequence number, which
    	// StopAll later stores as the segment's file id.
    	m_segRecorder = new WsSegmentRecorder(m_jobNo, m_audioFileSeg.getNextAudioFileSubSeqID(), this);
    	m_segRecorder.createRecorder(recordingFor_Old_Audio);
    	m_segRecorder.StartRecord();
    	
    	m_parentAudioView.setAudioButtonState();
    } 

  //0: Idle, 1: Playing, 2: Recording
    public int getAudioStatus()
    {
    	if(m_segRecorder!=null && m_segRecorder.isRecording())
    		return WsGlobal.WS_AUDIO_STATUS_RECORDING;
    	else if(m_segPlayer!=null && m_segPlayer.IsPlaying())
    		return WsGlobal.WS_AUDIO_STATUS_PLAYING;
    	else
    		return WsGlobal.WS_AUDIO_STATUS_STOPPED;
    }
    
    public int getAudioTotalLength()
    {
    	if(getAudioStatus()==WsGlobal.WS_AUDIO_STATUS_RECORDING)
    		return m_recordingTotalAudioLength;
    	else
    		return m_audioFileSeg.getTotalength();
    }
    
    public void OnSegmentPlayCompleted(WsSegment seg)
    {
    	System.out.println("OnSegmentPlayCompleted");
   	
    	if(m_segmentPlaying==null)
    	{
    		PlayCompletedCallBack();
			return;
    	}
    	
    	// Moves to the end of the finished segment; setAudioPosition then finds the following
    	// segment, and if none exists PlayCurrentSegment reports completion.
    	int endPosition = m_segmentPlaying.mRelativStartPosition + m_segmentPlaying.mLength;

    	
    	onPlayerMillisUntilFinishedTick(endPosition);	
    	setAudioPosition(endPosition);
    	PlayCurrentSegment();
    }
    
    public void onMediaPlayerError(WsSegment seg, MediaPlayer p, int errorCode, int bufSize) 
    {
    	System.out.println("onMediaPlayerError");
    	PlayCompletedCallBack();
    }
    
    public void onPlayerMillisUntilFinishedTick(int currentPosition)
	{
		m_parentAudioView.onProgressChanged(null, currentPosition, false);
	}
    
    public void onRecorderTotalMillis(long millisRecorded)
    {
    	//if time is longer than the top
    	//update the top
    	if(m_recordingInsertMode)
    		//Recording in past
    		m_recordingTotalAudioLength = (int) (m_audioFileSeg.getTotalength() + millisRecorded);
    	else
    	{
    		//Recording in top
    		long newTime = millisRecorded + (long) m_recordingStartRelativePosition;
    		// Overwrite mode grows the total only past the old end; old total 10000 ms, start 8000
    		// ms, 3000 ms recorded gives 11000 ms.
    		if(newTime>m_audioFileSeg.getTotalength())
    			m_recordingTotalAudioLength = (int) newTime;
    		else
    			m_recordingTotalAudioLength = m_audioFileSeg.getTotalength();    		
    	}
    	
    	// The position follows the recording head from its frame-aligned start.
    	m_audioPosition = m_recordingStartRelativePosition + (int) millisRecorded;
		m_parentAudioView.onProgressChanged(null, m_audioPosition, false);
    }

    public void Release()
    {
    	try
    	{
    	 	StopAll();
    	 	ClearHashTable();
    	}
    	catch(Exception e)
    	{
    	}
    }
    
    /**
     * Releases the players and any active recorder or player when the object is finalized, if
     * Release was not called earlier.
     */
    @Override
    protected void finalize() throws Throwable 
    {
    	Release();
    	super.finalize();
    } 
    
    
    /**
     * Both conversions delegate to the static WsAudioFile helpers.
     */
    public int BytesToMillionSeconds(int bytes)
    {
    	return WsAudioFile.BytesToMillionSeconds(bytes);
    }
    
    public int MillionSecondsToBytes(int millionSeconds)
    {
    	return WsAudioFile.MillionSecondsToBytes(millionSeconds);
    }
}
