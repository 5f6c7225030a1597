package com.lorvavo.wsandroidmd.webservice;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.storage.WsStorage;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

public class FileUploadInfo 
{
	public int mJobNo;
	private boolean mAudioFile;  //Audio file or Attach file

	public String mUploadedServerTempAudioFileName;  ///<-- Uploaded to MobServer 
	public int mUploadedServerBytes;				 ///<-- Uploaded to MobServer

	public FileUploadInfo(int inJobNo, boolean isAudiofile)
	{
		mUploadedServerTempAudioFileName = null;
		mUploadedServerBytes = 0;

		mJobNo = inJobNo;
		mAudioFile = isAudiofile;
	}
	
	//return value: whether the upload information file could be read
	//         false, there is no readable upload information file
	//         true, the upload information was loaded (it may be empty)
	public boolean LoadUploadInfo()
	{
		RandomAccessFile uploadFile = null;
	
		try
		{
			File uploadFileName = null;
			
			WsStorage wsStorage = WsAndroidMDApplication.mWsStorage;
			if(mAudioFile)
				uploadFileName = wsStorage.getJobUploadInfoFile(mJobNo);
			else
				uploadFileName = wsStorage.getJobUploadInfoAttachFile(mJobNo);
			
			if(uploadFileName == null)
			{
				return false;
			}
			
			//No upload info saved yet
			if(uploadFileName.isFile() == false)
			{
				return false;
			}
		
			//Open Upload Info File
			uploadFile = new RandomAccessFile(uploadFileName, "r");
		
			mUploadedServerTempAudioFileName = null;
			mUploadedServerBytes = 0;
			try
			{
				//Read file name
				mUploadedServerTempAudioFileName = uploadFile.readLine();
				//Read upload byte
				mUploadedServerBytes = uploadFile.readInt();
			}
			catch(EOFException e)
			{
				//Upload info can be empty
			}
			uploadFile.close();
			return true;
		}
		catch(Exception e)
		{
			if(uploadFile != null)
			{
				try
				{
					uploadFile.close();
				}
				catch(Exception closeException)
				{
					
				}
			}
			//Something wrong
			return false;
		}
		catch(Throwable e)
		{
			if(uploadFile != null)
			{
				try
				{
					uploadFile.close();
				}
				catch(Exception closeException)
				{
					
				}
			}
			throw e;
		}
	}
	
	public void SaveUploadInfo()
	{
		RandomAccessFile uploadFile = null;
		try
		{
			File uploadFileName = null;
			WsStorage wsStorage = WsAndroidMDApplication.mWsStorage;
			if(mAudioFile)
				uploadFileName = wsStorage.getJobUploadInfoFile(mJobNo);
			else
				uploadFileName = wsStorage.getJobUploadInfoAttachFile(mJobNo);
			
			if(uploadFileName == null)
				return;
			
			if(uploadFileName.isFile() == true)
				uploadFileName.delete();
			uploadFile = new RandomAccessFile(uploadFileName, "rw");
			
			//Audio upload order is sequence  (mUploadedServerTempAudioFileName, mUploadedServerBytes) 
			uploadFile.writeBytes(mUploadedServerTempAudioFileName);
			uploadFile.write('\n');
			uploadFile.writeInt(mUploadedServerBytes);

			uploadFile.close();
			
		}
		catch(Exception e)
		{
			if(uploadFile != null)
			{
				try
				{
					uploadFile.close();
				}
				catch(Exception closeE)
				{
					
				}
				
			}
		}
		catch(Throwable e)
		{
			if(uploadFile != null)
			{
				try
				{
					uploadFile.close();
				}
				catch(Exception closeE)
				{
					
				}
				
			}
			throw e;
		}
	}

	
	
	/**
     * Called when this object is no longer in use. 
     */
    @Override
    protected void finalize() throws Throwable 
    {
    	super.finalize();
    }

	
}
