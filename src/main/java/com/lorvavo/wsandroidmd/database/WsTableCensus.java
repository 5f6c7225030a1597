/*
 * Maps one row of the census table onto public fields, using the inherited mRowid as the link
 * between calls. Insert writes the fields as a new row and records its rowid; Dehydrate rewrites
 * the row at that rowid and Hydrate reloads the fields from it, so mRowid must be set before
 * either is called. The static helpers find a row by CENSUSID, and getCensusRecord also loads that
 * row into a new object. getLastUpdated reads the census update time for the doctor ID held in
 * settings.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.util.Date;

public final class WsTableCensus extends WsTable {

	public int mCENSUSID;
	public String mLNAME;
	public String mFNAME;
	public int mA_AUTHORID;
	public String mSUBJECTID;
	public int mDEPTID;
	public int mDICTATED;
	public Date mUPLOADTIME;
	public int mSTATUS;
	
	/**
	 * These three fields are not written or read by Insert, Dehydrate or Hydrate, so they exist
	 * only in memory.
	 */
	public int mDictationJobID;
	public int mPriority;
	public boolean mAdditionalDictation;
	
    private static final String TABLE_NAME = "census";
    private static final String CENSUSID = "CENSUSID";
    private static final String LNAME = "LNAME";
    private static final String FNAME = "FNAME";
    private static final String A_AUTHORID = "A_AUTHORID";
    private static final String SUBJECTID = "SUBJECTID";
    private static final String DEPTID = "DEPTID";
    private static final String DICTATED = "DICTATED";
    private static final String UPLOADTIME = "UPLOADTIME";
    private static final String STATUS = "STATUS";
	
	@Override
    public boolean Insert() {
        try {
            ContentValues cvals = new ContentValues();
            cvals.put(CENSUSID, mCENSUSID);
            cvals.put(LNAME, mLNAME);
            cvals.put(FNAME, mFNAME);
            cvals.put(A_AUTHORID, mA_AUTHORID);
            cvals.put(SUBJECTID, mSUBJECTID);
            cvals.put(DEPTID, mDEPTID);
            cvals.put(DICTATED, mDICTATED);
    		cvals.put(UPLOADTIME, getDateTime(mUPLOADTIME));
    		cvals.put(STATUS, mSTATUS);
            
            // SQLiteDatabase.insert returns -1 on failure; in that case false is returned, mRowid
            // stays at -1 and the dirty and hydrated flags are left untouched.
            mRowid = WsAndroidMDDbAdapter.mDb.insert(TABLE_NAME, null, cvals);
            if (mRowid == -1) return false;
            mDirty = false;
            mHydrated = true;
        } catch (Exception e) {
            return false;
        }

        return true;                
    }
    
    @Override
    public boolean Dehydrate() {
        try {
            ContentValues cvals = new ContentValues();
            cvals.put(CENSUSID, mCENSUSID);
            cvals.put(LNAME, mLNAME);
            cvals.put(FNAME, mFNAME);
            cvals.put(A_AUTHORID, mA_AUTHORID);
            cvals.put(SUBJECTID, mSUBJECTID);
            cvals.put(DEPTID, mDEPTID);
            cvals.put(DICTATED, mDICTATED);
    		cvals.put(UPLOADTIME, getDateTime(mUPLOADTIME));
    		cvals.put(STATUS, mSTATUS);
    		
            // Success means at least one row matched the rowid; the flags are cleared even when
            // none matched, so a false return still marks the object clean.
            boolean bRet = WsAndroidMDDbAdapter.mDb.update(TABLE_NAME, cvals, "rowid=" + mRowid, null) > 0;
            mDirty = false;
            mHydrated = true;
            return bRet;
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public boolean Hydrate() {
        try {
            // The projection order fixes the cursor indices 0 to 8 read below; adding or moving a
            // column means changing both places.
            Cursor cur=WsAndroidMDDbAdapter.mDb.query(true, TABLE_NAME, new String[] {
            		CENSUSID,
            		LNAME,
            		FNAME,
            		A_AUTHORID,
            		SUBJECTID,
            		DEPTID,
            		DICTATED,
            		UPLOADTIME,
            		STATUS,
            		},
                    "rowid=" + mRowid, null,
                    null, null, null, null);

            if (cur != null) {
            	cur.moveToFirst();
            	mCENSUSID = getInt(cur, 0, 0);
            	mLNAME = getString(cur, 1, "");
            	mFNAME = getString(cur, 2, "");
            	mA_AUTHORID = getInt(cur, 3, 0);
            	mSUBJECTID = getString(cur, 4, "");
            	mDEPTID = getInt(cur, 5, 0);
            	mDICTATED = getInt(cur, 6, 0);
            	mUPLOADTIME = getDBDate(cur, 7);
            	mSTATUS = getInt(cur, 8, 0);
            	
                cur.close();
            }
         
            mDirty = false;
            mHydrated = true;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean Delete() {
        try {
            // Removes by the stored rowid, unlike the static overload, which matches on CENSUSID
            // and can remove every row sharing that ID.
            return (WsAndroidMDDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
        } catch (Exception e) {
            return false;
        }
    }
    
    public static boolean Delete(int nID) { 
        try { 
          return WsAndroidMDDbAdapter.mDb.delete(TABLE_NAME, CENSUSID + "=" + nID, null) > 0; 
        } catch (Exception e) {
          return false;
        }
    }
    
    public static boolean IsRecordExisting(int nCensusId) {
		try {
			// Any result above 0 is treated as a found rowid; a thrown exception also gives false.
			int nRet = WsAndroidMDDbAdapter.execSQLScalarInt(String.format("select rowid from census where censusID = %d LIMIT 1", nCensusId), 0);
			return (nRet > 0);
		} catch (Exception e) {
			return false;
		}
	}

	public static WsTableCensus getCensusRecord(int nCensusId) {
		try {
			// Resolves CENSUSID to a rowid first, and a result below 1 means not found, so null is
			// returned. Hydrate's result is not checked, so the returned object carries the rowid
			// even if loading failed.
			int nRet = WsAndroidMDDbAdapter.execSQLScalarInt(String.format("select rowid from census where censusID = %d LIMIT 1", nCensusId), 0);
			
			if (nRet < 1) {
				return null;
			}
			
			WsTableCensus table = new WsTableCensus();
			table.mRowid = nRet;
			table.Hydrate();
			
			return table;
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Date getLastUpdated() {
		try {
			// Scoped to the census table type and the doctor ID setting; if that setting lookup
			// yields null, the field access throws and null is returned.
			Date lastupdated = WsTableTableUpdating.GetRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_CENSUS, 
					WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID).mSettingValue, null);
			
			return lastupdated;
		} catch (Exception e) {
			return null;
		}
	}
}
