package com.lorvavo.wsandroidmd.storage;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Reads and edits audio files in two layouts. One starts with AMR_MAGIC_HEADER followed by fixed
 * 32-byte frames. In the other, the first int is the offset of a box holding the frames. Each
 * frame lasts 20 ms.
 */
public class WsAMRFile {
   private final byte[] tempBuffer = new byte[32];
   private static byte[] AMR_MAGIC_HEADER = new byte[]{(byte)35, (byte)33, (byte)65, (byte)77, (byte)82, (byte)10};
   private static byte[] AMR_MAGIC_MOOV = new byte[]{(byte)0, (byte)0, (byte)0, (byte)8, (byte)109, (byte)111, (byte)111, (byte)118};
   private static final int OneFrameMillionSeconds = 20;
   private static final int frame_size = 32;
   private static final int Header_Empty_Frame = 32;

   protected void finalize() throws Throwable {
      super.finalize();
   }

   /**
    * Integer division runs first, so partial frames are dropped: 1000 ms gives 50 frames, or 1600
    * bytes, and 30 ms gives 32 bytes.
    */
   public static long MillionSecondsToBytes(long millisecond) {
      return millisecond / OneFrameMillionSeconds * frame_size;
   }

   /**
    * Returns 0 when the file is missing or any read fails.
    */
   public long getAMRTotalFrames(int jobid, int subseqnumber) {
      RandomAccessFile file = null;

      try {
         File amrFile = WsAndroidMDApplication.mWsStorage.getJobFileWithSubseqnumber(jobid, subseqnumber);
         if(!amrFile.isFile()) {
            return 0L;
         }

         long length = amrFile.length();
         file = new RandomAccessFile(amrFile, "rw");
         file.seek(0L);
         boolean file_no_moov = true;

         // file_no_moov stays true only when all six leading bytes match AMR_MAGIC_HEADER.
         for(int i = 0; i < 6; ++i) {
            byte b = file.readByte();
            if(b != AMR_MAGIC_HEADER[i]) {
               file_no_moov = false;
               break;
            }
         }

         if(file_no_moov) {
            // The header-only layout is 6 header bytes and then frames, so a 3206-byte file holds
            // 100 frames.
            return (length - 6L) / frame_size;
         }

         // The first int points to the moov box; its size, less the box header, holds the frames,
         // the first 32 of which are empty.
         file.seek(0L);
         int moovOffset = file.readInt();
         file.seek(moovOffset);
         int moovSize = file.readInt();
         return (long)((moovSize - 8) / frame_size) - Header_Empty_Frame;
      } catch (Exception e) {
         return 0L;
      } finally {
         if(file != null) {
            try {
               file.close();
            } catch (Exception e) {
               ;
            }
         }
      }
   }

   public void truncateAMRFile(int jobid, int subseqnumber, long ntruncateframe) {
      RandomAccessFile file = null;

      try {
         File amrFile = WsAndroidMDApplication.mWsStorage.getJobFileWithSubseqnumber(jobid, subseqnumber);
         if(!amrFile.isFile()) {
            return;
         }

         long length = amrFile.length();
         file = new RandomAccessFile(amrFile, "rw");
         file.seek(0L);
         boolean file_no_moov = true;

         for(int i = 0; i < 6; ++i) {
            byte b = file.readByte();
            if(b != AMR_MAGIC_HEADER[i]) {
               file_no_moov = false;
               break;
            }
         }

         long newLength;
         if(file_no_moov) {
            newLength = ntruncateframe * frame_size + 6L;
            // The new length is clamped to the current length, so truncating never grows the file.
            if(newLength > length) {
               newLength = length;
            }

            file.setLength(newLength);
            return;
         }

         file.seek(0L);
         int moovOffset = file.readInt();
         file.seek(moovOffset);
         // Keeps the 8-byte box header, the empty leading frames and ntruncateframe frames. For
         // example, moovOffset 100 and 10 frames give 108 + WS_AUDIO_AMR_HEADER_EMPTY_FRAME_SIZE +
         // 320.
         newLength = (long)(moovOffset + 8 + WsGlobal.WS_AUDIO_AMR_HEADER_EMPTY_FRAME_SIZE) + ntruncateframe * frame_size;
         if(newLength > length) {
            newLength = length;
         }

         // The pointer still sits at moovOffset, so the box header is rewritten in place. Its size
         // int is then overwritten with the distance from moovOffset to the new end.
         file.setLength(newLength);
         file.write(AMR_MAGIC_MOOV);
         file.seek(moovOffset);
         file.writeInt((int)newLength - moovOffset);
      } catch (Exception e) {
         ;
      } finally {
         if(file != null) {
            try {
               file.close();
            } catch (Exception e) {
               ;
            }
         }
      }
   }

   /**
    * Moves every frame from splitframe on into the file for newsubseqnum, which always gets the
    * header-only layout. The old file is then cut down to splitframe frames. A failure before that
    * final truncation leaves the old file unchanged.
    */
   public void splitAMR(int jobid, int oldsubseqnum, long splitframe, int newsubseqnum) {
      RandomAccessFile file = null;
      RandomAccessFile newfile = null;

      try {
         WsStorage storage = WsAndroidMDApplication.mWsStorage;
         File oldAmrFile = storage.getJobFileWithSubseqnumber(jobid, oldsubseqnum);
         if(!oldAmrFile.isFile()) {
            return;
         }

         long length = oldAmrFile.length();
         file = new RandomAccessFile(oldAmrFile, "rw");
         file.seek(0L);
         boolean file_no_moov = true;

         for(int i = 0; i < 6; ++i) {
            byte b = file.readByte();
            if(b != AMR_MAGIC_HEADER[i]) {
               file_no_moov = false;
               break;
            }
         }

         long startOffset;
         long totalFrames;
         if(file_no_moov) {
            startOffset = splitframe * frame_size + 6L;
            totalFrames = (length - 6L) / frame_size;
         } else {
            file.seek(0L);
            int moovOffset = file.readInt();
            file.seek(moovOffset);
            totalFrames = (long)((file.readInt() - 8) / frame_size) - Header_Empty_Frame;
            if(splitframe >= totalFrames) {
               return;
            }

            // Skips the 8-byte box header.
            moovOffset += 8;
            startOffset = (long)(moovOffset + WsGlobal.WS_AUDIO_AMR_HEADER_EMPTY_FRAME_SIZE) + splitframe * frame_size;
         }

         if(startOffset >= length) {
            return;
         }

         File newAmrFile = storage.getJobFileWithSubseqnumber(jobid, newsubseqnum);
         newfile = new RandomAccessFile(newAmrFile, "rw");
         // Clears any earlier content of the target file.
         newfile.setLength(0L);
         newfile.write(AMR_MAGIC_HEADER);
         file.seek(startOffset);
         long copyBytes = (totalFrames - splitframe) * frame_size;

         // Copies byte by byte. Reaching the end of the old file early throws, which skips the
         // truncation.
         for(long copied = 0L; copied < copyBytes; ++copied) {
            byte b = file.readByte();
            newfile.writeByte(b);
         }

         // Both handles are closed before truncateAMRFile reopens the old file; closing them again
         // in finally has no effect.
         file.close();
         newfile.close();
         this.truncateAMRFile(jobid, oldsubseqnum, splitframe);
      } catch (Exception e) {
         ;
      } finally {
         if(file != null) {
            try {
               file.close();
            } catch (Exception e) {
               ;
            }
         }

         if(newfile != null) {
            try {
               newfile.close();
            } catch (Exception e) {
               ;
            }
         }
      }
   }

   public static long MillionSecondsToFrames(long millisecond) {
      return millisecond / OneFrameMillionSeconds;
   }

   public static long framesToMillionSeconds(long frames) {
      return OneFrameMillionSeconds * frames;
   }

   /**
    * 100 bytes give 3 whole frames, which is 60 ms.
    */
   public static long bytesToMillionSeconds(long bytes) {
      return bytes / frame_size * OneFrameMillionSeconds;
   }
}
