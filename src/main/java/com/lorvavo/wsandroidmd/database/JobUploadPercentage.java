/*
 * Tracks how far one dictation's upload has got and pushes the figure to the job and the UI.
 * LoadUploadedInfo binds a job, resets every counter, reads the uploaded and total audio bytes,
 * and then calls CalculatePercentage. CalculatePercentage maps bytes onto 0..90 and reserves
 * 90..100 for the vox conversion and job-record steps flagged by m_convertedVoxFile and
 * m_uploadedJobRecord.
 */
package com.lorvavo.wsandroidmd.database;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.audio.WsPCMSegmentFile;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.webservice.FileUploadInfo;

public class JobUploadPercentage {
	public int m_jobNo;
	public WsTableDictation m_job = null;
	public long m_totalAudioBytes = 0;
	public long m_totalUploadedAudioBytes = 0;

	public long m_totalZipBytes = 0;
	public long m_totalUploadedZipBytes = 0;
	public boolean m_convertedVoxFile = false;
	public boolean m_uploadedJobRecord = false;
	
	public int m_percentage = 0;
	public boolean m_uploading = false;
	
	private void Initialize(){
		m_totalAudioBytes = 0;
		m_totalUploadedAudioBytes = 0;
		
		m_totalZipBytes = 0;
		m_totalUploadedZipBytes = 0;
		
		m_percentage = 0;
		m_uploading = false;
		
		m_convertedVoxFile = false;
		m_uploadedJobRecord = false;
	}
	
	public void LoadUploadedInfo(WsTableDictation job){
		m_job = job;
		m_jobNo = (int)(m_job.mRowid);
		
		Initialize();
		
		CheckAudioUploadedBytes();
		
		CalculatePercentage();
	}
	
	public void CalculatePercentage(){
		float calPercentage = 0;
		
		long totalUploadBytes = m_totalUploadedAudioBytes + m_totalUploadedZipBytes;	
		long totalBytes = m_totalAudioBytes + m_totalZipBytes;
		
		// With no bytes known, it returns before SetUploadPercentage, so the job and UI keep their
		// previous value.
		if(totalBytes < 1){
			m_percentage = 0;
			return;
		}
		
		// Integer division truncates before the float store. For example, 985 of 1000 bytes gives
		// 98, which is snapped to 100, while 500 of 1000 gives 50, scaled to 45.
		calPercentage = (totalUploadBytes * 100 / totalBytes);
		
		if(calPercentage >= 98)
		{
			calPercentage = 100;
		}
		
		// the upload itself counts up to 90%, the vox conversion and job record make up the rest
		if(calPercentage >= 100){
			if(m_convertedVoxFile){
				if(m_uploadedJobRecord == false){
					calPercentage = 95;
				}			
			}else{
				calPercentage = 90;
			}
		}else{
			calPercentage = (int)(calPercentage*0.9); 
		}
		
		m_percentage = (int)calPercentage;
		m_job.SetUploadPercentage(m_percentage);
		WsAndroidMDApplication.mSyncWithServe.JustUpdateResultsInUi();
	}
	
	public void CheckAudioUploadedBytes()
	{
		FileUploadInfo uploadInfo = new FileUploadInfo(m_jobNo, true);
				
		uploadInfo.LoadUploadInfo();
		
		m_totalUploadedAudioBytes = uploadInfo.mUploadedServerBytes;
		
		WsPCMSegmentFile segmentFile = new WsPCMSegmentFile();
		
		segmentFile.JustLoadTotalBytes(m_jobNo);
		
		// The WAV header is added to the segment bytes; for example, 1,000,000 bytes of PCM count
		// as 1,000,044.
		m_totalAudioBytes = segmentFile.mTotalBytes.get() + WsGlobal.WAV_HEADER_SIZE;
	}
}
