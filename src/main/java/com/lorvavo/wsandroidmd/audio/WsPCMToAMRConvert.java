/*
 * Converts a raw 16-bit PCM file into an AMR file. The input is wrapped in Android's
 * AmrInputStream, the AMR magic header is written, and then the encoded bytes are copied in 1 KB
 * chunks until read returns zero or less.
 */
package com.lorvavo.wsandroidmd.audio;

import android.media.AmrInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class WsPCMToAMRConvert {
	
	public static boolean ConvertPCM16ToAMR(File PCM16Pcm, File AmrFile)
	{
		try{
			
			FileInputStream fis = new FileInputStream(PCM16Pcm);
	    	AmrInputStream ais = new AmrInputStream(fis);
	    	
	    	// Any existing target is deleted first so the output starts empty. Any exception makes
	    	// the method return false instead of true.
	    	if ( AmrFile.exists() )
	    		AmrFile.delete();
	    	AmrFile.createNewFile();
	    	
	    	OutputStream os = new FileOutputStream( AmrFile );
	    	
	    	// AMR file header "#!AMR\n"
	    	os.write( 35 );
	    	os.write( 33 );
	    	os.write( 65 );
	    	os.write( 77 );
	    	os.write( 82 );
	    	os.write( 10 );
	    	
	    	byte[] b = new byte[1024];
	    	
	    	while ( true )
	    	{
	    		int n = ais.read(b);
	    		if ( n <= 0 )
	    			break;
	    		
	    		os.write( b, 0, n);
	    	}
	    	
	    	os.close();
	    	
		}catch (Exception ex)
		{
			return false;
		}
		
		return true;
	}
}
