/*
 * Maps one row of the worktype table (an ID, a description and a code) to public fields keyed by
 * SQLite rowid. Insert stores a new row and records its rowid, which Hydrate, Dehydrate and Delete
 * then use to read, overwrite or remove that row. Two static helpers check whether an ID is
 * present and read the table's last-updated date from the tableupdating records.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.util.Date;

public class WsTableWorktype extends WsTable 
{
	private static final String TABLE_NAME	=	"worktype";
	
	private static final String WTID = "WTID";
	private static final String WTDESC = "WTDESC";
	private static final String WTCODE = "WTCODE";
	
	public int	mWTID;
	public String	mWTDESC;
	public String	mWTCODE;	
	
	/**
	 * Returns false when insert reports -1 or throws; after a failed insert mRowid holds -1 rather
	 * than a usable key.
	 */
	public boolean Insert()
	{
		try
		{
			ContentValues args = new ContentValues();
			args.put(WTID, mWTID);        
			args.put(WTDESC, mWTDESC);
			args.put(WTCODE, mWTCODE);
			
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
	 * Returns the description, which may be null before the fields are filled.
	 */
	@Override
	public String toString()
	{
		return mWTDESC;
	}
	
	public boolean Dehydrate()
	{
		try
		{
			ContentValues args = new ContentValues();
			args.put(WTID, mWTID);
			args.put(WTDESC, mWTDESC);
			args.put(WTCODE, mWTCODE);
			
			// True only if a row changed; the clean and hydrated flags are set even when none did.
			boolean result = WsAndroidMDDbAdapter.mDb.update(TABLE_NAME, args, "rowid=" + mRowid, null) > 0; 
			mDirty = false;
			mHydrated = true;
			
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
       							 WTID,
								WTDESC,
								WTCODE
			                  },
			              "rowid=" + mRowid, null, null, null, null, null);
			
			if (cursor != null)
			{
				cursor.moveToFirst();
				
				// Columns are read by position in the order of the projection above, with 0 or
				// empty text as defaults.
				mWTID = getInt(cursor, 0, 0);
				mWTDESC = getString(cursor, 1, "");
				mWTCODE = getString(cursor, 2, "");			
				
				cursor.close();
			}
			
			mDirty = false;
			mHydrated = true;
			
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
	 * Looks up by WTID, not by rowid. The result is true only for a found WTID above 0, so an ID
	 * of 0 reads as absent.
	 */
	public static boolean IsRecordExisting(int id)
	{
		try
		{
			String strSQL = String.format("select WTID from worktype where WTID = %d LIMIT 1", id);
			
			return WsAndroidMDDbAdapter.execSQLScalarInt(strSQL, 0) > 0;	
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * The doctor and service date are passed as null; GetRecordsUpdatedDate uses them only for the
	 * schedule and census types.
	 */
	public static Date getLastUpdated()
	{
		try
		{
			return WsTableTableUpdating.GetRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_WORKTYPE, null, null);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
