/*
 * Plain mutable holder pairing an audio file name with its length; the constructor starts them as
 * null and zero.
 */
package com.lorvavo.wsandroidmd.webservice;

public class AudioUploadInfo
{
	public String mAudioFileName;
	public int mAudioLength;
	
	public AudioUploadInfo()
	{
		mAudioFileName = null;
		mAudioLength = 0;
	}
	
	
}
