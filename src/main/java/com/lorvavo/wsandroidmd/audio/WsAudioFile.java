/*
 * Keeps an ordered list of segments that map a job's logical audio timeline onto ranges of
 * numbered recording files. It saves that list as a flat info file and serves the joined audio as
 * one AMR byte stream. Edits go through AddNewSegment, which either inserts by splitting the
 * segment at the start point or overwrites by first deleting the covered range, then renumbers
 * segments and recomputes their logical starts and the total length. Timeline values convert to
 * bytes at frame_size bytes per OneFrameMillionSeconds units. CalculateBytesForEachSegment must
 * run after edits and before getAudioFileAMRData, because reads use the per-segment byte offsets
 * and sizes it fills in.
 */
package com.lorvavo.wsandroidmd.audio;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class WsAudioFile {
	/**
	 * Bytes per AMR frame; with OneFrameMillionSeconds it fixes the timeline-to-byte ratio, e.g.
	 * 1000 units give 1000*32/20 = 1600 bytes.
	 */
	private static final int frame_size = 32;
	private static final int OneFrameMillionSeconds = 20;
	
	/**
	 * Written at the start of the output stream, and matched against a file's first six bytes to
	 * recognise raw AMR files.
	 */
	private static byte[] AMR_MAGIC_HEADER = {(byte)'#',(byte)'!',(byte)'A',(byte)'M',(byte)'R',(byte)'\n'};
	private static byte[] AMR_MDAT = {(byte)0x6D,(byte)0x64,(byte)0x61,(byte)0x74};		// "mdat" chunk type
	/**
	 * Bytes that, together with zero filler, mark a frame as silent in the leading-silence scan.
	 */
	private static byte amr_empty_char0 = (byte)0x3C;
	private static byte amr_empty_char1 = (byte)0x80;
	private static byte amr_empty_char2 = (byte)0xC0;
	/**
	 * Highest sub-sequence ID seen in loaded or edited segments, so getNextAudioFileSubSeqID hands
	 * out one above it.
	 */
	private int mMaxAudioFileSubSeqID = 0;
	/**
	 * Segments in playback order; each mRelativStartPosition equals the sum of the lengths before
	 * it once LoadAudioSegInfo or UpdateIDsAndLogicalPosition has run.
	 */
	public ArrayList<WsSegment> mSeqList = new ArrayList<WsSegment>();
	/**
	 * Sum of the byte sizes found by CalculateBytesForEachSegment; edits do not update it.
	 */
	private int mTotalLengthInBytes = 0;  
	private int mJobNo = 0;
	private int mTotalLength = 0;
	public WsAudioFile()
	{
		mMaxAudioFileSubSeqID = 0;
	}
	public void ClearAudioFileSegInfo()
	{
		mJobNo = 0;
		mTotalLength = 0;
		mMaxAudioFileSubSeqID = 0;
		mSeqList.clear();
	}
	public int TotalLengthInBytes()
	{
		return mTotalLengthInBytes;
	}
	public int getTotalength()
	{
		return mTotalLength;
	}

	public int getTotalNumberOfSegments()
	{
		return mSeqList.size();
	}
	/**
	 * Increments before returning, so after loading segments with IDs 1 to 3 the next call returns
	 * 4.
	 */
	public int getNextAudioFileSubSeqID()
	{
		mMaxAudioFileSubSeqID = mMaxAudioFileSubSeqID + 1;
		return mMaxAudioFileSubSeqID;
	}
	
	/**
	 * Reads 12-byte records of three big-endian ints (sub-sequence ID, file start, length) until
	 * end of file, rebuilding set IDs and logical starts as running totals. A missing info file
	 * returns false. Reaching the end, even mid-record, counts as success, and a partial trailing
	 * record is dropped because a segment is added only after all three reads.
	 */
	public boolean LoadAudioSegInfo(int jobNo)
	{
		boolean isOK = true;
		ClearAudioFileSegInfo();
		mJobNo = jobNo;
		RandomAccessFile infoFile = null;
		  	try
			{
				mSeqList.clear();
				WsSegment seg;
				File file = WsAndroidMDApplication.mWsStorage.getJobSegInfoFile(mJobNo);
				if(file == null)
				{
					return false;
				}
				if(!file.isFile())
					return false;
				
				infoFile = new RandomAccessFile(file, "r");
				
				
				int i = 0;
				mTotalLength = 0;
				// read records until the end of the file
				while(true)
				{
					seg = new WsSegment();
					seg.mSetID = i;
					i++;
					seg.mRelativStartPosition = mTotalLength;
					seg.mAudioFileSubSeqID = infoFile.readInt();
					   seg.mFileStartPosition = infoFile.readInt();
					   seg.mLength = infoFile.readInt();
					   if(mMaxAudioFileSubSeqID < seg.mAudioFileSubSeqID)
					   {
						   mMaxAudioFileSubSeqID = seg.mAudioFileSubSeqID;
					   }
					   mTotalLength += seg.mLength;
					   mSeqList.add(seg);
				}
				
			
			}catch (EOFException e) {
				// Running out of data is the normal way the read loop ends.
				isOK = true;
			}catch (Exception e) {
				isOK = false;
			}
			finally
			{
				try
				{
					if(infoFile != null) infoFile.close();
				}
				catch (Exception ex)
				{

				}
			}
		  
		return isOK;
	}
	/**
	 * Replaces the info file with one record per segment in list order. Logical starts and set IDs
	 * are not written because LoadAudioSegInfo recomputes them. Returns false if storage gives no
	 * file or a write fails.
	 */
	public boolean SaveAudioSegInfo()
	{
	
		WsSegment seg;
		RandomAccessFile infoFile = null;
		try
		{
			File file = WsAndroidMDApplication.mWsStorage.getJobSegInfoFile(mJobNo);
			if(file == null)
			{
				return false;
			}
			// Deleting first stops a shorter list from leaving old records at the end, since "rw"
			// mode does not truncate an existing file.
			if(file.isFile())
			{
				file.delete();
			}
			
			
			infoFile = new RandomAccessFile(file, "rw");
			
			
			for(int i = 0; i < mSeqList.size(); i++)
			{
				seg = mSeqList.get(i);		
				infoFile.writeInt(seg.mAudioFileSubSeqID);
				infoFile.writeInt(seg.mFileStartPosition);
				infoFile.writeInt(seg.mLength);
			}
			return true;
		
		}catch (Exception e) {
		}
		finally
		{
			try
			{
				if(infoFile != null) infoFile.close();
			}
			catch (Exception ex)
			{
				
			}
		}
		return false;
}

	/**
	 * Returns the segment whose half-open range [start, start + length) holds pos, or null; with
	 * lengths 300 and 500, pos 300 falls in the second. This depends on the logical starts being
	 * current.
	 */
	public WsSegment getWsSegmentAt(int pos)
	{
	
	try
	{
		WsSegment s;
		for(int i = 0; i < mSeqList.size(); i++)
		{
			s = mSeqList.get(i);
			if((pos >= s.mRelativStartPosition) && (pos < (s.mRelativStartPosition + s.mLength)) )
				return s;			
		}
	}catch(Exception ex)
	{
	}
	return null;
	
	}


	/**
	 * Removes one zero-length segment per pass and rescans from the start, so no index shifts
	 * under the loop.
	 */
	private void removeZeroLengthSegment()
	{
	
		int pos;
		WsSegment s;
		while(true)
		{
			pos = -1;
			for(int i = 0; i < mSeqList.size(); i++)
			{
				s = mSeqList.get(i);
				if(s.mLength == 0)
				{
					pos = i;
					break;
				}
			}
			if(pos == -1)
				return;
			mSeqList.remove(pos);
			
		}	

}
	/**
	 * Runs after every edit: drops empty segments, then renumbers set IDs from 0 and recomputes
	 * each logical start and mTotalLength from list order.
	 */
	private void UpdateIDsAndLogicalPosition()
	{  
		int setID = 0;
		WsSegment s;
		try
		{
			removeZeroLengthSegment();
			mTotalLength = 0;
			for(int i = 0; i < mSeqList.size(); i++)
			{
				s = mSeqList.get(i);
				s.mRelativStartPosition = mTotalLength;
				s.mSetID = setID;
				setID++;
				if(mMaxAudioFileSubSeqID < s.mAudioFileSubSeqID)
					mMaxAudioFileSubSeqID = s.mAudioFileSubSeqID;			
				mTotalLength += s.mLength;
			}
		}
		catch(Exception ex)
		{
			
		}

	}
	
	/**
	 * Places seg at its logical start. A start at or past the end appends, a start equal to a
	 * segment's start goes in front of that segment, and a start inside a segment splits it. Later
	 * segments keep stale logical starts until UpdateIDsAndLogicalPosition runs.
	 */
	private void InsertANewSegment(WsSegment seg)
	{
		WsSegment s = null;
		WsSegment LastSeg;
		int pos = -1;
		
		for(int i = 0; i < mSeqList.size(); i++)
		{
			s = mSeqList.get(i);
			if( (s.mRelativStartPosition + s.mLength <= seg.mRelativStartPosition) )
				continue;
			if( (s.mRelativStartPosition > seg.mRelativStartPosition) )
				continue;
			if( (s.mRelativStartPosition + s.mLength > seg.mRelativStartPosition) )
			{
				pos = i;
				break;
			}
		}
		if(pos == -1)
		{
			mSeqList.add(seg);
		}
		else 
		{
			if (s.mRelativStartPosition == seg.mRelativStartPosition)
			{
				mSeqList.add(pos, seg);
			}
			else 
			{
				// split the segment and put the new one between both parts
				int nLength = seg.mRelativStartPosition - s.mRelativStartPosition;
				// Example: a segment at 1000 of length 500 that reads its file from 2000, split at
				// 1200, keeps 200 units. The tail gets 300 units from file position 2200, and its
				// logical start is filled in later.
				LastSeg = new WsSegment();
				
				LastSeg.mAudioFileSubSeqID = s.mAudioFileSubSeqID;
				LastSeg.mLength = s.mLength - nLength;
				LastSeg.mFileStartPosition = s.mFileStartPosition + nLength; 

				s.mLength = nLength;
				
				mSeqList.add(pos+1, LastSeg);
				// Adding seg at the same index as the tail pushes the tail right, giving head,
				// seg, tail.
				mSeqList.add(pos+1, seg);				
			}
		}
	

}
	
	/**
	 * Removes the timeline range [pos, pos + nLength), clamped to the total length. It trims the
	 * segment holding pos, cuts the front off the segment holding the end, and drops whole
	 * segments between them. Nothing happens if no segment holds pos.
	 */
	private void DeleteAudioSegmentsStartPos(int pos, int nLength)
	{

	 UpdateIDsAndLogicalPosition();
	 WsSegment s, startSeg = null;
		 WsSegment endSeg = null;
		 WsSegment NewSeg;
		 int startSegNo = -1;
		 int endSegNo = -1;
		 int newPos;
		 int endPos = pos + nLength;
		 if (endPos > mTotalLength) endPos = mTotalLength;
		 for(int i = 0; i < mSeqList.size(); i++)
		 {
			 s = mSeqList.get(i);
				if( (s.mRelativStartPosition + s.mLength <= pos) )
				{
					continue;
				}
				if ( (s.mRelativStartPosition <= pos) && (s.mRelativStartPosition + s.mLength > pos) )
					{
					  	startSeg = s;
					  	startSegNo = i;
					  }
				// Both bounds are inclusive, so a segment ending exactly at endPos is chosen and
				// the scan stops there.
				if( (s.mRelativStartPosition <= endPos) && (s.mRelativStartPosition + s.mLength >=
							  endPos) )
				{
					  	endSeg = s;
					  	endSegNo = i;
					  	break;
				}
		 }//for
		 if (startSegNo == -1) 		// error: no start segment found
		 		return;
		 if (endSegNo == -1)     // endSeg = -1, means that no end found; delete till End
		 {
			 startSeg.mLength = pos - startSeg.mRelativStartPosition;
			 for(int i = mSeqList.size() - 1; i > startSegNo; i--)
			 {
				 mSeqList.remove(i);
			 }
			 if (startSeg.mLength <= 0)
			 {
				 mSeqList.remove(startSegNo);
		     }
		 }//if
		else if (startSegNo == endSegNo) 
		{
			// The range lies inside one segment, so it keeps a head up to pos and a new tail from
			// endPos whose file start moves by the same amount. Example: for a segment 0..1000
			// with file start 0, deleting 200 at 300 leaves a head of 300 and a tail of 500
			// reading from file position 500.
			NewSeg = new WsSegment();
			NewSeg.mRelativStartPosition = endPos;
			NewSeg.mLength = startSeg.mRelativStartPosition + startSeg.mLength - NewSeg.mRelativStartPosition;
			NewSeg.mFileStartPosition = startSeg.mFileStartPosition + (NewSeg.mRelativStartPosition - startSeg.mRelativStartPosition);				
			NewSeg.mAudioFileSubSeqID = startSeg.mAudioFileSubSeqID;
			startSeg.mLength = pos - startSeg.mRelativStartPosition;
			if (NewSeg.mLength > 0)
			{
				mSeqList.add(startSegNo + 1, NewSeg);
			}
			// A deletion starting at the segment's own start leaves a zero-length head, removed
			// only after the tail was added behind it.
			if (startSeg.mLength <= 0)
			{
				mSeqList.remove(startSegNo);
	        }
		}//else if
		else 
		{
			// The range spans segments: the head ends at pos, and the end segment loses newPos
			// units from its front, moving its file start by the same amount.
			startSeg.mLength = pos - startSeg.mRelativStartPosition;
			newPos = endPos - endSeg.mRelativStartPosition;
			endSeg.mLength = endSeg.mLength - newPos;
			endSeg.mFileStartPosition = endSeg.mFileStartPosition + newPos; 
			// Counting down keeps lower indices valid while the segments between start and end are
			// removed.
			for(int i = endSegNo - 1; i > startSegNo; i--)
			{
				mSeqList.remove(i);
			}
			// the end segment now directly follows the start segment
			if (endSeg.mLength <= 0)
			{
				// Removing the higher index first keeps startSegNo pointing at the start segment
				// for the next removal.
				mSeqList.remove(startSegNo + 1);
		         
		     }
			if (startSeg.mLength <= 0)
			{
				mSeqList.remove(startSegNo);
		     }
		}

	}

	/**
	 * Replaces the timeline range under the new segment, so the total grows only where the segment
	 * reaches past the old end.
	 */
	private void OverwriteANewSegment(WsSegment seg)
	{
		DeleteAudioSegmentsStartPos(seg.mRelativStartPosition, seg.mLength);
		UpdateIDsAndLogicalPosition();
		InsertANewSegment(seg);
	}
	
	/**
	 * Null and zero-length segments are ignored; insert true shifts later audio right, false
	 * overwrites it.
	 */
	public void AddNewSegment(WsSegment newSeg, boolean insert)
	{
		   if (newSeg == null) return;
		   if (newSeg.mLength == 0) return;
		
		if (insert) InsertANewSegment(newSeg);
		else OverwriteANewSegment(newSeg);
		UpdateIDsAndLogicalPosition();
		

	}
	
	/**
	 * The file probe must come before the offset step for each segment, because the probe resets
	 * the byte fields that the offset step then adjusts.
	 */
	public void CalculateBytesForEachSegment()
	{
		 WsSegment seg;
		 mTotalLengthInBytes = 0;
   		for(int i = 0; i < mSeqList.size(); i++)
   		{
   			seg = mSeqList.get(i);
   			GetSegmentBytesFilePosition(seg);
   			SetSegmentBytesOffset(seg);
   			mTotalLengthInBytes += seg.mBytesAmrDataTotalBytes; 
   		}
	}
	/**
	 * Moves the data start on by the file start in bytes and caps the byte count at the segment
	 * length in bytes; file start 100 and length 500 add 160 bytes of offset and cap at 800 bytes.
	 */
	private void SetSegmentBytesOffset(WsSegment seg)
	{
		   //set offset of AMR data within file
		
		  if (seg.mFileStartPosition > 0) 
		  {
			  seg.mBytesAmrDataStartPosition += (seg.mFileStartPosition * frame_size) / OneFrameMillionSeconds;
		  }
		   //make sure segment doesn't have too many frames
		  int amr_Length = (seg.mLength * frame_size) / OneFrameMillionSeconds;
		   seg.mBytesAmrDataTotalBytes = amr_Length>seg.mBytesAmrDataTotalBytes?
		           seg.mBytesAmrDataTotalBytes:amr_Length;

	}

	
	/**
	 * Finds where audio data starts in the segment's file and how many bytes it holds. A file
	 * opening with the six-byte header is raw AMR with data from offset 6 to the end. Otherwise it
	 * walks chunks, each a big-endian size that counts its own 8-byte header, followed by a
	 * four-byte type, until it finds the "mdat" chunk.
	 */
	private void GetSegmentBytesFilePosition(WsSegment seg)
	{
		 //make sure segment is there
		 RandomAccessFile amrFile = null;
		 try
		 {
		 	File file = WsAndroidMDApplication.mWsStorage.getJobFileWithSubseqnumber(mJobNo, seg.mAudioFileSubSeqID);
		  	if(file == null)
		  	{
		  		return;
		  	}
		  	if(!file.isFile())
		  		return;
		  
		  	amrFile = new RandomAccessFile(file, "r");
	  
      
		  	seg.mBytesAmrDataStartPosition = 0;
			seg.mBytesAmrDataTotalBytes = 0;
			amrFile.seek(0);
              
             //is this a raw AMR file?
            boolean bMagicFound = true;
            for (int m = 0; m < 6; m++)
            {
                if (amrFile.readByte() != AMR_MAGIC_HEADER[m])
                {
                    bMagicFound = false;
                    break;
                }
            }

            if (bMagicFound)
            {	
                    	long audioStart = 6;                		

                		seg.mBytesAmrDataStartPosition = (int)audioStart;
                        seg.mBytesAmrDataTotalBytes = (int)(amrFile.length()) - seg.mBytesAmrDataStartPosition;
                        return ;
            }

             
             //Search for "mdat" chunk
            int mdatPos = 0;
            // Each pass reads one chunk header, then jumps by its size to the next chunk.
            while (amrFile.length() > mdatPos)
            {
            	amrFile.seek(mdatPos);
            		int chunk_size;
				
            		chunk_size = amrFile.readInt();	
                byte c0 = amrFile.readByte();
                byte c1 = amrFile.readByte();
                byte c2 = amrFile.readByte();
                byte c3 = amrFile.readByte();
                if ((c0 == AMR_MDAT[0]) && (c1 == AMR_MDAT[1]) && (c2 == AMR_MDAT[2]) && (c3 == AMR_MDAT[3]))
                 {
                  	// A 1008-byte chunk at 40 gives data from 48 for 1000 bytes.
                  	int chunk_end = chunk_size + mdatPos;
                  	mdatPos += 8;
                  	seg.mBytesAmrDataStartPosition = mdatPos;
                  	seg.mBytesAmrDataTotalBytes = chunk_end - mdatPos;
                  	//count the silent frames at the beginning
                  	int nSilenceLength = 0;
                  	// Steps one frame at a time while a frame matches the silence pattern: the
                  	// leading byte, a marker at offset 16, and zeros at offsets 17 to 31.
                  	while (amrFile.length() > mdatPos)
                  	{
                  	     	amrFile.seek(mdatPos);

                  	     	 byte m = amrFile.readByte();
                             amrFile.skipBytes(0xF);
                             byte m1 = amrFile.readByte();

                             boolean bSilence = false;
                             if ((m == amr_empty_char0) && ((m1 == amr_empty_char1) || (m1 == amr_empty_char2)))
                             {	
                             		bSilence = true;
                             		for (int m_silence = 0; m_silence < 15; m_silence++)
		                             {
		                             	byte m2 = amrFile.readByte();
		                                if (m2 != 0)
		                                {
		                                   	bSilence = false;
		                                   	break;
		                                }
		                             }                            
                             }
                             if (bSilence)
                             {
                             	mdatPos += frame_size;
                             	nSilenceLength += frame_size;
                             	continue;
                             }

                             seg.mLengthSilenceAtBeginning = nSilenceLength;
                             // Leading silence is dropped only for a segment that starts at the
                             // beginning of its file but not at the start of the timeline.
                             if ((seg.mFileStartPosition == 0) && (seg.mRelativStartPosition != 0))
                             {
                                  seg.mBytesAmrDataStartPosition += nSilenceLength;
                                  seg.mBytesAmrDataTotalBytes -= nSilenceLength;
                             }                        	     	 
                             return;
                  	}
            
                  return;                            
                 }
                   mdatPos += chunk_size;
             }      
	     }
	    catch(Exception ex)
	    {
	   	 
	    }
	     finally
	     {
			try
			{
				if(amrFile != null) amrFile.close();
			}
			catch (Exception ex)
			{
		
			}
	     }
			return;
	}

	
	/**
	 * Fills data from output position nPosition of the joined stream, where positions 0 to 5 are
	 * the header and later positions map to segment data at nPosition - 6. It loops because each
	 * inner read stops at a segment end. It returns the bytes placed, or a negative value if a
	 * read failed. A 100-byte buffer at position 0 gets the header plus up to 94 data bytes.
	 */
	public int getAudioFileAMRData(byte[] data, int nPosition)
	{
		 int nRead = 0;
		 int nTotalRead = 0;
		 int pos = 0;		 

		 while (true)
         {
             if (nPosition == 0)
             {
                 //header
                 for (int i = 0; i < 6; i++)
                 {
                     data[i] = AMR_MAGIC_HEADER[i];
                 }
             

                 pos = 6;
                 nPosition = 6;
                 nTotalRead = 6;
             }

             nRead = readAudioFileAMRData(data, pos, nPosition - 6);
             if (nRead < 0)
            	 return nRead;
             // Zero means the position is past the last segment, so the stream has ended.
             if (nRead == 0)
            	 break;             
             pos += nRead;
             nPosition += nRead;
             nTotalRead += nRead;                      
             if (pos >= data.length)
              	 break;
             
             
         }
		 
		 return nTotalRead;
	}
	/**
	 * Reads from one segment only: it walks the byte sizes to find the segment holding nPosition
	 * and stops at that segment's end or the buffer's end. With sizes 1600 and 800, nPosition 1700
	 * selects the second segment at offset 100 and allows up to 700 bytes.
	 */
	private int readAudioFileAMRData(byte[] data, int bufStart, int nPosition)
	{
		int nBytesRead = 0;
		RandomAccessFile audioFile = null;
		
		try
		{
			WsSegment seg = null;
			int nSegmentPos = 0;
			WsSegment segTemp;
			
			for(int i = 0; i < mSeqList.size(); i++)
			{
				segTemp = mSeqList.get(i);
                //select segment that contains requested file position
				if ((nPosition >= nSegmentPos) && (nPosition < (nSegmentPos + segTemp.mBytesAmrDataTotalBytes)))
				{
                    seg = segTemp;
                    break;
                }
                else
                {
                    nSegmentPos += segTemp.mBytesAmrDataTotalBytes;
                }
			}
			
			if (seg == null) return 0;
			

			//calculate bytes to read
			int nTotalBytes = seg.mBytesAmrDataTotalBytes + nSegmentPos - nPosition;
            if (nTotalBytes > data.length - bufStart) 
            	nTotalBytes = data.length - bufStart;

            //read from audio file
            File file = WsAndroidMDApplication.mWsStorage.getJobFileWithSubseqnumber(mJobNo, seg.mAudioFileSubSeqID); 		
		  	if(file == null)
		  	{
		  		return 0;
		  	}
		  	if(!file.isFile())
		  		return 0;
		  
		  	audioFile = new RandomAccessFile(file, "r");
		   	// The file offset is the segment's data start plus how far into the segment the
		   	// position lies.
		   	audioFile.seek(seg.mBytesAmrDataStartPosition + (nPosition - nSegmentPos));
			nBytesRead = audioFile.read(data, bufStart, nTotalBytes);
	
		}
		catch(Exception ex)
		{
			// The negative count makes getAudioFileAMRData stop and return it.
			nBytesRead = -1;
		}
		finally
		{
			try
			{
				if(audioFile != null) audioFile.close();
			}
			catch (Exception ex)
			{
			
			}
		}
		return nBytesRead;
	}
	

	/**
	 * Integer division truncates: 320 bytes give 200, and 33 bytes give 20.
	 */
	public static int BytesToMillionSeconds(int bytes)
	{
		return bytes * OneFrameMillionSeconds / frame_size;
	}
	/**
	 * Inverse of BytesToMillionSeconds, e.g. 200 gives 320; a round trip can lose part of a frame
	 * to truncation.
	 */
	public static int MillionSecondsToBytes(int millionSeconds)
	{
		return millionSeconds * frame_size / OneFrameMillionSeconds;
	}

}
