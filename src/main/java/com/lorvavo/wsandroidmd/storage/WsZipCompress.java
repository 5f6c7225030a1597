/*
 * Packs a job's photo files into one zip archive. LoadJobAttachFiles must run first: it gathers
 * existing photos from slots 0 to 4 and sets the target zip path, returning true only when at
 * least one photo was found. zip then writes every gathered file into that archive and reports
 * whether all of it succeeded.
 */
package com.lorvavo.wsandroidmd.storage;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WsZipCompress 
{
	private final static int BUFFER = 2048;
	private ArrayList<File> m_attachFilesArray;
	private File m_zipFile;
	
	public WsZipCompress()
	{
		m_attachFilesArray = new ArrayList<File>();
	}
	
	public boolean LoadJobAttachFiles(int a_jobNo)
	{
		boolean fileWasCreated=false;
		try
		{
			m_attachFilesArray.clear();
			WsStorage storage = WsAndroidMDApplication.mWsStorage;
		
			int photoNo;
			for(photoNo=0; photoNo<5; photoNo++)
			{
				File photoFile = storage.getJobPhotoFileName(a_jobNo,photoNo);
				if(photoFile==null || (photoFile.isFile()==false))
					continue;
				m_attachFilesArray.add(photoFile);
			}
			
			// The path is set even when no photos exist, so a later zip call would write an
			// archive with no entries.
			m_zipFile = storage.getJobZipFileName(a_jobNo);
			if(m_attachFilesArray.size() > 0)
				fileWasCreated=true;
		}
		catch(Exception exp)
		{
		}
		return fileWasCreated;
	}
	
	public boolean zip()
	{
		boolean zipWasCreated=true;
		ZipOutputStream out = null;
		try
		{
			// Any earlier archive is deleted so the output fully replaces it.
			if(m_zipFile.isFile())
			{
				m_zipFile.delete();
			}
			
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(m_zipFile);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];
			
			int fileNo;
			for(fileNo=0; fileNo<m_attachFilesArray.size(); fileNo++)
			{	
				try
				{
					File inputFile = m_attachFilesArray.get(fileNo);
					FileInputStream fi = new FileInputStream(inputFile);
					origin = new BufferedInputStream(fi,BUFFER);
					String filePath = inputFile.getAbsolutePath();
					// Entries are named by list position plus the file's extension, with .wsi
					// turned into .png; the second file "x/b.wsi" becomes "2.png". A path with no
					// dot makes substring throw, which fails the zip.
					int dotIndex = filePath.lastIndexOf(".");
					String fileExt = filePath.substring(dotIndex);
					if(fileExt.compareToIgnoreCase(".wsi")==0)
						fileExt = ".png";
					ZipEntry entry = new ZipEntry(Integer.toString(fileNo+1) + fileExt);
					out.putNextEntry(entry);
					int count;
					while((count=origin.read(data,0,BUFFER)) != -1)
						out.write(data,0,count);
					origin.close();
					origin = null;
				}
				catch(Exception exp)
				{
					if(origin != null)
						origin.close();
					origin=null;
					// One unreadable file stops the loop, but the archive is still closed below,
					// leaving a partial zip on disk while false is returned.
					zipWasCreated=false;
					break;
				}
				finally
				{
					if(origin != null)
						origin.close();
					origin=null;
				}
			}
			// a failure while finishing the archive counts as a failed zip
			out.close();
			out = null;
		}
		catch(Exception exp)
		{
			zipWasCreated=false;
		}
		finally
		{
			// This only closes the stream when the normal close was not reached, and any error it
			// raises is ignored.
			try
			{
				if(out != null)
					out.close();
			}
			catch(Exception exp)
			{
			}
			out=null;
		}
		return zipWasCreated;
	}
}
