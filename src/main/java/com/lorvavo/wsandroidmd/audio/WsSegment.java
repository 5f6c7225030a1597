/*
 * Mutable holder for one audio segment's IDs, positions, length and leading silence, plus the
 * offset and size of its AMR data; every field starts at zero.
 */
package com.lorvavo.wsandroidmd.audio;

public class WsSegment 
{
	public int mSetID;
	public int mAudioFileSubSeqID;
	public int mRelativStartPosition;
	public int mFileStartPosition;
	public int mLength;
	public int mLengthSilenceAtBeginning;
	
	public int mBytesAmrDataStartPosition;
	public int mBytesAmrDataTotalBytes;
	
	public WsSegment() 
	{
		super();
		mSetID = 0;
		mAudioFileSubSeqID = 0;
		mRelativStartPosition = 0;
		mFileStartPosition = 0;
		mLength = 0;
		mLengthSilenceAtBeginning = 0;
	}
}
