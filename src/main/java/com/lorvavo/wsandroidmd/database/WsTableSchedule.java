/*
 * Maps one appointment row of the schedule table to public fields and copies it to and from SQLite
 * by the inherited mRowid, in the same way as the patient table. Static helpers find, fetch or
 * delete rows by the server's VISITID, and getLastUpdated asks WsTableTableUpdating when the
 * schedule was last refreshed for the doctor ID stored in the settings. DeleteOldScheduleRecords
 * prunes appointments older than twelve hours before a given date, then removes each affected
 * patient once no later appointment, census row or dictation row still refers to that SUBJECTID.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.util.Date;

public class WsTableSchedule extends WsTable {
	private static final String TABLE_NAME = "schedule";
	private static final String VISITID = "VISITID";
	private static final String LASTNAME = "LASTNAME";
	private static final String FIRSTNAME = "FIRSTNAME";	
	private static final String ALTERNATEAUTHORID = "ALTERNATEAUTHORID";
	private static final String SUBJECTID = "SUBJECTID";
	private static final String DATEOFSERVICE = "DATEOFSERVICE";
	private static final String TIMEOFSERVICE = "TIMEOFSERVICE";
	private static final String DICTATED = "DICTATED";
	private static final String STATUS = "STATUS";
	
	public int mVISITID;
	public String mLASTNAME;
	public String mFIRSTNAME;
	public int mALTERNATEAUTHORID;
	public String mSUBJECTID;
	public Date mDATEOFSERVICE;
	public String mTIMEOFSERVICE;
	public int mDICTATED;
	public int mSTATUS;
	
	/**
	 * These three fields appear in none of the column lists used by Insert, Dehydrate and Hydrate,
	 * so they exist only in memory.
	 */
	public boolean mAdditionalDictation;
	public int mDictationJobID;
	public int mPriority;
	
	public WsTableSchedule()
	{
		
	}
	
	
	public boolean Insert()
	{
		try
		{			

			ContentValues cValues = new ContentValues();
					
			//Insert the new row
			cValues.put(VISITID, mVISITID);
			cValues.put(LASTNAME, mLASTNAME);
			cValues.put(FIRSTNAME, mFIRSTNAME);
			cValues.put(ALTERNATEAUTHORID, mALTERNATEAUTHORID);
			cValues.put(SUBJECTID, mSUBJECTID);
			// DATEOFSERVICE is stored as the number from getDateTime, which lets
			// DeleteOldScheduleRecords compare it with < and >= against an integer.
			cValues.put(DATEOFSERVICE, this.getDateTime(mDATEOFSERVICE));
			cValues.put(TIMEOFSERVICE, mTIMEOFSERVICE);
			cValues.put(DICTATED, mDICTATED);
			cValues.put(STATUS, mSTATUS);
			
			
			this.mRowid = WsAndroidMDDbAdapter.mDb.insert(TABLE_NAME, null, cValues);
			if (this.mRowid == -1) return false;
			this.mDirty = false;
			this.mHydrated = true;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		
	}
	
	/**
	 * Like the patient version, this needs the mRowid of a stored row and does not fall back to
	 * Insert.
	 */
	public boolean Dehydrate()
	{
		try
		{
			ContentValues cValues = new ContentValues();
					
			//Update the row
			cValues.put(VISITID, mVISITID);
			cValues.put(LASTNAME, mLASTNAME);
			cValues.put(FIRSTNAME, mFIRSTNAME);
			cValues.put(ALTERNATEAUTHORID, mALTERNATEAUTHORID);
			cValues.put(SUBJECTID, mSUBJECTID);
			cValues.put(DATEOFSERVICE, this.getDateTime(mDATEOFSERVICE));
			cValues.put(TIMEOFSERVICE, mTIMEOFSERVICE);
			cValues.put(DICTATED, mDICTATED);
			cValues.put(STATUS, mSTATUS);
						
			boolean bSuccess = (WsAndroidMDDbAdapter.mDb.update(TABLE_NAME, cValues, "rowid=" + mRowid, null) > 0);
			this.mDirty = false;
			this.mHydrated = true;
			return bSuccess;
		}
		catch (Exception e)
		{
			return false;
		}
		
	}
	
	public boolean Hydrate()
	{
		try
		{
			Cursor mCursor;
			String[] columns = new String[]{VISITID, LASTNAME, FIRSTNAME, ALTERNATEAUTHORID,
											SUBJECTID, DATEOFSERVICE, TIMEOFSERVICE, 
											DICTATED, STATUS};			
			mCursor = WsAndroidMDDbAdapter.mDb.query(true, TABLE_NAME, columns, "rowid=" + mRowid,
		                null, null, null, null, null);
			if (mCursor != null)
			{
				mCursor.moveToFirst();
			
				mVISITID = this.getInt(mCursor, 0, 0);
				mLASTNAME = this.getString(mCursor, 1, "");
				mFIRSTNAME = this.getString(mCursor, 2, "");
				mALTERNATEAUTHORID = this.getInt(mCursor, 3, 0);
				mSUBJECTID = this.getString(mCursor, 4, "");
				mDATEOFSERVICE = this.getDBDate(mCursor, 5);
				mTIMEOFSERVICE = this.getString(mCursor, 6, "");
				mDICTATED = this.getInt(mCursor, 7, 0);
				mSTATUS = this.getInt(mCursor, 8, 0);
				
				mCursor.close();
			}
			this.mDirty = false;
			this.mHydrated = true;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	public boolean Delete()
	{
		try
		{
			return (WsAndroidMDDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	/**
	 * Matches on VISITID rather than rowid, so every row with that server visit ID is removed;
	 * true if at least one was.
	 */
	public static boolean Delete(int serverVisitID)
	{
		try
		{
			return (WsAndroidMDDbAdapter.mDb.delete(TABLE_NAME, VISITID + "=" + serverVisitID, null) > 0);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	
	public static boolean IsRecordExisting(int serverVisitID)
	{
		try
		{
			// The ID is an int inserted with %d, so no quoting or escaping is needed.
			String check = String.format("select rowid from " + WsTableSchedule.TABLE_NAME + " where " + 
					WsTableSchedule.VISITID + " = %d LIMIT 1", serverVisitID);
			if (WsAndroidMDDbAdapter.execSQLScalarInt(check, 0) > 0)
				return true;
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	
	public static WsTableSchedule getScheduleRecord(int serverVisitID) {
		try
		{
			String check = String.format("select rowid from " + WsTableSchedule.TABLE_NAME + " where " + 
					WsTableSchedule.VISITID + " = %d LIMIT 1", serverVisitID);
			int rowid = WsAndroidMDDbAdapter.execSQLScalarInt(check, 0); 
			if (rowid < 1)
			{
				return null;
			}
			
			WsTableSchedule appt = new WsTableSchedule(); 
			appt.mRowid = rowid;
			// Hydrate's result is ignored, as in getPatientRecord.
			appt.Hydrate();
			
			return appt;
		}
		catch (Exception e)
		{
		}
		
		return null;
	}


	public static Date getLastUpdated(Date defaultDate) {
		try
		{
			// Any exception returns null rather than defaultDate, so callers must handle both
			// values.
			WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID);
			return WsTableTableUpdating.GetRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_SCHEDULE, setting.mSettingValue, defaultDate);
		}
		catch (Exception e) 
		{
			return null;
		}
	}
	
	//Delete very old records
	public static void DeleteOldScheduleRecords(Date compareDate) {
		Cursor mCursor = null;
		try
		{
			// Example: if getDateTime(compareDate) is 100000000, the cutoff is 100000000 -
			// 43200000 = 56800000, and only rows with a smaller DATEOFSERVICE are selected.
			String check = String.format("select rowid, SUBJECTID from " + WsTableSchedule.TABLE_NAME
					+ " where " + WsTableSchedule.DATEOFSERVICE + " < %d", WsTableSchedule.getDateTime(compareDate) - 43200000);   //remove records more than 12 hours before compareDate
			mCursor = WsAndroidMDDbAdapter.mDb.rawQuery(check, null);
			// Returning here still closes the cursor through the finally block.
			if (mCursor.getCount() == 0) {
				return;
			}
			
			// One object is reused for every row; only mRowid changes, and that is all Delete
			// reads.
			WsTableSchedule table = new WsTableSchedule();
			while (mCursor.moveToNext()) {
				int rowid = WsTable.getInt(mCursor, 0, 0);
				String subjectID = WsTable.getString(mCursor, 1, "");
				table.mRowid = rowid;
				table.Delete();
				
				// A null SUBJECTID stays null, so the queries below put the text null into the
				// literal, and DeletePatient returns without deleting.
				String escapedID = (subjectID == null) ? null : subjectID.replaceAll("'", "''");
				// Only appointments at or after the cutoff are counted, because older ones for the
				// same subject are being deleted by this same loop.
				String count = String.format("select count(*) from " + WsTableSchedule.TABLE_NAME
						+ " where subjectid = '%s' and DATEOFSERVICE >= %d", escapedID, WsTableSchedule.getDateTime(compareDate) - 43200000);
				if (WsAndroidMDDbAdapter.execSQLScalarInt(count, 0) > 0) {
					continue;
				}
				// Census and dictation rows also keep a patient; the patient row is deleted only
				// when all three counts are zero.
				count = String.format("select count(*) from census where subjectid = '%s'", escapedID);
				if (WsAndroidMDDbAdapter.execSQLScalarInt(count, 0) > 0) {
					continue;
				}
				count = String.format("select count(*) from dictation where subjectid = '%s'", escapedID);
				if (WsAndroidMDDbAdapter.execSQLScalarInt(count, 0) > 0) {
					continue;
				}
				WsTablePatient.DeletePatient(subjectID);
			}
		}
		catch (Exception e)
		{
		}
		finally {
			// The cursor is closed on every path, including the early return and any exception
			// that stopped the loop part way.
			if (mCursor != null)
				mCursor.close();
		}
	}

}
