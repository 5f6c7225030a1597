/*
 * Maps one department row (ID, description, code) onto public fields keyed by the inherited
 * mRowid. Insert creates the row and stores its rowid, Dehydrate updates that row, Hydrate reloads
 * it and Delete removes it. The static helpers check whether a DEPTID is stored and read the
 * department table's last update time.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.util.Date;

public class WsTableDepartment extends WsTable {

	/**
	 * IDs default to 0 and text to null until they are set or hydrated.
	 */
	public int mDEPTID=0;
	public String mDEPTDESC=null;
	public String mDEPTCODE=null;
	
    private static final String TABLE_NAME = "department";
    private static final String DEPTID = "DEPTID";
    private static final String DEPTDESC = "DEPTDESC";
    private static final String DEPTCODE = "DEPTCODE";

	@Override
    public boolean Insert() {
        try {
            ContentValues cvals = new ContentValues();
            cvals.put(DEPTID, mDEPTID);
            cvals.put(DEPTDESC, mDEPTDESC);
            cvals.put(DEPTCODE, mDEPTCODE);
            // Returns false on SQLite's -1 failure result before the flags are touched, leaving
            // mRowid at -1.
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
            cvals.put(DEPTID, mDEPTID);
            cvals.put(DEPTDESC, mDEPTDESC);
            cvals.put(DEPTCODE, mDEPTCODE);
            // True only if some row had this rowid; mDirty and mHydrated are reset either way.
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
            // Indices 0 to 2 below follow this projection order.
            Cursor cur=WsAndroidMDDbAdapter.mDb.query(true, TABLE_NAME, new String[] {
            		DEPTID,
            		DEPTDESC,
            		DEPTCODE,
            		},
                    "rowid=" + mRowid, null,
                    null, null, null, null);

            if (cur != null) {
            	cur.moveToFirst();
            	mDEPTID = getInt(cur, 0, 0);
            	mDEPTDESC = getString(cur, 1, "");
            	mDEPTCODE = getString(cur, 2, "");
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
            return (WsAndroidMDDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean IsRecordExisting(int nDeptId) {
		try {
			// Only existence matters: any rowid above 0 means a department with this DEPTID is
			// stored.
			int nRet = WsAndroidMDDbAdapter.execSQLScalarInt(
					String.format("select rowid from department where DEPTID = %d LIMIT 1", nDeptId), 0);

			return (nRet > 0);
		} catch (Exception e) {
			return false;
		}
	}
    
    public static Date getLastUpdated() {
		try {
			Date lastupdated = WsTableTableUpdating.
				GetRecordsUpdatedDate(WsGlobal.TableUpdating_TableType_DEPARTMENT, null, null);
			
			return lastupdated;
		} catch (Exception e) {
			return null;
		}
	}

}
