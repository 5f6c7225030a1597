package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.util.WsConvert;

public class WsTableSetting extends WsTable 
{ 
	private static final String TABLE_NAME	=	"setting";
	
	private static final String S_ID = "S_ID";
	private static final String SettingValue = "SettingValue";
	private static final String DOCID = "DOCID";
	
	public int		mS_ID;
	public String	mSettingValue;
	public String	mDOCID;
	
	public String mDisplayTitle 	= null;
	public String mDisplayValue 	= null;
	public boolean bSetToDefault 	= false;
	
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
	
	public boolean Dehydrate()
	{
		try
		{
			ContentValues args = new ContentValues();
			args.put(WsTableSetting.S_ID, mS_ID);
			args.put(WsTableSetting.SettingValue, mSettingValue);
			args.put(WsTableSetting.DOCID, mDOCID);;
			
			boolean result = WsAndroidMDDbAdapter.mDb.update(TABLE_NAME, args, "rowid=" + mRowid, null) > 0; 
			mDirty = false;
			mHydrated = true;
			
			UpdateGlobaValues();
			
			return (result);
		}
		catch (Exception e)
		{
			return (false);
		}
	}
	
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
											
				mS_ID = getInt(cursor, 0, 0);		
				mDOCID = getString(cursor, 2, "");
				mSettingValue = Decrypt(getString(cursor, 1, ""));
								
				cursor.close();
			}
			
			mDirty = false;
			mHydrated = true;
			
			UpdateGlobaValues();
			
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
	
	@SuppressWarnings("static-access")
	private void UpdateGlobaValues()
	{
		if (mS_ID == 1110) { WsRootView.m_bShowSchedule = WsConvert.parseInt(mSettingValue, 0) == 1 ? false : true; return; }
		if (mS_ID == 1010) { WsRootView.m_bShowCensus = WsConvert.parseInt(mSettingValue, 0) == 1 ? true : false; return;}
		
		if (mS_ID == 1130) { WsRootView.m_strTabSchedule = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "Schedule"; return;}
		if (mS_ID == 1140) { WsRootView.m_strTabCensus = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "Census"; return;}
		if (mS_ID == 1180) { WsRootView.m_strTabJobs = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "Jobs"; return;}
		
		if (mS_ID == 1150) { WsRootView.m_strTabCensusMyPatient = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "My Patients"; return;}
		if (mS_ID == 1160) { WsRootView.m_strTabCensusDeptPatient = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "Dept Patients"; return;}
		if (mS_ID == 1170) { WsRootView.m_strTabCensusAllPatient = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "All Patients"; return;}
		
		if (mS_ID == 1190) { WsRootView.m_strTabJobsToDo = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "To Do"; return;}
		if (mS_ID == 1200) { WsRootView.m_strTabJobsDraft = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "Draft"; return;}
		if (mS_ID == 1210) { WsRootView.m_strTabJobsOutbox = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "Outbox"; return;}
		if (mS_ID == 1220) { WsRootView.m_strTabJobsSent = mSettingValue != null && mSettingValue.length() >= 1 ? mSettingValue : "Sent"; return;}			
	}
	
	public void LoadDisplayValue()
	{
		try
		{
			if (mSettingValue == null) mSettingValue = "";
			
			switch (mS_ID)
			{
				case 10:
					mDisplayTitle = "Dept";
					WsTableDepartment dept = WsAndroidMDDbAdapter.getWsTableDepartment(WsConvert.parseInt(mSettingValue, 0));
					if (dept == null) mDisplayValue = "Unknown dept";
					else mDisplayValue = dept.mDEPTDESC;								
					break;
					
				case 20:
					mDisplayTitle = "Work type";
					WsTableWorktype wt = WsAndroidMDDbAdapter.getWsTableWorktype(WsConvert.parseInt(mSettingValue, 0));
					if (wt == null) mDisplayValue = "Unknown work type";
					else mDisplayValue = wt.mWTDESC;
					break;
					
				case 30:
					mDisplayTitle = "Confirm delete job";
					mDisplayValue = null;
					break;
					
				case 40:
					mDisplayTitle = "Confirm end job";
					mDisplayValue = null;
					break;
					
				case 41:
					mDisplayTitle = "Background recording";
					mDisplayValue = null;
					break;	
					
				case 50:
					mDisplayTitle = "Beep for recording";
					mDisplayValue = null;
					break;	
					
				case 60:
					mDisplayTitle = "Doctor name";
					mDisplayValue = mSettingValue;
					break;	
					
				case 70:
					mDisplayTitle = "Doctor ID";
					mDisplayValue = null;
					break;	
									
				case 80:
					mDisplayTitle = "Password";
					mDisplayValue = null;
					break;	
					
				case 90:
					mDisplayTitle = "WsMedical Web Server URL";
					mDisplayValue = null;
					break;		
					
				case 100:
					mDisplayTitle = "Network connection";
					mDisplayValue = null;
					break;
					
				case 110:
					mDisplayTitle = "Recording quality";
					mDisplayValue = null;
					break;	
					
				case 120:
					mDisplayTitle = "Max search records";
					mDisplayValue = null;
					break;
					
				case 130:
					mDisplayTitle = "Max download records";
					mDisplayValue = null;
					break;	
					
				case 140:
					mDisplayTitle = "Max sent records";
					mDisplayValue = null;
					break;		
					
				case 150:
					mDisplayTitle = "Days to cache forward";
					mDisplayValue = null;
					break;		
					
				case 160:
					mDisplayTitle = "Days to cache backward";
					mDisplayValue = null;
					break;	
								
				case 170:
					mDisplayTitle = "Cache extended weekend";
					mDisplayValue = null;
					break;		
					
				case 180:
					mDisplayTitle = "Inactivity timeout";
					mDisplayValue = null;
					break;
					
				case 190:
					mDisplayTitle = "Profiling";
					mDisplayValue = null;
					break;					
				default:
					break;
			}
		}
		catch (Exception e){}
	}
	
	private String Decrypt(String strInput)
	{
		try
		{
			// Only doctor ID (70) and password (80) are stored encrypted
			if (mS_ID != 70 && mS_ID != 80) return strInput;
			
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
