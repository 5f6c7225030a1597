package com.lorvavo.wsandroidmd.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Maps a local job id to its file names: job<id>.seg, .spm, .wwa, .wup, .wat and
 * job<id>_<sub>.wsa. For example, job 7 with sub 2 gives job7_2.wsa.
 */
public final class WsStorage {
   private static final String TAG = "lorvavo";
   Context mContext;
   public static String wsFolder = "Android/data/com.lorvavo.androidmd/files/";

   public WsStorage(Context context) {
      this.mContext = context;
   }

   protected void finalize() throws Throwable {
      super.finalize();
   }

   /**
    * The job's .wwa file decides the directory. External storage is used when only the external
    * copy exists, or when it is at least as large as the internal one. Otherwise the app's
    * internal files directory is used. Every job file getter resolves its directory through this
    * choice. Returns null on any exception.
    */
   private File getJobAudioDataFileDir(int mvLocalJobId) {
      try {
         File internalDir = this.mContext.getFilesDir();
         File sdCard = Environment.getExternalStorageDirectory();
         File jobExternalFileDir = new File(sdCard, wsFolder);
         File WsJobFileInternal = new File(internalDir, String.format("job%d.wwa", mvLocalJobId));
         File WsJobFileExternal = new File(jobExternalFileDir, String.format("job%d.wwa", mvLocalJobId));
         if(WsJobFileExternal.exists()) {
            if(!WsJobFileInternal.exists()) {
               return jobExternalFileDir;
            } else if(WsJobFileInternal.length() > WsJobFileExternal.length()) {
               return internalDir;
            } else {
               return jobExternalFileDir;
            }
         } else {
            return internalDir;
         }
      } catch (Exception e) {
         Log.e(TAG, e.getMessage());
         return null;
      }
   }

   /**
    * Returns null when the chosen directory cannot be written or the lookup throws.
    */
   public File WsJobFileDir(int mvLocalJobId) {
      File WsJobFileDir;
      try {
         WsJobFileDir = this.getJobAudioDataFileDir(mvLocalJobId);
         if(!WsJobFileDir.canWrite()) {
            return null;
         }

         if(!WsJobFileDir.isDirectory()) {
            WsJobFileDir.mkdirs();
         }

         return WsJobFileDir;
      } catch (Exception e) {
         Log.e(TAG, e.getMessage());
         return null;
      }
   }

   public File getJobSegInfoFile(int mvLocalJobId) {
      try {
         File dir = this.WsJobFileDir(mvLocalJobId);
         File WsFile = new File(dir, String.format("job%d.seg", mvLocalJobId));
         return WsFile;
      } catch (Exception e) {
         return null;
      }
   }

   public File getJobPCMSegInfoFile(int mvLocalJobId) {
      try {
         File dir = this.WsJobFileDir(mvLocalJobId);
         File WsFile = new File(dir, String.format("job%d.spm", mvLocalJobId));
         return WsFile;
      } catch (Exception e) {
         return null;
      }
   }

   public File getJobWavFile(int mvLocalJobId) {
      try {
         File dir = this.WsJobFileDir(mvLocalJobId);
         File WsFile = new File(dir, String.format("job%d.wwa", mvLocalJobId));
         return WsFile;
      } catch (Exception e) {
         return null;
      }
   }

   public File getJobUploadInfoFile(int mvLocalJobId) {
      try {
         File dir = this.WsJobFileDir(mvLocalJobId);
         File WsFile = new File(dir, String.format("job%d.wup", mvLocalJobId));
         return WsFile;
      } catch (Exception e) {
         return null;
      }
   }

   public File getJobUploadInfoAttachFile(int mvLocalJobId) {
      try {
         File dir = this.WsJobFileDir(mvLocalJobId);
         File WsFile = new File(dir, String.format("job%d.wat", mvLocalJobId));
         return WsFile;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * A null directory from WsJobFileDir yields just the relative file name rather than null.
    */
   public File getJobFileWithSubseqnumber(int mvLocalJobId, int subseqnumber) {
      try {
         File dir = this.WsJobFileDir(mvLocalJobId);
         File WsFile = new File(dir, String.format("job%d_%d.wsa", mvLocalJobId, subseqnumber));
         return WsFile;
      } catch (Exception e) {
         return null;
      }
   }
}
