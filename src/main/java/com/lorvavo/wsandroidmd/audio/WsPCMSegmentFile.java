/*
 * Keeps one job's audio as a WAV file that only grows at its end and whose stored bytes pass
 * through WsCrypto, plus a list of segments that maps a logical timeline onto byte ranges of that
 * file, so inserts, overwrites and deletions never move audio already written. The list is loaded
 * from and saved to a separate file of (file offset, length) pairs, and each segment's logical
 * start is recomputed as a running sum of lengths. Recording appends bytes at the file's end;
 * startRecording notes where they begin, and stopRecording turns them into one segment placed at
 * the chosen logical position by insert or overwrite, then saves the list. Playback through
 * readAudioData or getAudioFilePCMData follows mFileCurrentRelativePosition across segments and
 * returns -1 unless startPlaying has set the playing status. LoadAudioSegInfo must run first,
 * since opening the audio file and saving the list use the job it stores.
 */
package com.lorvavo.wsandroidmd.audio;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTableSetting;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class WsPCMSegmentFile {
    /**
     * One contiguous run of PCM bytes: mFileStartPosition is its absolute offset in the audio
     * file, mLength its size, mRelativStartPosition where it begins on the logical timeline, and
     * mSetID its index in mSeqList after renumbering.
     */
    public static class WsPCMSegment {
        public int mSetID = 0;
        public long mRelativStartPosition = 0;  //logical relative start position
        public long mFileStartPosition = 0;
        public long mLength = 0;
    }
    /**
     * Ordered by logical position; once UpdateIDsAndLogicalPosition has run, the segments sit back
     * to back from 0 with no gaps, so mTotalBytes equals the sum of their lengths.
     */
    public ArrayList<WsPCMSegment> mSeqList = new ArrayList<WsPCMSegment>();    // pcm segment list
    /**
     * Opened on demand by OpenAudioFile and set back to null by CloseAudioFile; non-null means the
     * file is open.
     */
    RandomAccessFile mAudioFileHandle = null;


    /**
     * Set by LoadAudioSegInfo and cleared by ClearAudioFileSegInfo; its row id locates both files,
     * and stopRecording writes the new duration into it.
     */
    private WsTableDictation m_job ;
    public AtomicLong mTotalBytes = new AtomicLong(0); // total bytes
    private AtomicLong mFileCurrentRelativePosition = new AtomicLong(0);   // current pointer of segment list ( logical pointer )
    private AtomicLong mRecordingStartFilePosition = new AtomicLong(0);    // for record mode ; wave segment file absolute start position
    private AtomicLong mRecordingStartRelativePosition = new AtomicLong(0); // for record mode  ; segment list start position
    public AtomicLong mPlayingStartRelativePosition = new AtomicLong(0); // for play mode  ; segment list start position

    public int mSampleRate = 8000;

    // 0 = stopped, 1 = playing, 2 = recording
    public AtomicInteger mAudioStatus = new AtomicInteger(WsGlobal.WS_AUDIO_STATUS_STOPPED);
    private boolean mRecordingInsertMode = false;
    /**
     * Bytes per second of audio; it starts from the 8000 Hz default and is recomputed once
     * OpenOrCreateAudioFile knows the real rate, and every ms/byte conversion depends on it.
     */
    public int mOneSecondBytes = (mSampleRate * WsPCMRecorder.RECORDER_BPP / 8);
    public WsPCMSegmentFile(){
        mTotalBytes.set(0);
        mAudioFileHandle = null;
    }
    public void ClearAudioFileSegInfo(){
        m_job = null;
        mTotalBytes.set(0);
        mSeqList.clear();

    }
    /**
     * Fills mSeqList and mTotalBytes from jobId's segment info file without touching m_job or the
     * open audio file, returning false when the file is missing or reading fails. Each 16-byte
     * record is a file offset then a length; e.g. records (44,1000) and (5000,600) give logical
     * starts 0 and 1000 and a total of 1600.
     */
    public boolean JustLoadTotalBytes(int jobId){
        File segInfoFile;
        int nSetID = 0;
        RandomAccessFile raf = null ;
        try {
            mSeqList.clear();

            segInfoFile = WsAndroidMDApplication.mWsStorage.getJobPCMSegInfoFile(jobId);
            if (segInfoFile == null)
                return false;
            if (!segInfoFile.isFile())
                return false;

            raf = new RandomAccessFile(segInfoFile,"r");
            mTotalBytes.set(0);
            //read segment
            while (true) {
                // readLong throws EOFException at the end of data, which ends the loop; a partial
                // trailing record is dropped because the segment is added only after both longs
                // are read.
                try {
                    WsPCMSegment seg = new WsPCMSegment();
                    seg.mSetID = nSetID;
                    seg.mRelativStartPosition = mTotalBytes.get();
                    seg.mFileStartPosition = raf.readLong();
                    seg.mLength = raf.readLong();
                    mTotalBytes.set(mTotalBytes.get() + seg.mLength);
                    mSeqList.add(seg);
                    nSetID++;
                }catch(EOFException e1){
                    // The finally block closes again, which has no effect on an already closed
                    // RandomAccessFile.
                    raf.close();
                    break;
                }
            }
            return true;
        }catch (Exception e)
            {            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e2) {
                }
            }
            return false;
        }finally {
            if (raf!=null)
            {
                try{
                    raf.close();
                }catch(Exception e1){}
            }
        }
    }

    public int getTotalNumberOfSegments(){
        return mSeqList.size();
    }

    /**
     * Same reading as JustLoadTotalBytes, but it first closes the audio file and clears state,
     * then binds job so later opens, saves and duration updates use it. On failure m_job stays set
     * while the list is empty.
     */
    public boolean LoadAudioSegInfo(WsTableDictation job) {
        CloseAudioFile();
        ClearAudioFileSegInfo();
        File segInfoFile;
        m_job = job;
        int nSetID = 0;
        RandomAccessFile raf = null ;
        try {
            mSeqList.clear();

            segInfoFile = WsAndroidMDApplication.mWsStorage.getJobPCMSegInfoFile((int)m_job.mRowid);
            if (segInfoFile == null)
                return false;
            if (!segInfoFile.isFile())
                return false;

            raf = new RandomAccessFile(segInfoFile,"r");
            mTotalBytes.set(0);
            //read segment
            while (true) {
                try {
                    WsPCMSegment seg = new WsPCMSegment();
                    seg.mSetID = nSetID;
                    seg.mRelativStartPosition = mTotalBytes.get();
                    seg.mFileStartPosition = raf.readLong();
                    seg.mLength = raf.readLong();
                    mTotalBytes.set(mTotalBytes.get() + seg.mLength);
                    mSeqList.add(seg);
                    nSetID++;
                }catch(EOFException e1){
                    raf.close();
                    break;
                }
            }
            return true;
        }catch (Exception e)
        {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e2) {
                }
            }
            return false;
        }finally {
            if (raf!=null)
            {
                try{
                    raf.close();
                }catch(Exception e1){}
            }
        }


    }
    /**
     * Logical starts are not written because loading recomputes them from the lengths. Any
     * exception, including one from a null m_job, ends in false.
     */
    public boolean SaveAudioSegInfo() {
        File segInfoFile;
        RandomAccessFile raf = null ;
        WsPCMSegment seg = null;
        try {
            segInfoFile = WsAndroidMDApplication.mWsStorage.getJobPCMSegInfoFile((int)m_job.mRowid);
            if (segInfoFile == null)
                return false;
            if (segInfoFile.isFile())
            {
                // Deleting first matters because "rw" mode does not truncate, so a shorter list
                // would otherwise leave old records at the end that loading would read back.
                segInfoFile.delete();

            }
            raf = new RandomAccessFile(segInfoFile,"rw");
            for (int i=0; i < mSeqList.size();i++)
            {
                seg = mSeqList.get(i);
                raf.writeLong(seg.mFileStartPosition);
                raf.writeLong(seg.mLength);
            }
            raf.close();
            return true;
        }catch (Exception e)
        {
        }finally {
            if (raf!=null)
            {
                try{
                    raf.close();
                }catch(Exception e1){}
            }
        }
        return false;

    }
    
    /**
     * Linear search for the segment with start <= Position < start + length; null past the end or
     * on an empty list, which readAudioData treats as end of audio.
     */
    public WsPCMSegment getWsPCMSegment(long Position)
    {

        for (int i=0; i < mSeqList.size(); i++)
        {
            WsPCMSegment seg = mSeqList.get(i);
            if (Position >= seg.mRelativStartPosition && Position < (seg.mRelativStartPosition + seg.mLength))
                return seg;
        }
        return null;
    }

    /**
     * Removes one zero-length segment per scan, rescanning until none is left.
     */
    private void removeZeroLengthSegment()
    {
        while (true) {
            int nFind = -1;
            for (int i = 0; i < mSeqList.size(); i++) {
                WsPCMSegment seg = mSeqList.get(i);
                if (seg.mLength == 0) {
                    nFind = i;
                    break;
                }

            }
            if (nFind == -1)
                return;
            else
                mSeqList.remove(nFind);
        }
    }

    /**
     * Drops empty segments, then renumbers IDs and lays the segments end to end from 0. It must
     * follow every split, insert or delete, since those leave later logical starts stale.
     */
    private void UpdateIDsAndLogicalPosition()
    {
        removeZeroLengthSegment();
        int nSetID = 0;
        int nRelativPosition = 0;
        for (int i=0; i < mSeqList.size(); i++)
        {
            WsPCMSegment seg = mSeqList.get(i);
            seg.mRelativStartPosition = nRelativPosition;
            seg.mSetID = nSetID;
            nRelativPosition = (int)(seg.mRelativStartPosition + seg.mLength);
            nSetID++;
        }
        mTotalBytes.set(nRelativPosition);
    }

    /**
     * Places newSeg by list position only; the starts of later segments stay stale until
     * UpdateIDsAndLogicalPosition pushes them back by newSeg's length.
     */
    private void InsertANewSegment(WsPCMSegment newSeg)
    {
        WsPCMSegment seg = null;
        int nFind = -1;
        // The checks select the first segment with start <= newSeg start < end.
        for (int i=0; i < mSeqList.size(); i++)
        {
            seg = mSeqList.get(i);
            if ((seg.mRelativStartPosition+seg.mLength) <= newSeg.mRelativStartPosition)
                continue;
            else if (seg.mRelativStartPosition > newSeg.mRelativStartPosition)
                continue;
            else if ((seg.mRelativStartPosition+seg.mLength) > newSeg.mRelativStartPosition)
            {
                nFind = i;
                break;
            }
        }

        // No such segment means the start is at or past the end of the timeline, so newSeg goes
        // last.
        if (nFind == -1)
        {
            mSeqList.add(newSeg);
            return;
        }
        // now seg is the seg that will be split
        if (seg.mRelativStartPosition == newSeg.mRelativStartPosition)
        {
            mSeqList.add(nFind,newSeg);
            return ;

        }
        // Split example: a segment at logical 0, length 1000, file offset 44, with newSeg at 400:
        // the found segment keeps 400 bytes, newNext gets 600 bytes from file offset 444, and the
        // order becomes found, newSeg, newNext.
        long OverwriteGap = newSeg.mRelativStartPosition -seg.mRelativStartPosition;
        WsPCMSegment newNext = new WsPCMSegment();
        newNext.mLength = seg.mLength - OverwriteGap;
        newNext.mFileStartPosition = seg.mFileStartPosition + OverwriteGap;
        seg.mLength = OverwriteGap;
        nFind++;
        // Both are added at the same index, so newSeg, added second, lands before newNext.
        mSeqList.add(nFind,newNext);
        mSeqList.add(nFind,newSeg);
    }

    /**
     * Removes the logical range [startPos, startPos + length) from the list only; the file bytes
     * stay. endPos is clamped to the total, so a range past the end only trims the tail.
     */
    private void DeleteAudioSegmentsStartPos(long startPos,long length)
    {
        UpdateIDsAndLogicalPosition();
        long endPos = startPos + length;
        if (endPos > mTotalBytes.get())
            endPos = mTotalBytes.get();

        WsPCMSegment respon_start = null, respon_end = null;
        int nFindStart = -1, nFindEnd = -1;
        // The start segment holds startPos; the end segment is the first whose range, counting its
        // end, holds endPos, so an end exactly on a boundary picks the earlier segment and leaves
        // it empty to be removed.
        for (int i=0; i < mSeqList.size(); i++)
        {
            WsPCMSegment seg = mSeqList.get(i);
            if ((seg.mRelativStartPosition+seg.mLength) <= startPos)
                continue;
            if (seg.mRelativStartPosition <= startPos && (seg.mRelativStartPosition+seg.mLength) > startPos)
            {
                nFindStart = i;
                respon_start = seg;
            }
            if (seg.mRelativStartPosition <= endPos && (seg.mRelativStartPosition+seg.mLength) >= endPos )
            {
                nFindEnd = i;
                respon_end = seg;
                break;
            }
        }
        if (nFindStart == -1)
        {
            return;
        }
        // Without an end segment, the start segment is cut at startPos and everything after it
        // dropped.
        if (nFindEnd == -1)
        {
            respon_start.mLength = (startPos - respon_start.mRelativStartPosition);
            for (int i=mSeqList.size()-1; i > nFindStart;i--)
            {
                mSeqList.remove(i);
            }
            if (respon_start.mLength <= 0)
                mSeqList.remove(nFindStart);
            return;
        }
        // Example: one segment at logical 0, length 1000, file offset 44; deleting 300..500 leaves
        // a 300-byte head and a tail at logical 500 of 500 bytes from file offset 544.
        if (nFindStart == nFindEnd)
        {
            WsPCMSegment next = new WsPCMSegment();
            next.mRelativStartPosition = endPos;
            next.mLength = (respon_start.mRelativStartPosition+respon_start.mLength) - next.mRelativStartPosition;
            next.mFileStartPosition = respon_start.mFileStartPosition + (next.mRelativStartPosition - respon_start.mRelativStartPosition);
            respon_start.mLength = startPos - respon_start.mRelativStartPosition;
            if (next.mLength > 0)
                mSeqList.add(nFindStart+1,next);
            if (respon_start.mLength <= 0)
                mSeqList.remove(nFindStart);
            return ;
        }

        // Across segments: the start loses its tail, the end loses endDiff bytes from its front
        // with its file offset moved forward by the same amount, and the ones between are removed.
        respon_start.mLength = (startPos - respon_start.mRelativStartPosition);
        long endDiff = endPos - respon_end.mRelativStartPosition;
        respon_end.mLength -= endDiff;
        respon_end.mFileStartPosition += endDiff;
        // Walking backward keeps the indices still to be visited valid while removing.
        for (int i=nFindEnd-1; i > nFindStart;i--)// delete some between start and end
        {
            mSeqList.remove(i);
        }
        if (respon_start.mLength <= 0)
            mSeqList.remove(nFindStart);
        // Removed by object because removing the start segment may have shifted the end segment's
        // index.
        if (respon_end.mLength <= 0)
            mSeqList.remove(respon_end);

    }


    /**
     * Deletes the same length at newSeg's start before inserting, so old audio there is replaced
     * and the total grows only by the part reaching past the old end.
     */
    private void OverwriteANewSegment(WsPCMSegment newSeg)
    {
        DeleteAudioSegmentsStartPos(newSeg.mRelativStartPosition,newSeg.mLength);
        UpdateIDsAndLogicalPosition();
        InsertANewSegment(newSeg);

    }

    /**
     * Null or zero-length segments are ignored. Start and length are rounded down to multiples of
     * 4, e.g. start 1003 and length 2002 become 1000 and 2000. Insert mode pushes later audio
     * back; overwrite replaces it.
     */
    public void AddNewSegment(WsPCMSegment newSeg,boolean insertMode)
    {
        if (newSeg == null)
            return;
        if (newSeg.mLength == 0)
            return;
        newSeg.mRelativStartPosition = newSeg.mRelativStartPosition / 4 * 4;
        newSeg.mLength = newSeg.mLength / 4 * 4;
        if (insertMode)
            InsertANewSegment(newSeg);
        else
            OverwriteANewSegment(newSeg);
        UpdateIDsAndLogicalPosition();
        return ;


    }

    /**
     * Needs m_job, so LoadAudioSegInfo must have run.
     */
    public boolean OpenAudioFile() {
        return this.OpenOrCreateAudioFile((int)(m_job.mRowid));
    }

    /**
     * Returns true at once when already open. "rwd" mode writes file content to storage
     * synchronously. An empty file gets a new header; an existing one has its header read for the
     * sample rate.
     */
    private boolean OpenOrCreateAudioFile(int jobId) {
        File wavFile;
        RandomAccessFile audioFile;
        byte[] headerData;
        if (mAudioFileHandle != null)
            return true;
        wavFile = WsAndroidMDApplication.mWsStorage.getJobWavFile((int)m_job.mRowid);
        try {
            this.mSampleRate = 8000;
            audioFile = new RandomAccessFile(wavFile,"rwd");
            mAudioFileHandle = audioFile;
            headerData = new byte[WsGlobal.WAV_HEADER_SIZE];
            // The rate comes from the recording quality setting, 8000 when it is missing or
            // unrecognized; the header goes through writeAudioData, so it is stored at offset 0
            // with the same WsCrypto step as the audio.
            if ((int) audioFile.length() == 0) {
                // read setting to know the current sample rate
                WsTableSetting wsTableSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_RECORDING_QUALITY);
                if (wsTableSetting == null)
                {
                    this.mSampleRate = 8000;
                }else
                {
                    int recordingQuality = WsConvert.parseInt(wsTableSetting.mSettingValue,0);
                    if(recordingQuality == WsGlobal.WS_AUDIO_RECORDING_QUALITY_MEDIUM) {
                        this.mSampleRate = 11025;
                    }
                    else if(recordingQuality == WsGlobal.WS_AUDIO_RECORDING_QUALITY_HIGH) {
                        this.mSampleRate = 22050;
                    }
                    else {
                        this.mSampleRate = 8000;
                    }
                }
                writeHeader(headerData);
                writeAudioData(headerData,WsGlobal.WAV_HEADER_SIZE);
            } else
            {
                mAudioFileHandle.seek(0);
                if (mAudioFileHandle.read(headerData,0,WsGlobal.WAV_HEADER_SIZE)>0)
                {
                    // Offset 0 matches where the header was written.
                    WsCrypto.Decryption(headerData,0,WsGlobal.WAV_HEADER_SIZE,0);
                    // Rebuilds the rate little-endian from bytes 24 to 27 as writeHeader stored
                    // it; e.g. 22050 is stored as 0x22, 0x56, 0, 0 and rebuilt as 0x5622. If
                    // nothing is read, the rate stays 8000.
                    this.mSampleRate = headerData[27];
                    this.mSampleRate = (this.mSampleRate << 8) | headerData[26];
                    this.mSampleRate = (this.mSampleRate << 8) | headerData[25];
                    this.mSampleRate = (this.mSampleRate << 8) | headerData[24];
                }
            }
            this.mOneSecondBytes = (mSampleRate * WsPCMRecorder.RECORDER_BPP / 8);

            return (mAudioFileHandle == null)?false:true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Always returns true; the handle is cleared even when close throws, so the next OpenAudioFile
     * reopens the file.
     */
    public boolean CloseAudioFile() {
        if (this.mAudioFileHandle == null)
            return true;
        try {
            mAudioFileHandle.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mAudioFileHandle = null;
        return true;

    }
    /**
     * Rounds down to a multiple of 4, e.g. 1003 becomes 1000; the total is not checked.
     */
    public void SetAudioRelativePosition(long newPos)
    {
        long lPos ;
        lPos = newPos / 4;
        mFileCurrentRelativePosition.set(lPos*4);

    }

    public long GetAudioRelativePosition()
    {
        return mFileCurrentRelativePosition.get();
    }
    /**
     * Fills a little-endian PCM, mono, 16-bit header from the current mSampleRate and mTotalBytes
     * and returns the header size. The RIFF size is data size plus header size minus 8; with 44
     * header bytes, data of 16000 gives 16036 = 0x3EA4, stored as A4 3E 00 00.
     */
    private int writeHeader(byte[] header)
    {
        int dataSize = (int)mTotalBytes.get();
        int totalSize = dataSize + WsGlobal.WAV_HEADER_SIZE - 8;
        int byteRate = this.mSampleRate * WsPCMRecorder.RECORDER_BPP * 1 / 8;
        // chunkSize : 4
        header[0]='R';header[1]='I';header[2]='F';header[3]='F';
        header[4]=(byte)(totalSize & 0xff);
        header[5]=(byte)((totalSize >> 8) & 0xff);
        header[6]=(byte)((totalSize >> 16) & 0xff);
        header[7]=(byte)((totalSize >> 24) & 0xff);
        // format 4
        header[8]='W';header[9]='A';header[10]='V';header[11]='E';
        // subchunk1  format chunk  4
        header[12]='f';header[13]='m';header[14]='t';header[15]=' ';
        // subchunk1 size  4
        header[16]=16;header[17]=0;header[18]=0;header[19]=0;
        // audio format 2
        header[20]=1;header[21]=0;
        // number of channels 2
        header[22]=(byte)1;
        header[23]=0;

        // sample rate 4
        header[24]=(byte)(mSampleRate&0xff);
        header[25]=(byte)((mSampleRate>>8)&0xff);
        header[26]=(byte)((mSampleRate>>16)&0xff);
        header[27]=(byte)((mSampleRate>>24)&0xff);
        // byte rate 4
        header[28]=(byte)(byteRate&0xff);
        header[29]=(byte)((byteRate >> 8)&0xff);
        header[30]=(byte)((byteRate >> 16)&0xff);
        header[31]=(byte)((byteRate >> 24)&0xff);
        // block align 2
        header[32]=2;header[33]=0;
        // bits per sample 2
        header[34]=16;header[35]=0;
        // subchunk2 data chunk 4
        header[36]='d';header[37]='a';header[38]='t';header[39]='a';

        header[40]=(byte)(dataSize & 0xff);
        header[41]=(byte)((dataSize >> 8) & 0xff);
        header[42]=(byte)((dataSize >> 16) & 0xff);
        header[43]=(byte)((dataSize >> 24) & 0xff);
        return WsGlobal.WAV_HEADER_SIZE;  //skip 44 bytes
    }

    /**
     * At position 0 the buffer starts with a fresh header reflecting the current total, followed
     * by PCM; any other position is taken as counting the header, so the header size is subtracted
     * to get the logical PCM position. Returns bytes placed, header included, or -1.
     */
    public int getAudioFilePCMData(byte[] buffer,int PCMDataRelativePosition)
    {
        int nHeaderSize = 0;
        try {

            // writeHeader returns the header size here, so the logical position becomes 0 and PCM
            // is read into the buffer just after the header.
            if (PCMDataRelativePosition == 0) {
                nHeaderSize = WsGlobal.WAV_HEADER_SIZE;
                PCMDataRelativePosition = writeHeader(buffer);
            }
            mFileCurrentRelativePosition.set(PCMDataRelativePosition - WsGlobal.WAV_HEADER_SIZE);
            int nReadBytes = this.readAudioData(buffer, nHeaderSize);
            if (nReadBytes < 0)
                return -1;
            return nReadBytes + nHeaderSize;
        }catch(Exception e1)
        {
            return -1;
        }
    }

    //returns -1 when not playing or on error
    public int readAudioData(byte[] buffer,int PCMDataRelativePosition)
    {
        int nTotalRead = 0;
        OpenAudioFile();
        if (mAudioFileHandle == null)
            return -1;
        //only works in playing mode
        if (this.mAudioStatus.get() != WsGlobal.WS_AUDIO_STATUS_PLAYING)
            return -1;
        try {
            int nRequest = buffer.length - PCMDataRelativePosition;
            int nRead ;
            while (nRequest > 0)
            {
                // Each pass reads at most to the end of the current segment, so a request crossing
                // a boundary continues at another file offset; e.g. logical 900 in a segment
                // starting at 0 with length 1000 at file offset 44 reads at most 100 bytes from
                // offset 944.
                WsPCMSegment seg = this.getWsPCMSegment(this.mFileCurrentRelativePosition.get());
                if (seg == null)
                    return nTotalRead;
                long nInnerOffset = (this.mFileCurrentRelativePosition.get() - seg.mRelativStartPosition);
                long nAbsolutePostion = seg.mFileStartPosition + nInnerOffset;
                long nCanBeRead = seg.mLength - nInnerOffset;
                if (nCanBeRead > nRequest)
                    nCanBeRead = nRequest;
                mAudioFileHandle.seek(nAbsolutePostion);
                nRead = 0;
                try{
                    nRead = mAudioFileHandle.read(buffer, PCMDataRelativePosition, (int)nCanBeRead);
                    if (nRead > 0)
                    {
                        // The absolute file offset passed here is the same offset writeAudioData
                        // gave Encryption when these bytes were appended.
                        WsCrypto.Decryption(buffer,PCMDataRelativePosition,(int)nRead,nAbsolutePostion);
                    }
                }catch(EOFException e1)
                {
                    nRead = 0;
                }


                // A short read, such as at the end of the file, returns only what has been read so
                // far.
                if (nRead == 0)
                    return nTotalRead;
                PCMDataRelativePosition += nRead;
                mFileCurrentRelativePosition.set(mFileCurrentRelativePosition.get()+nRead);
                nRequest -= nRead;
                nTotalRead += nRead;

            }
            return nTotalRead;
        }catch (Exception e)
        {
            return -1;
        }

    }
    /**
     * Always appends at the file's end, whatever the logical position; where the bytes sit on the
     * timeline is decided later by the segments. Encryption gets the offset where the bytes will
     * land, and len must not exceed PCMData.length.
     */
    public boolean writeAudioData(byte[] PCMData,int len)
    {
        this.OpenAudioFile();
        if (mAudioFileHandle == null)
            return false;
        try
        {
            int oldLen = (int)mAudioFileHandle.length();
            mAudioFileHandle.seek(mAudioFileHandle.length());

            WsCrypto.Encryption(PCMData,0,len,oldLen);
            mAudioFileHandle.write(PCMData,0,len);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The file length marks where recorded bytes will begin, and StartInMilliseconds becomes a
     * 4-aligned logical position; the insert flag is kept for stopRecording. If the file cannot be
     * opened, the length call throws, the exception is printed and nothing changes.
     */
    public void startRecording(int StartInMilliseconds,boolean insertMode)
    {
        OpenAudioFile();
        try {
            mRecordingStartFilePosition.set((int)mAudioFileHandle.length());
            mRecordingStartRelativePosition.set(MillionSecondsToBytes(StartInMilliseconds));
            mAudioStatus.set(WsGlobal.WS_AUDIO_STATUS_RECORDING);
            this.mRecordingInsertMode = insertMode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ;
    }
    /**
     * Does nothing unless the file is open and recording. All bytes appended since startRecording
     * become one segment placed by AddNewSegment, the list is saved, and the job's duration is set
     * from the new total.
     */
    public void stopRecording()
    {
        if (mAudioFileHandle== null)
            return ;
        if (mAudioStatus.get()!= WsGlobal.WS_AUDIO_STATUS_RECORDING)
            return ;
        long lBytesRecorded = 0; // for calculate current position
        try
        {
            lBytesRecorded = mAudioFileHandle.length() - mRecordingStartFilePosition.get();
            // fill head
            WsPCMSegment newSeg = new WsPCMSegment();
            newSeg.mFileStartPosition = this.mRecordingStartFilePosition.get();
            newSeg.mRelativStartPosition = this.mRecordingStartRelativePosition.get();
            newSeg.mLength = lBytesRecorded;
            AddNewSegment(newSeg,this.mRecordingInsertMode);
            if (!this.SaveAudioSegInfo())
                throw new IOException("segment info not saved");
            m_job.mTIME_MS = (int)BytesToMillionSeconds(this.mTotalBytes.get());
            m_job.Dehydrate();

        } catch (IOException e) {
            e.printStackTrace();
        }finally
        {
            // Runs even when saving fails: the status is stopped, the file closed, and the
            // position moved just past the recorded audio, e.g. start 8000 plus 32000 recorded
            // bytes gives 40000.
            mAudioStatus.set(WsGlobal.WS_AUDIO_STATUS_STOPPED);
            this.CloseAudioFile();
            mFileCurrentRelativePosition.set(this.mRecordingStartRelativePosition.get() + lBytesRecorded);

        }
    }

    /**
     * Playback begins at the current logical position, which is remembered in
     * mPlayingStartRelativePosition; false when the file cannot be opened.
     */
    public boolean startPlaying()
    {
        OpenAudioFile();
        if (mAudioFileHandle == null)
            return false;
        mAudioStatus.set(WsGlobal.WS_AUDIO_STATUS_PLAYING);
        this.mPlayingStartRelativePosition.set(this.mFileCurrentRelativePosition.get());
        return true;

    }

    public void stopPlaying()
    {
        mAudioStatus.set(WsGlobal.WS_AUDIO_STATUS_STOPPED);
        CloseAudioFile();
    }


    /**
     * Integer division truncates; e.g. with mOneSecondBytes of 16000, both 24000 and 24010 bytes
     * give 1500 ms.
     */
    public long BytesToMillionSeconds(long nBytes)
    {
        return (nBytes * 1000/mOneSecondBytes);
    }

    /**
     * Rounds down to a multiple of 4; e.g. with mOneSecondBytes of 16000, 1234 ms gives 19744
     * bytes.
     */
    public long MillionSecondsToBytes(long lMillionSeconds)
    {
        return (((lMillionSeconds * mOneSecondBytes / 1000) / 4)*4);
    }

    /**
     * Adds HeadStartInMilliseconds to the recording start converted to ms.
     */
    public long getRecordingCurrentHeadPos(long HeadStartInMilliseconds )
    {
        return BytesToMillionSeconds(this.mRecordingStartRelativePosition.get()) + HeadStartInMilliseconds;
    }

    /**
     * Insert mode adds the argument to the existing total; overwrite takes the later of recording
     * start plus argument and the existing total. E.g. total 10000 ms, start 4000 ms, argument
     * 3000: overwrite gives max(7000, 10000) = 10000, insert gives 13000.
     */
    public long getRecordingTotalMillionSeconds(long recordingCurrentHeadPos )
    {
        if (this.mRecordingInsertMode)
            return BytesToMillionSeconds(this.mTotalBytes.get()) + recordingCurrentHeadPos;
        long termA = BytesToMillionSeconds(this.mRecordingStartRelativePosition.get()) + recordingCurrentHeadPos;

        long termB = BytesToMillionSeconds(this.mTotalBytes.get());
        return (termA>termB?termA:termB);
    }

}
