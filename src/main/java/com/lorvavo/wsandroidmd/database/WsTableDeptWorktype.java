/*
 * Stores one department-to-worktype pairing as a row of the DeptWorktype table, addressed by the
 * inherited mRowid. Insert, Dehydrate, Hydrate and Delete each use that rowid in the same way as
 * the other table classes, writing or reading just the two ID columns.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

public class WsTableDeptWorktype extends WsTable {

	public int mDeptID = 0;
	public int mWorktypeID = 0;

    private static final String TABLE_NAME = "DeptWorktype";
    private static final String DeptID = "DeptID";
    private static final String WorktypeID = "WorktypeID";

	@Override
    public boolean Insert() {
        try {
            ContentValues cvals = new ContentValues();
            cvals.put(DeptID, mDeptID);
            cvals.put(WorktypeID, mWorktypeID);
            // A -1 result from insert means the row was not added; false is returned and the flags
            // stay as they were.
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
            cvals.put(DeptID, mDeptID);
            cvals.put(WorktypeID, mWorktypeID);
            // The where clause targets only this object's rowid, so both IDs of that one pairing
            // are overwritten together.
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
            Cursor cur=WsAndroidMDDbAdapter.mDb.query(true, TABLE_NAME, new String[] {
            		DeptID,
            		WorktypeID,
            		},
                    "rowid=" + mRowid, null,
                    null, null, null, null);

            if (cur != null) {
            	cur.moveToFirst();
            	// Indices 0 and 1 match DeptID and then WorktypeID in the projection above.
            	mDeptID = getInt(cur, 0, 0);
            	mWorktypeID = getInt(cur, 1, 0);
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
            // True when a row with this rowid was removed.
            return (WsAndroidMDDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
        } catch (Exception e) {
            return false;
        }
    }
}
