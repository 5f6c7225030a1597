/*
 * Maps one row of the setting table, keyed by SQLite rowid, to public fields, and keeps app-wide
 * state in step with it. Insert writes a new row and records its rowid. Hydrate reads that row
 * back, turning stored doctor ID and password values into plain text, and Dehydrate writes the
 * fields over it. After reading or writing, Hydrate and Dehydrate both push the value into static
 * tab flags and tab names on WsRootView, so those statics follow the last setting loaded or saved
 * for each ID. LoadDisplayValue separately fills in a title and text for a settings list.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.util.WsConvert;

public class WsTableSetting extends WsTable 
{ 
	private static final String TABLE_NAME	=	"setting";
	
	/**
	 * Column names used by Insert, Dehydrate and Hydrate; Hydrate reads them back by position 0, 1
	 * and 2 in this order.
	 */
	private static final String S_ID = "S_ID";
	private static final String SettingValue = "SettingValue";
	private static final String DOCID = "DOCID";
	
	/**
	 * The setting ID is compared against the WsGlobal SETTING_ID constants to choose the global
	 * update, the display text and whether Decrypt acts.
	 */
	public int		mS_ID;
	public String	mSettingValue;
	public String	mDOCID;
	
	/**
	 * Filled only by LoadDisplayValue; a null mDisplayValue means that setting shows a title with
	 * no value text.
	 */
	public String mDisplayTitle 	= null;
	public String mDisplayValue 	= null;
	public boolean bSetToDefault 	= false;
	
	/**
	 * Only changes the field; nothing reaches the row until a later Dehydrate. The reset-tab-names
	 * flag is raised when the old value was null or differs from sValue, and left alone when the
	 * same text is set again.
	 */
	public void setSettingValue(String sValue)
	{
		if (mSettingValue == null)mSettingValue = sValue;
		else
		{
			if (mSettingValue.compareTo(sValue) == 0)return;
			else mSettingValue = sValue;									
		}
		
		WsAndroidMDApplication.mNeedResetTabNames.set(true);    	
	}
	
	/**
	 * Adds a new row and keeps its rowid in mRowid, the only key Hydrate, Dehydrate and Delete
	 * use. Returns false when SQLiteDatabase.insert reports -1 or anything throws; unlike
	 * Dehydrate and Hydrate it does not refresh the global values.
	 */
	public boolean Insert()
	{
		try
		{
			ContentValues args = new ContentValues();
			args.put(WsTableSetting.S_ID, mS_ID);        
			args.put(WsTableSetting.SettingValue, mSettingValue);		
			args.put(WsTableSetting.DOCID, mDOCID);
			
			mRowid = WsAndroidMDDbAdapter.mDb.insert(TABLE_NAME, null, args);
			if (mRowid == -1) return false;
			mDirty = false;
			mHydrated = true;
			
			return (true);
		}
		catch (Exception e)
		{
			return (false);
		}
	}
	
	/**
	 * Overwrites the row at mRowid with the current fields. The result is true only if at least
	 * one row changed, but the clean and hydrated flags are set either way.
	 */
	public boolean Dehydrate()
	{
		try
		{
			ContentValues args = new ContentValues();
			args.put(WsTableSetting.S_ID, mS_ID);
			args.put(WsTableSetting.SettingValue, mSettingValue);
			args.put(WsTableSetting.DOCID, mDOCID);
			
			boolean result = WsAndroidMDDbAdapter.mDb.update(TABLE_NAME, args, "rowid=" + mRowid, null) > 0; 
			mDirty = false;
			mHydrated = true;
			
			// Refreshes the WsRootView statics from the value just saved, so they match the row.
			UpdateGlobalValues();
			
			return (result);
		}
		catch (Exception e)
		{
			return (false);
		}
	}
	
	/**
	 * Loads the row at mRowid into the fields, filling missing columns with 0 or an empty string,
	 * and returns true unless an exception is thrown.
	 */
	public boolean Hydrate()
	{	
		try
		{
			Cursor cursor = 
				WsAndroidMDDbAdapter.mDb.query(
						true,
						TABLE_NAME,
						new String[] 
			                  {
       							 WsTableSetting.S_ID,
								WsTableSetting.SettingValue,
								WsTableSetting.DOCID
			                  },
			              "rowid=" + mRowid, null, null, null, null, null);
			
			if (cursor != null)
			{
				cursor.moveToFirst();
											
				// S_ID is read before the value because Decrypt decides from mS_ID whether to
				// decode.
				mS_ID = getInt(cursor, 0, 0);		
				mDOCID = getString(cursor, 2, "");
				// For an unprefixed ID or password, Decrypt may itself set mSettingValue and call
				// Dehydrate; the text it returns is then assigned here.
				mSettingValue = Decrypt(getString(cursor, 1, ""));
								
				cursor.close();
			}
			
			mDirty = false;
			mHydrated = true;
			
			UpdateGlobalValues();
			
			return (true);
		}
		catch(Exception e)
		{
			return (false);
		}		
	}
	
	public boolean Delete()
	{
		boolean result = false;
		
		try
		{
			result = WsAndroidMDDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) >0;
		}
		catch (Exception e){}
		
		return (result);
	}
	
	/**
	 * Maps a single setting ID to its WsRootView static. At most one branch runs, since each one
	 * returns, and any other ID changes nothing.
	 */
	@SuppressWarnings("static-access")
	private void UpdateGlobalValues()
	{
		// A value of 1 hides the schedule; any other number, or text that falls back to the
		// default 0 given here, shows it. For census status the logic is reversed: only 1 shows
		// the census.
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_HIDE_SCHEDULE) { WsRootView.m_bShowSchedule = WsConvert.parseInt(mSettingValue, 0) == 1 ? false : true; return; }
		if (mS_ID == WsGlobal.SETTING_ID_LAST_LOGIN_SERVER_CENSUS_STATUS) { WsRootView.m_bShowCensus = WsConvert.parseInt(mSettingValue, 0) == 1 ? true : false; return;}
		
		// Each rename setting falls back to its default tab name when the value is null or empty;
		// for example, a value of "" restores DEFAULT_NAME_SCHEDULE.
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_SCHEDULE) { WsRootView.m_strTabSchedule = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_SCHEDULE; return;}
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS) { WsRootView.m_strTabCensus = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_CENSUS; return;}
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_JOBS) { WsRootView.m_strTabJobs = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_JOBS; return;}
		
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_MYPATIENTS) { WsRootView.m_strTabCensusMyPatient = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_CENSUS_MYPATIENTS; return;}
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_DEPTPATIENTS) { WsRootView.m_strTabCensusDeptPatient = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_CENSUS_DEPTPATIENTS; return;}
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_ALLPATIENTS) { WsRootView.m_strTabCensusAllPatient = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_CENSUS_ALLPATIENTS; return;}
		
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_TODO) { WsRootView.m_strTabJobsToDo = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_JOBS_TODO; return;}
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_DRAFT) { WsRootView.m_strTabJobsDraft = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_JOBS_DRAFT; return;}
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_OUTBOX) { WsRootView.m_strTabJobsOutbox = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_JOBS_OUTBOX; return;}
		if (mS_ID == WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_SENT) { WsRootView.m_strTabJobsSent = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : WsGlobal.DEFAULT_NAME_JOBS_SENT; return;}			
	}
	
	/**
	 * Sets a list title for known setting IDs and, for a few of them, readable value text. Unknown
	 * IDs leave both fields as they were, and exceptions are swallowed.
	 */
	public void LoadDisplayValue()
	{
		try
		{
			// Turns null into empty text so that the ID parse and the doctor name display never
			// see null.
			if (mSettingValue == null) mSettingValue = "";
			
			switch (mS_ID)
			{
				case WsGlobal.SETTING_ID_DEPARTMENT:
					mDisplayTitle = "Dept";
					// The stored value is a department ID; text that fails to parse uses the
					// default 0 given here, and a lookup that returns null shows "Unknown dept".
					WsTableDepartment dept = WsAndroidMDDbAdapter.getWsTableDepartment(WsConvert.parseInt(mSettingValue, 0));
					if (dept == null) mDisplayValue = "Unknown dept";
					else mDisplayValue = dept.mDEPTDESC;								
					break;
					
				case WsGlobal.SETTING_ID_WORKTYPE:
					mDisplayTitle = "Work type";
					// Same lookup pattern as the department case, against the worktype table and
					// its description.
					WsTableWorktype wt = WsAndroidMDDbAdapter.getWsTableWorktype(WsConvert.parseInt(mSettingValue, 0));
					if (wt == null) mDisplayValue = "Unknown work type";
					else mDisplayValue = wt.mWTDESC;
					break;
					
				case WsGlobal.SETTING_ID_CONFIRM_DELETE:
					mDisplayTitle = "Confirm delete job";
					mDisplayValue = null;
					break;
					
				case WsGlobal.SETTING_ID_CONFIRM_END_JOB:
					mDisplayTitle = "Confirm end job";
					mDisplayValue = null;
					break;
					
				case WsGlobal.SETTING_ID_CONFIRM_BACKGROUND_RECORDING:
					mDisplayTitle = "Background recording";
					mDisplayValue = null;
					break;	
					
				case WsGlobal.SETTING_ID_BEEP_FOR_RECORDING:
					mDisplayTitle = "Beep for recording";
					mDisplayValue = null;
					break;	
					
				// Only the doctor name shows its stored text; the other listed settings show a
				// title alone.
				case WsGlobal.SETTING_ID_DOCTOR_NAME:
					mDisplayTitle = "Doctor name";
					mDisplayValue = mSettingValue;
					break;	
					
				case WsGlobal.SETTING_ID_DOCTOR_ID:
					mDisplayTitle = "Doctor ID";
					mDisplayValue = null;
					break;	
									
				case WsGlobal.SETTING_ID_DOCTOR_PASSWORD:
					mDisplayTitle = "Password";
					mDisplayValue = null;
					break;	
					
				case WsGlobal.SETTING_ID_URL:
					mDisplayTitle = "WsMedical Web Server URL";
					mDisplayValue = null;
					break;		
					
				case WsGlobal.SETTING_ID_NETWORK_CONNECTION:
					mDisplayTitle = "Network connection";
					mDisplayValue = null;
					break;
					
				case WsGlobal.SETTING_ID_RECORDING_QUALITY:
					mDisplayTitle = "Recording quality";
					mDisplayValue = null;
					break;	
					
				case WsGlobal.SETTING_ID_MAX_SEARCH_RECORDS:
					mDisplayTitle = "Max search records";
					mDisplayValue = null;
					break;
					
				case WsGlobal.SETTING_ID_MAX_DOWNLOAD_RECS:
					mDisplayTitle = "Max download records";
					mDisplayValue = null;
					break;	
					
				case WsGlobal.SETTING_ID_MAX_SENT_RECORDS:
					mDisplayTitle = "Max sent records";
					mDisplayValue = null;
					break;		
					
				case WsGlobal.SETTING_ID_DAYS_TO_CACHE_FORWARD:
					mDisplayTitle = "Days to cache forward";
					mDisplayValue = null;
					break;		
					
				case WsGlobal.SETTING_ID_DAYS_TO_CACHE_BACKWARD:
					mDisplayTitle = "Days to cache backward";
					mDisplayValue = null;
					break;	
								
				case WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND:
					mDisplayTitle = "Cache extended weekend";
					mDisplayValue = null;
					break;		
					
				case WsGlobal.SETTING_ID_SCREEN_TIMEOUT:
					mDisplayTitle = "Inactivity timeout";
					mDisplayValue = null;
					break;
					
				case WsGlobal.SETTING_ID_PROFILING:
					mDisplayTitle = "Profiling";
					mDisplayValue = null;
					break;					
				default:
					break;
			}
		}
		catch (Exception e){}
	}
	
	/**
	 * Returns plain text for a stored value. Other settings pass through unchanged. A value whose
	 * text before the first underscore is wscrypto, in any case, is decoded from the rest. An
	 * unprefixed ID or password is saved back through Dehydrate and returned unchanged. Any
	 * exception returns the input as it is.
	 */
	private String Decrypt(String strInput)
	{
		try
		{
			// Only doctor ID (70) and password (80) are stored encrypted
			if (mS_ID != WsGlobal.SETTING_ID_DOCTOR_ID && mS_ID != WsGlobal.SETTING_ID_DOCTOR_PASSWORD) return strInput;
			
			// An empty string splits into one empty part, so it counts as unencrypted.
			String [] splitted = strInput.split("_");
			boolean isEncrypted = splitted.length >0 && splitted[0].compareToIgnoreCase("wscrypto") == 0 ? true : false;
			
			// Skip the "wscrypto_" prefix
			if (isEncrypted) return WsAndroidMDDbAdapter.decrypt(strInput.substring(9));
			
			mSettingValue = strInput;
			Dehydrate();
		}
		catch (Exception e){}
		
		return strInput;
	}
}
