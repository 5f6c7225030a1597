/*
 * Maps one row of the doctor table to public fields and moves it between memory and the database
 * through the shared connection held by WsAndroidMDDbAdapter. Insert adds a row unless one with
 * the same DOCTORID already exists; in that case it adopts that rowid and updates the row through
 * Dehydrate, while Dehydrate itself calls Insert when no rowid is set yet. Hydrate loads the row
 * named by the inherited mRowid and decrypts the text columns that carry the crypto prefix, and
 * Delete removes that row. Each method catches every exception and reports failure as false.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvavo.wsandroidmd.util.WsConvert;

public class WsTableDoctor extends WsTable {
	private static final String TABLE_NAME = "doctor";
	private static final String DOCTORID = "DOCTORID";
	private static final String NAME = "NAME";
	private static final String PASSWORD = "PASSWORD";
	private static final String DEPTID = "DEPTID";
	private static final String WTID = "WTID";
	private static final String NTUSER = "NTUSER";
	
	public int mDOCTORID;	
	public String mNAME;
	public String mPASSWORD;
	public int mDEPTID;
	public int mWTID;
	public String mNTUSER;
	/**
	 * When false, NTUSER is left out of the values written by Insert and Dehydrate, so an update
	 * keeps whatever the column already holds.
	 */
	public Boolean mWithNTUser  = true;

	
	public WsTableDoctor()
	{
		
	}
	
	
	
	public boolean Insert()
	{
		try
		{			
			
			//Check if it is already existing
			int rowid = WsAndroidMDDbAdapter.execSQLScalarInt("select rowid from " + WsTableDoctor.TABLE_NAME + " where " + DOCTORID + " = " + String.valueOf(mDOCTORID), -1); 
			if (rowid > 0)
			{
				this.mRowid = rowid;
				return this.Dehydrate();
			}
			

			ContentValues cValues = new ContentValues();
					
			//Insert the new row
			cValues.put(DOCTORID, mDOCTORID);
			cValues.put(NAME, mNAME);
			cValues.put(PASSWORD, mPASSWORD);
			cValues.put(DEPTID, mDEPTID);
			cValues.put(WTID, mWTID);
			if (this.mWithNTUser)
				cValues.put(NTUSER, mNTUSER);
			
			// SQLiteDatabase.insert returns -1 on failure, which the next line turns into false.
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

	private String Decrypt(String data)
	{
		//If the "wscrypto_" prefix exists then decrypt
		if (data == null)
			return data;
		
		String[] values = data.split("_");
		// Text whose first underscore-separated token equals "wscrypto" in any case is treated as
		// encrypted; substring(9) drops the nine characters of the "wscrypto_" prefix, so
		// "WSCRYPTO_abc" hands "abc" to decrypt.
		boolean encrypt = (values.length > 0 && (values[0].compareToIgnoreCase("wscrypto") == 0));
		if (encrypt)
			return WsAndroidMDDbAdapter.decrypt(data.substring(9));
		
		return data;
	}
	
	public boolean Dehydrate()
	{
		// A rowid below 1 means the row was never stored, so saving goes through Insert, which
		// either adds it or finds the existing DOCTORID and returns here with a rowid.
		if (mRowid < 1)
			return this.Insert();
		
		try
		{
			ContentValues cValues = new ContentValues();

			//Update the row
			cValues.put(DOCTORID, mDOCTORID);
			cValues.put(NAME, mNAME);
			cValues.put(PASSWORD, mPASSWORD);
			cValues.put(DEPTID, mDEPTID);
			cValues.put(WTID, mWTID);
			if (this.mWithNTUser)
				cValues.put(NTUSER, mNTUSER);
			
			
			boolean bSuccess =  (WsAndroidMDDbAdapter.mDb.update(TABLE_NAME, cValues, "rowid=" + mRowid, null) > 0);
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
			String[] columns = new String[]{DOCTORID, NAME, PASSWORD, DEPTID, WTID, NTUSER };			
			mCursor = WsAndroidMDDbAdapter.mDb.query(true, TABLE_NAME, columns, "rowid=" + mRowid,
		                null, null, null, null, null);
			if (mCursor != null)
			{
				mCursor.moveToFirst();
			
				// DOCTORID is read as text so it can be decrypted, then parsed with 0 as the
				// fallback; DEPTID and WTID are read directly as ints.
				mDOCTORID = WsConvert.parseInt(Decrypt(this.getString(mCursor, 0, "")), 0);
				mNAME = Decrypt(this.getString(mCursor, 1, ""));
				mPASSWORD = Decrypt(this.getString(mCursor, 2, ""));
				mDEPTID = this.getInt(mCursor, 3, 0);
				mWTID = this.getInt(mCursor, 4, 0);
				mNTUSER  = Decrypt(this.getString(mCursor, 5, ""));
			
				mCursor.close();
			}
			this.mDirty = false;
			this.mHydrated = true;
			// True is returned whenever no exception occurred, even if the cursor was null.
			return true;
		}
		catch (Exception e)
		{
			return false;
		}

		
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
	
	
}
