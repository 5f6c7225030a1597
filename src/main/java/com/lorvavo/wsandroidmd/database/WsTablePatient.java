/*
 * Maps one row of the patient table to public fields, addressed in SQLite by the inherited mRowid
 * and looked up by the text SUBJECTID. Insert adds a new row, Dehydrate rewrites the row at
 * mRowid, Hydrate reads it back and Delete removes it. The static helpers work by SUBJECTID
 * instead, embedding it as a quoted SQL literal, and getPatientRecord turns a SUBJECTID into a
 * rowid before hydrating a fresh object. DATEOFBIRTH is written through the base class's
 * getDateTime and read back with getDBDate. Failures are caught and turned into false or null.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class WsTablePatient extends WsTable {
	private static final String TABLE_NAME = "patient";
	private static final String SUBJECTID = "SUBJECTID";
	private static final String LASTNAME = "LASTNAME";
	private static final String FIRSTNAME = "FIRSTNAME";
	private static final String DATEOFBIRTH = "DATEOFBIRTH";
	private static final String ADDRESS1 = "ADDRESS1";
	private static final String ADDRESS2 = "ADDRESS2";
	private static final String CITY = "CITY";
	private static final String STATE = "STATE";
	private static final String ZIP = "ZIP";
	private static final String HOMENUMBER = "HOMENUMBER";
	private static final String BUSINESSNUMBER = "BUSINESSNUMBER";
	private static final String SSN = "SSN";
	private static final String INSURANCENAME = "INSURANCENAME";

	public String mSUBJECTID;
	public String mLASTNAME;
	public String mFIRSTNAME;
	public Date mDATEOFBIRTH;
	public String mADDRESS1;
	public String mADDRESS2;
	public String mCITY;
	public String mSTATE;
	public String mZIP;
	public String mHOMENUMBER;
	public String mBUSINESSNUMBER;
	public String mSSN;
	public String mINSURANCENAME;
	
	
	public WsTablePatient()
	{
		
	}
	
	
	
	public boolean Insert()
	{
		try
		{			

			// Unlike the doctor table, no lookup by SUBJECTID is made first, so each call asks for
			// a new row.
			ContentValues cValues = new ContentValues();
					
			//Insert the new row
			cValues.put(SUBJECTID, mSUBJECTID);
			cValues.put(LASTNAME, mLASTNAME);
			cValues.put(FIRSTNAME, mFIRSTNAME);
			cValues.put(DATEOFBIRTH, this.getDateTime(mDATEOFBIRTH));
			cValues.put(ADDRESS1, mADDRESS1);
			cValues.put(ADDRESS2, mADDRESS2);
			cValues.put(CITY, mCITY);
			cValues.put(STATE, mSTATE);
			cValues.put(ZIP, mZIP);
			cValues.put(HOMENUMBER, mHOMENUMBER);
			cValues.put(BUSINESSNUMBER, mBUSINESSNUMBER);
			cValues.put(SSN, mSSN);
			cValues.put(INSURANCENAME, mINSURANCENAME);
			
			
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
	 * There is no fallback to Insert here: mRowid must name a stored row, and if the update
	 * touches no row the result is false while mDirty and mHydrated are still reset.
	 */
	public boolean Dehydrate()
	{
		try
		{
			ContentValues cValues = new ContentValues();
			
					
			//Update the row
			cValues.put(SUBJECTID, mSUBJECTID);
			cValues.put(LASTNAME, mLASTNAME);
			cValues.put(FIRSTNAME, mFIRSTNAME);
			cValues.put(DATEOFBIRTH, this.getDateTime(mDATEOFBIRTH));
			cValues.put(ADDRESS1, mADDRESS1);
			cValues.put(ADDRESS2, mADDRESS2);
			cValues.put(CITY, mCITY);
			cValues.put(STATE, mSTATE);
			cValues.put(ZIP, mZIP);
			cValues.put(HOMENUMBER, mHOMENUMBER);
			cValues.put(BUSINESSNUMBER, mBUSINESSNUMBER);
			cValues.put(SSN, mSSN);
			cValues.put(INSURANCENAME, mINSURANCENAME);
			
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
			String[] columns = new String[]{SUBJECTID, LASTNAME, FIRSTNAME, DATEOFBIRTH,
											ADDRESS1, ADDRESS2, CITY, STATE, ZIP, HOMENUMBER,
											BUSINESSNUMBER, SSN, INSURANCENAME };			
			mCursor = WsAndroidMDDbAdapter.mDb.query(true, TABLE_NAME, columns, "rowid=" + mRowid,
		                null, null, null, null, null);
			// Every text column defaults to "" through getString, and nothing is decrypted, unlike
			// the doctor table.
			if (mCursor != null)
			{
				mCursor.moveToFirst();
			
				mSUBJECTID = this.getString(mCursor, 0, "");
				mLASTNAME = this.getString(mCursor, 1, "");
				mFIRSTNAME = this.getString(mCursor, 2, "");
				mDATEOFBIRTH = this.getDBDate(mCursor, 3);
				mADDRESS1 = this.getString(mCursor, 4, "");
				mADDRESS2 = this.getString(mCursor, 5, "");
				mCITY = this.getString(mCursor, 6, "");
				mSTATE = this.getString(mCursor, 7, "");
				mZIP = this.getString(mCursor, 8, "");
				mHOMENUMBER = this.getString(mCursor, 9, "");
				mBUSINESSNUMBER = this.getString(mCursor, 10, "");
				mSSN = this.getString(mCursor, 11, "");
				mINSURANCENAME = this.getString(mCursor, 12, "");
			
				mCursor.close();
			}
			this.mDirty = false;
			this.mHydrated = true;
		}
		catch (Exception e)
		{
			return false;
		}

		// True is returned whenever no exception occurred, including when the cursor was null.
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
	
	public static boolean IsRecordExisting(String subjectID)
	{
		if (subjectID == null)
			return false;
		
		try
		{
			// Single quotes are doubled so the ID fits inside the '%s' literal, e.g. ab'c becomes
			// 'ab''c'; LIMIT 1 keeps the scalar to the first match, and with 0 as the default only
			// a positive rowid counts as found.
			String check = String.format("select rowid from " + WsTablePatient.TABLE_NAME + " where " + 
					SUBJECTID + " = '%s' LIMIT 1", subjectID.replaceAll("'", "''"));
			if (WsAndroidMDDbAdapter.execSQLScalarInt(check, 0) > 0)
				return true;
		}
		catch (Exception e)
		{
		}
		
		return false;
	}
	
	public static void DeletePatient(String subjectID)
	{
		if (subjectID == null)
			return;
		
		try
		{
			// Removes every row carrying this SUBJECTID, not just one, and ignores any error.
			String del = String.format("delete from " + WsTablePatient.TABLE_NAME + " where " + SUBJECTID +
					" = '%s'", subjectID.replaceAll("'", "''"));
			WsAndroidMDDbAdapter.mDb.execSQL(del);
		}
		catch (Exception e)
		{
		}
		
	}
	public static WsTablePatient getPatientRecord(String subjectID) {
		if (subjectID == null)
			return null;
		
		try
		{
			String check = String.format("select rowid from " + WsTablePatient.TABLE_NAME + " where " + 
					SUBJECTID + " = '%s' LIMIT 1", subjectID.replaceAll("'", "''"));
			int rowid = WsAndroidMDDbAdapter.execSQLScalarInt(check, 0); 
			if (rowid < 1)
			{
				return null;
			}
			
			// The object is built from the found rowid; Hydrate's result is not checked, so a
			// failed read still returns the object with whatever fields were set.
			WsTablePatient patient = new WsTablePatient(); 
			patient.mRowid = rowid;
			patient.Hydrate();
			
			return patient;
		}
		catch (Exception e)
		{
		}
		
		return null;
	}
	
}
