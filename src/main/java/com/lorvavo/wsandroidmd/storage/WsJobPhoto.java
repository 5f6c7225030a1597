/*
 * Collects a job's existing photo files from up to five numbered slots in the application-wide
 * storage, and can drop one of them by its photo ID. LoadJobPhotos rebuilds the list,
 * jobPhotoFileList hands out that same list object, and RemovePhotoFile changes only the list
 * entry.
 */
package com.lorvavo.wsandroidmd.storage;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;

import java.io.File;
import java.util.ArrayList;

public final class WsJobPhoto
{
	private ArrayList<File> m_photoArray;
	
	public WsJobPhoto()
	{
		m_photoArray = new ArrayList<File>();
	}
	
	public void LoadJobPhotos(int a_jobNo)
	{
		try
		{
			m_photoArray.clear();
			WsStorage storage = WsAndroidMDApplication.mWsStorage;
		
			int photoNo;
			for(photoNo=0; photoNo<5; photoNo++)
			{
				File photoFile = storage.getJobPhotoFileName(a_jobNo,photoNo);
				// Empty slots and paths that are not regular files are skipped, so list positions
				// need not match slot numbers.
				if(photoFile==null || (photoFile.isFile()==false))
					continue;
				m_photoArray.add(photoFile);
			}
		}
		catch(Exception exp)
		{
		}
	}
	
	public ArrayList<File> jobPhotoFileList()
	{
		return m_photoArray;
	}
	
	public void RemovePhotoFile(int a_photoID)
	{
		WsStorage storage = WsAndroidMDApplication.mWsStorage;

		int photoNo;
		int photoIndex = -1;
		for(photoNo=0; photoNo<m_photoArray.size(); photoNo++)
		{
			File photoFile = m_photoArray.get(photoNo);
			int fileID = storage.getPhotoFilePhotoID(photoFile);
			// Only the first file with a matching ID is removed; an unknown ID leaves the list
			// unchanged.
			if(fileID==a_photoID)
			{
				photoIndex = photoNo;
				break;				
			}
		}
		if(photoIndex>=0)
			m_photoArray.remove(photoIndex);
	}
}
