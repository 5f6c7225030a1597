/*
 * Holds one dictation job: its persisted columns, plus in-memory upload progress and flags that
 * are never stored. Insert creates the row and clears any files already keyed to the new rowid.
 * Dehydrate and Hydrate both pass through CheckDepWorktypeValid, so the department and worktype
 * that are written or loaded are forced into the author's valid set. Delete removes the row and
 * then deletes the patient record once no schedule, census or dictation row still names its
 * subject. DeleteOldSentRecords trims sent jobs, their files and orphaned patients down to a
 * configured count.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WsTableDictation extends WsTable {

	public int mSERVERDICTID;
	public int mALTERNATEAUTHORID;
	public int mWORKTYPE;
	public int mDEPARTMENT;
	public String mSUBJECTID;
	public int mVISITID;
	public int mCENSUSID;
	public int mPRIORITY;
	public int mTIME_MS;
	public Date mCREATION;
	public int mSTATUS;
	public Date mSyncedDate;
	public int mSYNCED;
	public int mUploadRetCode;
	public String mRefSERVERDICTID;
	/**
	 * This field and the fields below it are not table columns and are not saved or loaded.
	 */
	public boolean mNewJob;
	public Object sourceObj;
	public boolean mrnEditable;
	public boolean tryUploaded;
	public JobUploadPercentage mJobUploadPercentage;
	 
	/**
	 * Atomic types let an uploading thread update progress and state while other threads read them
	 * without extra locking.
	 */
	private AtomicInteger mUploadPercentage = new AtomicInteger(0);
	public AtomicBoolean mUploading = new AtomicBoolean(false);
	
	public WsTableDictation() {
		mSERVERDICTID = 0;
		mALTERNATEAUTHORID = 0;
		mWORKTYPE = 0;
		mDEPARTMENT = 0;
		mSUBJECTID = null;
		mVISITID = 0;
		mCENSUSID = 0;
		mPRIORITY = 0;
		mTIME_MS = 0;
		mCREATION = null;
		mSTATUS = 0;
		mSyncedDate = null;
		mSYNCED = 0;
		mUploadRetCode = 0;
		mRefSERVERDICTID = null;
		// New objects start flagged as new jobs; every other field starts at zero, null or false.
		mNewJob = true;
		sourceObj = null;
		mrnEditable = false;
		tryUploaded = false;
		mJobUploadPercentage = null;
	}
	
	public void SetUploadPercentage(int nPerc) {
		mUploadPercentage.set(nPerc);
	}
	
	public int GetUploadPercentage() {
		return mUploadPercentage.get();
	}
	
    private static final String TABLE_NAME = "dictation";
    private static final String SERVERDICTID = "SERVERDICTID";
    private static final String ALTERNATEAUTHORID = "ALTERNATEAUTHORID";
    private static final String WORKTYPE = "WORKTYPE";
    private static final String DEPARTMENT = "DEPARTMENT";
    private static final String SUBJECTID = "SUBJECTID";
    private static final String VISITID = "VISITID";
    private static final String CENSUSID = "CENSUSID";
    private static final String PRIORITY = "PRIORITY";
    private static final String TIME_MS = "TIME_MS";
    private static final String CREATION = "CREATION";
    private static final String STATUS = "STATUS";
    private static final String SyncedDate = "SyncedDate";
    private static final String SYNCED = "SYNCED";
    private static final String UploadRetCode = "UploadRetCode";
    private static final String RefSERVERDICTID = "RefSERVERDICTID";

	@Override
    public boolean Insert() {
        try {
            ContentValues cvals = new ContentValues();
            cvals.put(SERVERDICTID, mSERVERDICTID);
            cvals.put(ALTERNATEAUTHORID, mALTERNATEAUTHORID);
            cvals.put(WORKTYPE, mWORKTYPE);
            cvals.put(DEPARTMENT, mDEPARTMENT);
            cvals.put(SUBJECTID, mSUBJECTID);
            cvals.put(VISITID, mVISITID);
            cvals.put(CENSUSID, mCENSUSID);
            cvals.put(PRIORITY, mPRIORITY);
            cvals.put(TIME_MS, mTIME_MS);
            cvals.put(CREATION, getDateTime(mCREATION));
            cvals.put(STATUS, mSTATUS);
            cvals.put(SyncedDate, getDateTime(mSyncedDate));
            cvals.put(SYNCED, mSYNCED);
            cvals.put(UploadRetCode, mUploadRetCode);
            cvals.put(RefSERVERDICTID, mRefSERVERDICTID);
            
            mRowid = WsAndroidMDDbAdapter.mDb.insert(TABLE_NAME, null, cvals);
            if (mRowid == -1) return false;
            mDirty = false;
            mHydrated = true;
            
            // remove any leftover files belonging to this row id
            WsAndroidMDDbAdapter.DeleteJobAllFiles((int)mRowid);
            
        } catch (Exception e) {
            return false;
        }
        
        return true;
    }
    
    /**
     * If the current department is absent from the author's departments, the first listed one is
     * taken; with an empty list the department is left unchanged. For example, mDEPARTMENT 7 with
     * departments 3 and 5 gives 3. The worktype is then replaced by whatever
     * getValidWorktypeForDept returns for the resulting department.
     */
    public void CheckDepWorktypeValid() {
		boolean bFound = false;
		
		ArrayList<WsTableDepartment> depts = WsAndroidMDDbAdapter.getDepartmentAuthor();
		for (int i = 0; i < depts.size(); i++) {
			WsTableDepartment dept = depts.get(i);
			if (mDEPARTMENT == dept.mDEPTID) {
				bFound = true;
				break;
			}
		}
		
		if (!bFound) {
			if (WsAndroidMDDbAdapter.getDepartmentAuthor().size() > 0) {
				mDEPARTMENT = WsAndroidMDDbAdapter.getDepartmentAuthor().get(0).mDEPTID;
			}
		}
		
		int newWT = WsAndroidMDDbAdapter.getValidWorktypeForDept(mDEPARTMENT, mWORKTYPE);
		mWORKTYPE = newWT;
	}
    
    @Override
    public boolean Dehydrate() {
        try {
        	// Runs before the values are built, so the stored department and worktype are the
        	// corrected ones.
        	CheckDepWorktypeValid();
        	
            ContentValues cvals = new ContentValues();
            cvals.put(SERVERDICTID, mSERVERDICTID);
            cvals.put(ALTERNATEAUTHORID, mALTERNATEAUTHORID);
            cvals.put(WORKTYPE, mWORKTYPE);
            cvals.put(DEPARTMENT, mDEPARTMENT);
            cvals.put(SUBJECTID, mSUBJECTID);
            cvals.put(VISITID, mVISITID);
            cvals.put(CENSUSID, mCENSUSID);
            cvals.put(PRIORITY, mPRIORITY);
            cvals.put(TIME_MS, mTIME_MS);
            cvals.put(CREATION, getDateTime(mCREATION));
            cvals.put(STATUS, mSTATUS);
            cvals.put(SyncedDate, getDateTime(mSyncedDate));
            cvals.put(SYNCED, mSYNCED);
            cvals.put(UploadRetCode, mUploadRetCode);
            cvals.put(RefSERVERDICTID, mRefSERVERDICTID);
            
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
            // Cursor indices 0 to 14 below follow this projection order exactly.
            Cursor cur=WsAndroidMDDbAdapter.mDb.query(true, TABLE_NAME, new String[] {
            		SERVERDICTID,
            		ALTERNATEAUTHORID,
            		WORKTYPE,
            		DEPARTMENT,
            		SUBJECTID,
            		VISITID,
            		CENSUSID,
            		PRIORITY,
            		TIME_MS,
            		CREATION,
            		STATUS,
            		SyncedDate,
            		SYNCED,
            		UploadRetCode,
            		RefSERVERDICTID,
            		},
                    "rowid=" + mRowid, null,
                    null, null, null, null);

            if (cur != null) {
            	cur.moveToFirst();
            	mSERVERDICTID = getInt(cur, 0, 0);
            	mALTERNATEAUTHORID = getInt(cur, 1, 0);
            	mWORKTYPE = getInt(cur, 2, 0);
            	mDEPARTMENT = getInt(cur, 3, 0);
            	mSUBJECTID = getString(cur, 4, "");
            	mVISITID = getInt(cur, 5, 0);
            	mCENSUSID = getInt(cur, 6, 0);
            	mPRIORITY = getInt(cur, 7, 0);
            	mTIME_MS = getInt(cur, 8, 0);
            	mCREATION = getDBDate(cur, 9);
            	mSTATUS = getInt(cur, 10, 0);
            	mSyncedDate = getDBDate(cur, 11);
            	mSYNCED = getInt(cur, 12, 0);
            	mUploadRetCode = getInt(cur, 13, 0);
            	mRefSERVERDICTID = getString(cur, 14, "");
            	
                cur.close();
            }
            // Loaded values are corrected the same way as on save; this changes only the fields in
            // memory, not the stored row.
            CheckDepWorktypeValid();
         
            mDirty = false;
            mHydrated = true;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean Delete() { 
        try { 
          boolean result = (WsAndroidMDDbAdapter.mDb.delete(TABLE_NAME, "rowid=" + mRowid, null) > 0);
          // Patient cleanup uses mSUBJECTID as held in memory and runs whether or not a row was
          // removed.
          CheckIfNeedDeletePatient(mSUBJECTID);
          return result; 
        } catch (Exception e) { 
          return false; 
        } 
    } 

    public void CheckIfNeedDeletePatient(String strSUBJECTID) {
		try {
			// String.valueOf turns a null subject into the text "null"; doubling single quotes
			// keeps the value inside the SQL string literal.
			String strEscaped = String.valueOf(strSUBJECTID).replace("'", "''");
			// The checks stop at the first table still referencing the subject; the patient is
			// deleted only when schedule, census and dictation all count zero. Exceptions are
			// swallowed.
			String sql = String.format("select count(*) from schedule where subjectid = '%s'", strEscaped);
			int nRet = WsAndroidMDDbAdapter.execSQLScalarInt(sql, 0);
			if (nRet > 0) {
				return;
			}
			
			sql = String.format("select count(*) from census where subjectid = '%s'", strEscaped);
			nRet = WsAndroidMDDbAdapter.execSQLScalarInt(sql, 0);
			if (nRet > 0) {
				return;
			}
			
			sql = String.format("select count(*) from dictation where subjectid = '%s'", strEscaped);
			nRet = WsAndroidMDDbAdapter.execSQLScalarInt(sql, 0);
			if (nRet > 0) {
				return;
			}
			
			WsTablePatient.DeletePatient(strSUBJECTID);
		} catch (Exception e) {}
	} 
    
    public boolean IsEmpty() {
    	long fileSize = 0;
    	
    	// A WAV file over 1000 bytes counts as recorded audio and makes the job non-empty
    	// regardless of the other fields.
    	File wavFilePath = WsAndroidMDApplication.mWsStorage.getJobWavFile((int)mRowid);
    	if (wavFilePath.exists()) {
    		fileSize = wavFilePath.length();
    	}
    	
    	if (fileSize > 1000) {
    		return false;
    	}
    	
    	// Without audio, a subject ID counts only when the job has neither a visit nor a census
    	// link. For example, an 800-byte file with visit 0, census 0 and subject A1 gives false;
    	// the same job with visit 5 gives true.
    	if (mVISITID == 0 && mCENSUSID == 0) {
			if (mSUBJECTID != null && mSUBJECTID.length() > 0) {
				return false;
			}
    	}
    	
    	return true;
    }
    
    public boolean isReadOnly() {
    	// Any status other than draft is read-only.
    	return (mSTATUS != WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT);
    }
    
    public static void DeleteOldSentRecords() {
		Cursor cur = null;
		try {
			// This is the number of sent rows to keep when the setting is missing;
			// WsConvert.parseInt is also given 100 as its fallback.
			int numToKept = 100;
			
			WsTableSetting tableSet = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_MAX_SENT_RECORDS);
	    	if (tableSet != null) {
				numToKept = WsConvert.parseInt(tableSet.mSettingValue, 100);
	    	}
			
			// Newest rowids come first and the offset skips the kept ones, so only older sent rows
			// are returned, at most 100000. For example, 130 sent rows with 100 kept returns the
			// 30 oldest.
			String sql = String.format(
					"select rowid, SUBJECTID from dictation where STATUS = %d order by rowid desc limit %d offset %d",
					WsGlobal.WS_JOB_LOCAL_STATUS_SENT, 100000, numToKept);
			
			cur = WsAndroidMDDbAdapter.mDb.rawQuery(sql, null);
			if (cur.getCount() == 0) {
				return;
			}
			
			WsAndroidMDApplication app = WsAndroidMDApplication.mApp;
			
			// One object is reused by setting its mRowid for each row. Its mSUBJECTID stays unset,
			// so Delete's own patient check does not see the row's subject, and the loop repeats
			// the check with the subject read from the cursor.
			WsTableDictation tableDictation = new WsTableDictation();
			
			while (cur.moveToNext()) {
				int rowid = getInt(cur, 0, 0);
				String strSUBJECTID = getString(cur, 1, "");
				
				if (app != null) {
					// Jobs the app currently has open or is uploading are left in place.
					if (rowid == app.mOpenedJobNo.get() || rowid == app.mUploadJobNo.get()) {
						continue;
					}
				}
				
				tableDictation.mRowid = rowid;
				tableDictation.Delete();
				
				// Files are removed whether or not the row delete succeeded.
				WsAndroidMDDbAdapter.DeleteJobAllFiles(rowid);
				 
				// check if need to delete patient record
				String strEscaped = String.valueOf(strSUBJECTID).replace("'", "''");
				sql = String.format("select count(*) from schedule where subjectid = '%s'", strEscaped);
				int nRet = WsAndroidMDDbAdapter.execSQLScalarInt(sql, 0);
				if (nRet > 0) {
					continue;
				}
				
				sql = String.format("select count(*) from census where subjectid = '%s'", strEscaped);
				nRet = WsAndroidMDDbAdapter.execSQLScalarInt(sql, 0);
				if (nRet > 0) {
					continue;
				}
				
				sql = String.format("select count(*) from dictation where subjectid = '%s'", strEscaped);
				nRet = WsAndroidMDDbAdapter.execSQLScalarInt(sql, 0);
				if (nRet > 0) {
					continue;
				}
						
				WsTablePatient.DeletePatient(strSUBJECTID);
			}
		} catch (Exception e) {} finally {
			// Closing in finally also covers the early return when no rows match.
			if (cur != null) {
				cur.close();
			}
		}
	}
}
