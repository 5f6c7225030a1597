/*
 * Compile-time constants shared across the app: job status codes for the server and for the local
 * database, activity request and result codes, audio and upload parameters, setting-table ids and
 * default tab labels. All fields are static final, so none change at run time. Sentinel values
 * such as missing storage or empty row ids are negative, so they cannot clash with counts or
 * database row ids. The single method, getUploadRetCodeString, turns an upload return code into
 * display text.
 */
package com.lorvavo.wsandroidmd.constant;

public class WsGlobal {
	
	public static final boolean Lorvavo_Logo = true;
	
	/**
	 * Server-side job states 0..4. The local database uses its own numbering
	 * (WS_JOB_LOCAL_STATUS_*), so the two sets must not be mixed: 1 is DRAFT here but OUTBOX
	 * locally.
	 */
	public static final int WS_SERVER_JOB_STATUS_NORMAL = 0;
	public static final int WS_SERVER_JOB_STATUS_DRAFT = 1;
	public static final int WS_SERVER_JOB_STATUS_OUTBOX = 2;
	public static final int WS_SERVER_JOB_STATUS_COMPLETED = 3;
	public static final int WS_SERVER_JOB_STATUS_DELETED = 4;
	
	public static final int WS_JOB_MINIMUM_JOB_LENGTH = 1000;
	public static final int WS_JOB_MAXIMUM_NUMBER_OF_PHOTOS = 5;
    /**
     * Both codes are negative, so they stay apart from any photo count from 0 up to
     * WS_JOB_MAXIMUM_NUMBER_OF_PHOTOS.
     */
    public static final int WS_MAXIMUM_NUMBER_OF_PHOTOS_REACHED = -2;
    public static final int WS_USB_STORAGE_NOT_AVAILABLE = -1;
	
	/**
	 * Size in bytes of a standard PCM WAV header. JobUploadPercentage adds it to the raw segment
	 * byte count to get the full audio file size.
	 */
	public static final int WAV_HEADER_SIZE = 44;
	public static final int WS_AUDIO_INTERVAL_TICKS = 30;
	
	public static final int WS_AUDIO_RECORDING_QUALITY_NORMAL = 0;
	public static final int WS_AUDIO_RECORDING_QUALITY_MEDIUM = 1;
	public static final int WS_AUDIO_RECORDING_QUALITY_HIGH = 2;

	/**
	 * Request codes (WS_ACTIVITY_*) and result codes (WS_ACTIVITY_RESULT_*) share one number
	 * range. Android reports them in separate arguments, so equal values such as 1 for WSANDROIDMD
	 * and RESULT_DRAFT do not conflict.
	 */
	public static final int WS_ACTIVITY_WSANDROIDMD = 1;
	public static final int WS_ACTIVITY_RESULT_DRAFT = 1;
	public static final int WS_ACTIVITY_RESULT_SEND = 2;
	public static final int WS_ACTIVITY_RESULT_DELETE = 3;
	public static final int WS_ACTIVITY_RESULT_PROFILE = 4;
	public static final int WS_ACTIVITY_RESULT_CREATE_NEW_DICTATION = 5;
	
	public static final int WS_ACTIVITY_SETTING = 6;
	public static final int WS_ACTIVITY_RECORDVIEW = 7;
	public static final int WS_ACTIVITY_JOBPROFILE = 8;
	public static final int WS_ACTIVITY_BARCODE_SCAN = 10;
	public static final int WS_ACTIVITY_PATIENT_INFO = 21;
	
	// database connection
	public static final String DATABASE_NAME_CIPHER = "wsmd_sql.db";
	public static final String DATABASE_NAME_PLAIN = "winscribemd.rdb";
	public static final String EncryptedKey = "YOUR_ENCRYPTION_KEY";

	//status of dictation/job in db 
	public static final int WS_JOB_LOCAL_STATUS_DRAFT = 0;
	public static final int WS_JOB_LOCAL_STATUS_OUTBOX = 1;
	public static final int WS_JOB_LOCAL_STATUS_SENT = 2;
	public static final int WS_JOB_LOCAL_STATUS_DELETED = 3;
	
	//audio file play status 
	public static final int WS_AUDIO_STATUS_STOPPED = 0;
	public static final int WS_AUDIO_STATUS_PLAYING = 1;
	public static final int WS_AUDIO_STATUS_RECORDING = 2;

	//table update type
	public static final int TableUpdating_TableType_SCHEDULE = 0;
	/**
	 * These values 0..7 are stored in the tabletype column of the tableUpdating table that
	 * DatabaseHelper creates.
	 */
	public static final int TableUpdating_TableType_CENSUS = 1;
	public static final int TableUpdating_TableType_PATIENT = 2;
	public static final int TableUpdating_TableType_WORKTYPE = 3;
	public static final int TableUpdating_TableType_DEPARTMENT = 4;
	public static final int TableUpdating_TableType_DEPTWORKTYPE = 5;
	public static final int TableUpdating_TableType_DOCTOR = 6;
	public static final int TableUpdating_TableType_DOCTORDEPT = 7;
	
	//online, offline, undetermined 
	public static final int WS_ONLINE_off = 0;
	public static final int WS_ONLINE_on = 1;
	public static final int WS_ONLINE_undetermined = 2;

	//network connection
	public static final int WS_NETWORK_CONNECTION_WIFI_ONLY = 0;
	public static final int WS_NETWORK_CONNECTION_ALL_AVAILABLE = 1;
	
	//audio profiling
	public static final int WS_PROFILING_NONE = 0;
	public static final int WS_PROFILING_PRIOR_RECORDING = 1;
	public static final int WS_PROFILING_AFTER_RECORDING = 2;
	
	/**
	 * Default labels for the Schedule, Census and Jobs tabs and their sub-lists. Each has a
	 * matching SETTING_ID_SERVER_RENAME_* id further down, under which a server-supplied label can
	 * replace it.
	 */
	public static final String DEFAULT_NAME_SCHEDULE = "Schedule";
	public static final String DEFAULT_NAME_CENSUS = "Census";
	public static final String DEFAULT_NAME_CENSUS_MYPATIENTS = "My Patients";
	public static final String DEFAULT_NAME_CENSUS_DEPTPATIENTS = "Dept Patients";
	public static final String DEFAULT_NAME_CENSUS_ALLPATIENTS = "All Patients";
	public static final String DEFAULT_NAME_JOBS = "Jobs";
	public static final String DEFAULT_NAME_JOBS_TODO = "To Do";
	public static final String DEFAULT_NAME_JOBS_DRAFT = "Draft";
	public static final String DEFAULT_NAME_JOBS_OUTBOX = "Outbox";
	public static final String DEFAULT_NAME_JOBS_SENT = "Sent";
	
	/**
	 * Each AMR frame is 32 bytes and covers 20 ms, so one second is 50 frames or 1600 bytes.
	 * Dividing a byte count by 32 and multiplying by 20 gives the duration in ms.
	 */
	public static final int WS_AUDIO_AMR_FRAME_BYTES_SIZE = 32;
	public static final int WS_AUDIO_AMR_HEADER_EMPTY_FRAME_SIZE = 1024;
	public static final int WS_AUDIO_AMR_ONE_FRAME_MILLIONS_SECONDS = 20; //20 milliseconds frame
	
	/**
	 * Negative sentinel row ids. AUTOINCREMENT row ids are positive unless set explicitly, so
	 * -1000 and -1001 cannot be taken for a stored dictation. WsTable's unstored default is -1, a
	 * different value.
	 */
	public static final int WS_JOB_EMPTY_ROWID = -1000;
	public static final int WS_JOB_SERVER_ROWID = -1001;
	
	//number of days to refresh the lookup tables
	public static final int WS_LOOKUP_TABLE_REFRESH_INTERVAL = 15;
	
	/**
	 * The dictation table's UploadRetCode column defaults to 0, which matches UNDEFINED. Success
	 * is 100, well apart from the failure codes 2..7.
	 */
	public static final int WS_JOB_UPLOAD_SUCCESSFUL = 100;
	public static final int WS_JOB_UPLOAD_RETCODE_UNDEFINED = 0;
	public static final int WS_JOB_UPLOAD_RETCODE_BEING_UPLOAD = 1;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_AUDIOFILE_FAILED = 2;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_ATTACHFILE_FAILED = 3;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD3_FAILED = 4;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD4_FAILED = 5;
	public static final int WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_FAILED = 6;
	
	/**
	 * Continues the return-code sequence at 7, and getUploadRetCodeString maps it like the others.
	 */
	public static final int WS_JOB_FAIL_CONVERT_UPLOAD_AUDIO_FILE_TO_VOXFILE = 7;
	
	///Settings table in db
	public static final int SETTING_ID_DEPARTMENT = 10;
	/**
	 * Local setting ids, mostly spaced by ten (41 sits between 40 and 50). The setting table's
	 * S_ID column identifies rows by these ids. Server-derived ids below start at 1010, above the
	 * local maximum of 190, so the two ranges do not overlap.
	 */
	public static final int SETTING_ID_WORKTYPE = 20;
	public static final int SETTING_ID_CONFIRM_DELETE = 30;
	public static final int SETTING_ID_CONFIRM_END_JOB = 40;
	public static final int SETTING_ID_CONFIRM_BACKGROUND_RECORDING = 41;
	public static final int SETTING_ID_BEEP_FOR_RECORDING = 50;
	public static final int SETTING_ID_DOCTOR_NAME = 60;
	public static final int SETTING_ID_DOCTOR_ID = 70;
	public static final int SETTING_ID_DOCTOR_PASSWORD = 80;
	public static final int SETTING_ID_URL = 90;
	public static final int SETTING_ID_NETWORK_CONNECTION = 100;
	public static final int SETTING_ID_RECORDING_QUALITY = 110;
	public static final int SETTING_ID_MAX_SEARCH_RECORDS = 120;
	public static final int SETTING_ID_MAX_DOWNLOAD_RECS = 130;
	public static final int SETTING_ID_MAX_SENT_RECORDS = 140;
	public static final int SETTING_ID_DAYS_TO_CACHE_FORWARD = 150;
	public static final int SETTING_ID_DAYS_TO_CACHE_BACKWARD = 160;
	public static final int SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND = 170;
	public static final int SETTING_ID_SCREEN_TIMEOUT = 180;
	public static final int SETTING_ID_PROFILING = 190;
	
	///server Settings table in db
	public static final int SETTING_ID_LAST_LOGIN_SERVER_CENSUS_STATUS = 1010;
	public static final int SETTING_ID_SERVER_SCREEN_TIMEOUT = 1011;
	public static final int SETTING_ID_SERVER_DEPARTMENT = 1020;
	public static final int SETTING_ID_SERVER_WORKTYPE = 1030;
	public static final int SETTING_ID_RECORDING_INS = 1040;
	public static final int SETTING_ID_DAYOFYEAR = 1050;
	public static final int SETTING_ID_SERVER_RecordingQuality = 1060;
	public static final int SETTING_ID_SERVER_PatientIDLabel = 1070;
	
	public static final int SETTING_ID_SERVER_HIDE_SCHEDULE = 1110;
	
	public static final int SETTING_ID_SERVER_RENAME_SCHEDULE = 1130;
	
	public static final int SETTING_ID_SERVER_RENAME_CENSUS = 1140;
	public static final int SETTING_ID_SERVER_RENAME_CENSUS_MYPATIENTS = 1150;
	public static final int SETTING_ID_SERVER_RENAME_CENSUS_DEPTPATIENTS = 1160;
	public static final int SETTING_ID_SERVER_RENAME_CENSUS_ALLPATIENTS = 1170;
	
	public static final int SETTING_ID_SERVER_RENAME_JOBS = 1180; //rename Jobs tab
	public static final int SETTING_ID_SERVER_RENAME_JOBS_TODO = 1190; //rename To Do in Jobs tab
	public static final int SETTING_ID_SERVER_RENAME_JOBS_DRAFT = 1200; //rename Draft tab
	public static final int SETTING_ID_SERVER_RENAME_JOBS_OUTBOX = 1210; //rename Outbox tab
	public static final int SETTING_ID_SERVER_RENAME_JOBS_SENT = 1220; //rename Sent tab
	
	/**
	 * Returns a short English label for each WS_JOB_UPLOAD_* code and for the vox-conversion
	 * failure code. For example, 2 gives "Fail upload audio file" and 100 gives "Upload success".
	 * Any other value, such as 8 or -1, falls through the switch and yields null, so callers that
	 * display the result must handle null.
	 */
	public static String getUploadRetCodeString(int code)
	{
		switch(code)
		{
		case WS_JOB_UPLOAD_RETCODE_UNDEFINED:
			return("Undefined");
			
		case WS_JOB_UPLOAD_RETCODE_BEING_UPLOAD:
			return("Being uploaded");
			
		case WS_JOB_UPLOAD_RETCODE_UPLOAD_AUDIOFILE_FAILED:
			return("Fail upload audio file");
		
		case WS_JOB_UPLOAD_RETCODE_UPLOAD_ATTACHFILE_FAILED:
			return("Fail upload attach file");
			
		case WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD3_FAILED:
			return("Fail upload job record3");
			
		case WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_RECORD4_FAILED:
			return("Fail upload job record4");
		
		case WS_JOB_UPLOAD_RETCODE_UPLOAD_JOB_FAILED:
			return("Fail upload job failed");
			
		case WS_JOB_FAIL_CONVERT_UPLOAD_AUDIO_FILE_TO_VOXFILE:
			return("Fail convert audio to vox file");
			
		case WS_JOB_UPLOAD_SUCCESSFUL:
			return("Upload success");
		}
		
		return(null);
	}
	
	/**
	 * Log tag used by DatabaseHelper's Log.i calls.
	 */
	public static final String TAG = "LorvavoMD";
	
	public static final int WS_ENCRYPTION_FRAME = 32;
	
	public static final boolean USING_PCM = true;

}
