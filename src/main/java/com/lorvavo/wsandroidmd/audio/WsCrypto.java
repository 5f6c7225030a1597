/*
 * Derives a 32-entry key table from a hash of the device ID and uses it to scramble byte buffers
 * in place and reverse that. Encryption and Decryption both call EncryptKey first; it fills the
 * shared static Key array once and sets the flag so later calls reuse it. Each byte's key slot is
 * its stream position modulo 32, so chunked calls match one whole call when each chunk passes its
 * own starting position.
 */
package com.lorvavo.wsandroidmd.audio;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;

public class WsCrypto {
    private static boolean fillKeyValues = false;

    private static long Key[] = new long[32];

	public static void EncryptKey()
	{
        if (fillKeyValues) return;
        final long KeyValue = 1294560259L;
        final long KeyXorValue = 1231654981L;
        final long KeyIncrementValue = 395457L;
        int i = 0;
        long nBegin = KeyValue;
        
        
        if(WsAndroidMDApplication.mDeviceIDForKey != null)
        {
        	// hash the last characters of the device ID
        	byte arr[] = WsAndroidMDApplication.mDeviceIDForKey.getBytes();
        	long nProduct = 0;
        	int j = 0;
        	int k = arr.length - 1;
        	while(k >= 0)
        	{
        		// Multiplies the running value by 17 and adds the byte, walking backward from the
        		// last character.
        		nProduct += (nProduct<<4) + arr[k];
            	j++;

            	// Stops after twelve bytes, so only the ID's last twelve characters count.
            	if (j > 11) break;
            	k--;
        	}
        	// A non-positive result, as from an empty ID or overflow, falls back to the fixed
        	// seed.
        	if (nProduct > 0) 
        		nBegin = nProduct;
        	else 
        		nBegin = KeyValue;        	
        }
        long nXor = KeyXorValue;
        while (i < 32)
        {
            long value = nBegin ^ nXor;
            // Each pass splits the XORed value into the part above bit 24 and three lower bytes,
            // stored in slot order 1, 3, 2, 0.
            Key[i + 1] = value >> 24;
            value -= (Key[i + 1] << 24);
            Key[i + 3] = value >> 16;
            value -= (Key[i + 3] << 16);
            Key[i + 2] = value>>8;
            Key[i + 0] = value - (Key[i + 2] << 8);
            // The mask drops by 395457 plus i, where i is 0, 4, 8 and so on.
            nXor -= KeyIncrementValue + i;
            i += 4;
        }//while
        fillKeyValues = true;
	}
	
	public static void Encryption(byte[] data, int nOffset, int nCount, int nPosition)
	{		
		 // Clamps the count so the loop stays inside the array.
		 if (nCount > data.length - nOffset) 
	            nCount = data.length - nOffset;
		 
		 EncryptKey();
		 
		 int nKeyPos = (nPosition) % 32;           
         int n = nOffset;
         byte encValue;
         while (n < nOffset + nCount)
         {
             // Slot 0 leaves the byte unchanged in both directions.
             if (nKeyPos > 0)
             {
            	 // For example, position 35 gives slot 3: XOR with Key[3], then add 16, wrapping
            	 // past 255.
            	 long nValue = (long)(data[n] ^ Key[nKeyPos]) + nKeyPos * 3 + 7;
            	 if (nValue > 255)
            		 nValue -= 256;
               encValue = (byte)nValue;
               data[n] = encValue;
               }
               
               else data[n] = data[n];

               nKeyPos++;
               if (nKeyPos >= 32)
                   nKeyPos = 0;
               n++;
         }
	}
	
	 public static void Decryption(byte[] buffer, int index, int count, long position)
	 {
		  if (count > buffer.length - index)
			{
                count = (int)(buffer.length - index);
            }
		  EncryptKey();
		  
		  int nKeyPos = (int)position % 32;
		  int n = index;
		  long nValue;
		  while (n < (index + count))
         {
               if (nKeyPos > 0)
               {
            	   // Subtracts the same 3*slot+7 offset, then XORs with the key; the low eight
            	   // bits give back the original byte.
            	   nValue = (buffer[n] - ((3 * nKeyPos) + 7)& 0xFF) ^ Key[nKeyPos];
                 buffer[n] = (byte)(nValue & 0xFF);
               }
               else
               {
                 buffer[n] = buffer[n];
               }

               nKeyPos++;
               if (nKeyPos >= 32)
                   nKeyPos = 0;
              
                  n++;
         }//while
	 }//decryption		
}
