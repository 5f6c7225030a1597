/*
 * Keeps an in-memory, static cache of the app's records (settings, departments, worktypes,
 * doctors, census, schedule and dictation jobs) on top of a SQLCipher-encrypted SQLite database,
 * and supplies scalar-query, date-navigation and job-status helpers around it. open() first moves
 * any legacy plain database into the encrypted file, then opens it with a passphrase kept in
 * EncryptedSharedPreferences, seeds missing setting rows and doctor columns, and loads only the
 * settings. LoadDBRecordsOthers then fills the remaining lists in an order where later loads
 * depend on earlier ones, such as author departments resolving against the loaded departments.
 * Nearly all state is static and shared through mDb, so every static helper needs a successful
 * open() first. Most load methods swallow exceptions, which can leave a list partly filled.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.audio.WsAudioFile;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.storage.WsStorage;
import com.lorvavo.wsandroidmd.util.WsConvert;
import com.lorvavo.wsandroidmd.webservice.Base64Coder;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

public class WsAndroidMDDbAdapter {
	/**
	 * Holds one entry per census row, or one per linked dictation when a row has several;
	 * m_censusMyPatient and m_censusDeptPatient hold the same objects, split by whether the author
	 * matches the doctor ID setting.
	 */
	private static ArrayList<WsTableCensus> m_census = new ArrayList<WsTableCensus>();
	private static ArrayList<WsTableCensus> m_censusMyPatient = new ArrayList<WsTableCensus>();
	private static ArrayList<WsTableCensus> m_censusDeptPatient = new ArrayList<WsTableCensus>();
	private static ArrayList<WsTableDepartment> m_dept = new ArrayList<WsTableDepartment>();
	private static ArrayList<WsTableDepartment> m_deptAuthor = new ArrayList<WsTableDepartment>();
	private static ArrayList<WsTableDeptWorktype> m_deptWorktype = new ArrayList<WsTableDeptWorktype>();
	private static ArrayList<WsTableDoctor> m_doctor = new ArrayList<WsTableDoctor>();
	private static ArrayList<WsTablePatient> m_patient = new ArrayList<WsTablePatient>();
	/**
	 * Holds schedule entries inside the ±12 hour window around m_currentDate, with one extra entry
	 * per additional dictation; m_scheduleToDo holds NORMAL-status visits up to 12 hours past
	 * m_currentDate.
	 */
	private static ArrayList<WsTableSchedule> m_schedule = new ArrayList<WsTableSchedule>();
	private static ArrayList<WsTableSchedule> m_scheduleToDo = new ArrayList<WsTableSchedule>();
	private static ArrayList<WsTableSetting> m_setting = new ArrayList<WsTableSetting>();
	private static ArrayList<WsTableWorktype> m_worktype = new ArrayList<WsTableWorktype>();
	/**
	 * Filled by setWorktypeForDept with the worktypes linked to one department, or with all
	 * worktypes when none are linked.
	 */
	private static ArrayList<WsTableWorktype> m_worktypeOfDept = new ArrayList<WsTableWorktype>();
	/**
	 * The three job lists split dictations by local status; LoadDictation fills them newest rowid
	 * first, and UpdateJobStatusQueue inserts moved jobs at the front, which keeps that order.
	 */
	private static ArrayList<WsTableDictation> m_dictationDraft = new ArrayList<WsTableDictation>();
	private static ArrayList<WsTableDictation> m_dictationOutbox = new ArrayList<WsTableDictation>();
	private static ArrayList<WsTableDictation> m_dictationSent = new ArrayList<WsTableDictation>();
	/**
	 * Its rowid is set to WS_JOB_EMPTY_ROWID in LoadDBRecordsBasic; DeleteJob ignores any job
	 * carrying that rowid.
	 */
	private static WsTableDictation m_emptyJob = new WsTableDictation();
	private static WsAudioFile m_audioFileSeg = new WsAudioFile();
	private static ArrayList<WsTablePatient> m_patientSearch = new ArrayList<WsTablePatient>();
	/**
	 * Set after the plain database has been exported into the encrypted one; while it is true,
	 * LoadSetting and LoadDoctor write each row back through Dehydrate, and LoadDBRecordsOthers
	 * clears it only after both of those have run.
	 */
	public static Boolean mNeedRemoveOldEncrypt = false;

	private static Lock m_dbLock = new ReentrantLock();
	/**
	 * Shared by every static helper, so any query issued before open() has assigned it fails.
	 */
	public static SQLiteDatabase mDb;

	/**
	 * Written by setWorktypeForDept; volatile so other threads see the latest department choice.
	 */
	public static volatile int m_currentDeptID = -1;
	public static volatile int m_currentJobTypeID = -1;

	/**
	 * Reference date for the schedule queries; setToday and setDayOff put it at local midnight,
	 * but the initial value and ResetCurrentScheduleDate(null) keep the time of day.
	 */
	private static Date m_currentDate = Calendar.getInstance().getTime();
	/**
	 * Day offset from today used by setDayOff, clamped to the adjusted cache range.
	 */
	private static int m_dayOffset = 0;

	public static Boolean mFotalError = false;
	public static String mFotalErrorMessage = null;

	/**
	 * Orders departments by description with case-sensitive String ordering; LoadDeptAuthor uses
	 * it to sort the author list.
	 */
	public static class departmentComparator implements Comparator<WsTableDepartment>
	{
		@Override
		public int compare(WsTableDepartment object1, WsTableDepartment object2) {
			return object1.mDEPTDESC.compareTo(object2.mDEPTDESC);
		}
	}

	/**
	 * Orders worktypes by description; setWorktypeForDept sorts the per-department list with it.
	 */
	public static class worktypeComparator implements Comparator<WsTableWorktype>
	{
		@Override
		public int compare(WsTableWorktype object1, WsTableWorktype object2) {
			return object1.mWTDESC.compareTo(object2.mWTDESC);
		}
	}

	private DatabaseHelper mDbHelper;
	private final Context mCtx;
	/**
	 * Cached passphrase, so the key store and encrypted preferences are read at most once per
	 * adapter instance.
	 */
	private String db_Key = null;

	/**
	 * Handed to DatabaseHelper in open(); postKey does nothing.
	 */
	SQLiteDatabaseHook keyHook = new SQLiteDatabaseHook() {
		public void preKey(SQLiteDatabase database) {
			database.rawExecSQL("");
		}

		public void postKey(SQLiteDatabase database) {
		}
	};

	/**
	 * Only stores the context; nothing touches the database until open().
	 */
	public WsAndroidMDDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Both UpgradeDBToSQLCipher and open() get the key here, so the exported file and the file
	 * opened afterwards use the same passphrase.
	 */
	private String getDbCipherKey() throws GeneralSecurityException, IOException {
		if (db_Key == null) {
			db_Key = GetSQLDBKey(mCtx);
		}
		return db_Key;
	}


	/**
	 * Gets or creates the AES256-GCM master key in the Android key store, opens the encrypted
	 * preferences file with it, and returns the stored passphrase or a newly generated one. If the
	 * stored entry is lost, a new passphrase is generated and the existing encrypted database can
	 * no longer be opened with it.
	 */
	private String GetSQLDBKey(Context context) throws GeneralSecurityException, IOException {
		String db_passphrase = "";

		String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
		SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
				"wsandroidmd_shared",
				mainKeyAlias,
				context,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
		);

		db_passphrase = sharedPreferences.getString("", "");
		// Only a stored value longer than one character is reused; anything else falls through to
		// generating a new passphrase.
		if (db_passphrase != null && db_passphrase.length() > 1) {
			return db_passphrase;
		}

		// A random UUID string (36 characters, hex digits and hyphens) becomes the new passphrase.
		db_passphrase = UUID.randomUUID().toString();

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("", db_passphrase);
		// commit() writes synchronously, so the passphrase is persisted before any database is
		// keyed with it.
		editor.commit();

		return db_passphrase;
	}


	/**
	 * The order matters: migration runs before the helper opens the encrypted file, so the
	 * exported data is already present; the settings are seeded before LoadDBRecordsBasic because
	 * it dereferences the patient-label setting without a null check.
	 */
	public void open() throws SQLException, GeneralSecurityException, IOException {
		UpgradeDBToSQLCipher(mCtx);

		mDbHelper = new DatabaseHelper(mCtx, keyHook);
		String sqlCipherKey = getDbCipherKey();
		mDb = mDbHelper.getWritableDatabase(sqlCipherKey);

		CheckSettingTableValid();
		LoadDBRecordsBasic();
	}

	/**
	 * Runs only while the legacy plain file exists, and deletes that file after exporting, so
	 * later opens return at once. Any SQL failure propagates out of open() and leaves the plain
	 * file in place, so the migration is attempted again on the next open.
	 */
	public void UpgradeDBToSQLCipher(Context context) throws GeneralSecurityException, IOException {
		File dbfile = context.getDatabasePath(WsGlobal.DATABASE_NAME_PLAIN);
		File dbPath = context.getDatabasePath(WsGlobal.DATABASE_NAME_CIPHER);

		if (!dbfile.exists()) {
			return;
		}

		SQLiteDatabase plainDb = SQLiteDatabase.openOrCreateDatabase(dbfile, "", null);

		// attach an empty, encrypted database to the default, unencrypted one
		plainDb.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'", dbPath.getAbsolutePath(), getDbCipherKey()));

		// use the exporter extension to copy the data over
		plainDb.rawExecSQL("select sqlcipher_export('encrypted')");

		// detach
		plainDb.rawExecSQL("DETACH DATABASE encrypted");

		plainDb.close();

		// Makes the next LoadSetting and LoadDoctor passes rewrite every row in the new database.
		mNeedRemoveOldEncrypt = true;

		// The return value of delete() is ignored; if deletion fails, the next open exports again.
		dbfile.delete();

	}

	/**
	 * Closes the helper; the static mDb field still holds the closed database afterwards.
	 */
	public void close() {
		mDbHelper.close();
	}

	/**
	 * Inserts a setting row only when no row with that S_ID exists, so existing values are not
	 * overwritten and the defaults apply only to new or missing ids. The caller's ContentValues is
	 * cleared and reused on each call. A failed lookup also returns -1, which leads to an insert
	 * attempt.
	 */
	private void InsertSettingValues(ContentValues args, int id, String value)
	{
		String s_id = Integer.toString(id);
		String srowid = "select rowid from setting where S_ID = " + s_id;

		int rowid = execSQLScalarInt(srowid, -1);
		if(rowid==-1) {

			args.clear();
			args.put("S_ID", s_id);
			args.put("settingValue", value);
			mDb.insert("setting", null, args);
		}
	}

	/**
	 * Runs on every open; because each insert is skipped when the id exists, repeating the call
	 * changes nothing for ids already present.
	 */
	public void CheckSettingTableValid()
	{
		ContentValues args = new ContentValues();

		InsertSettingValues(args, WsGlobal.SETTING_ID_DEPARTMENT, "1");
		InsertSettingValues(args, WsGlobal.SETTING_ID_WORKTYPE, "1");
		InsertSettingValues(args, WsGlobal.SETTING_ID_CONFIRM_DELETE, "1");
		InsertSettingValues(args, WsGlobal.SETTING_ID_CONFIRM_BACKGROUND_RECORDING, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_CONFIRM_END_JOB, "1");
		InsertSettingValues(args, WsGlobal.SETTING_ID_BEEP_FOR_RECORDING, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_DOCTOR_NAME, "Sample Doctor");
		InsertSettingValues(args, WsGlobal.SETTING_ID_DOCTOR_ID, "1000");
		InsertSettingValues(args, WsGlobal.SETTING_ID_DOCTOR_PASSWORD, "0000");
		InsertSettingValues(args, WsGlobal.SETTING_ID_URL, "http://webserver/wsmobservice");
		InsertSettingValues(args, WsGlobal.SETTING_ID_NETWORK_CONNECTION, Integer.toString(WsGlobal.WS_NETWORK_CONNECTION_ALL_AVAILABLE));
		InsertSettingValues(args, WsGlobal.SETTING_ID_RECORDING_QUALITY, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_MAX_SEARCH_RECORDS, "25");
		InsertSettingValues(args, WsGlobal.SETTING_ID_MAX_DOWNLOAD_RECS, "100");
		InsertSettingValues(args, WsGlobal.SETTING_ID_MAX_SENT_RECORDS, "100");
		InsertSettingValues(args, WsGlobal.SETTING_ID_DAYS_TO_CACHE_FORWARD, "1");
		InsertSettingValues(args, WsGlobal.SETTING_ID_DAYS_TO_CACHE_BACKWARD, "1");
		InsertSettingValues(args, WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND, "1");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SCREEN_TIMEOUT, "0000");
		InsertSettingValues(args, WsGlobal.SETTING_ID_PROFILING, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_LAST_LOGIN_SERVER_CENSUS_STATUS, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_DEPARTMENT, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_WORKTYPE, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_RECORDING_INS, "1");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_SCREEN_TIMEOUT, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_DAYOFYEAR, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RecordingQuality, "");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_PatientIDLabel, "");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_HIDE_SCHEDULE, "0");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_SCHEDULE, WsGlobal.DEFAULT_NAME_SCHEDULE);
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS, WsGlobal.DEFAULT_NAME_CENSUS);
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_MYPATIENTS, WsGlobal.DEFAULT_NAME_CENSUS_MYPATIENTS);
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_DEPTPATIENTS, WsGlobal.DEFAULT_NAME_CENSUS_DEPTPATIENTS);
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_ALLPATIENTS, WsGlobal.DEFAULT_NAME_CENSUS_ALLPATIENTS);
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_JOBS, WsGlobal.DEFAULT_NAME_JOBS);
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_TODO, "");
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_DRAFT, WsGlobal.DEFAULT_NAME_JOBS_DRAFT);
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_OUTBOX, WsGlobal.DEFAULT_NAME_JOBS_OUTBOX);
		InsertSettingValues(args, WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_SENT, WsGlobal.DEFAULT_NAME_JOBS_SENT);

		// Runs after seeding, so the doctor table gains any missing columns before records are
		// loaded.
		CheckDBStructureValid();

	}

	public static Boolean checkTableWithColoumn(SQLiteDatabase db, String tablename, String colunm)
	{
		Boolean yes = false;

		Cursor cursor = null;
		try {
			String sql = "PRAGMA table_info("+tablename+")";
			cursor = db.rawQuery(sql,null);
			if (cursor == null) {
				return false;
			}
			if (cursor.getCount() == 0) {
				return false;
			}

			int index = -1;
			while(cursor.moveToNext()){
				if(index==-1){
					// The "name" field is searched among the first four result columns once and
					// reused for every row; table_info puts it at index 1, after cid.
					for(int idx = 0; idx< 4; idx++){
						if(cursor.getColumnName(idx).equalsIgnoreCase("name")){
							index = idx;
							break;
						}
					}
				}

				if(index==-1){
					return false;
				}

				if(cursor.isNull(index)){
					continue;
				}

				String name = cursor.getString(index);
				if(name.equalsIgnoreCase(colunm)){
					return true;
				}
			}

		} catch (Exception e) {
			yes = false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return yes;
	}

	/**
	 * columnType 0 gives NVARCHAR2(len), 2 gives REAL(len), and any other value gives INTEGER
	 * default 0 with len ignored. Example: ("doctor", "DEPTID", 1, 0) runs "ALTER TABLE doctor ADD
	 * DEPTID INTEGER default 0". execSQL errors are not caught here and propagate out of open().
	 */
	private void addTableWithColoumn(String tablename, String colunmname, int columnType, int len)
	{
		String aclause = String.format("ALTER TABLE %s ADD %s NVARCHAR2(%d)",tablename, colunmname, len);
		if(columnType==0)
		{
			aclause = String.format("ALTER TABLE %s ADD %s NVARCHAR2(%d)",tablename, colunmname, len);
		}else if(columnType==2)
		{
			aclause = String.format("ALTER TABLE %s ADD %s REAL(%d)",tablename, colunmname, len);
		}else
		{
			aclause = String.format("ALTER TABLE %s ADD %s INTEGER default 0",tablename, colunmname);
		}

		mDb.execSQL(aclause);

	}

	/**
	 * Each column is checked and added independently, so a database missing only NTUSER gets just
	 * that column; existing rows read NULL for the new text columns and 0 for the integer ones.
	 */
	private void CheckDBStructureValid()
	{
		if(!checkTableWithColoumn(mDb, "doctor", "PASSWORD")){
			Log.i("lorvavo", "check doctor table::PASSWORD non - exists, add it ");
			addTableWithColoumn("doctor","PASSWORD",0, 100);
		}

        if(!checkTableWithColoumn(mDb, "doctor", "DEPTID")){
            Log.i("lorvavo", "check doctor table::DEPTID non - exists, add it ");
            addTableWithColoumn("doctor","DEPTID",1, 0);
        }

        if(!checkTableWithColoumn(mDb, "doctor", "WTID")){
            Log.i("lorvavo", "check doctor table::WTID non - exists, add it ");
            addTableWithColoumn("doctor","WTID",1, 0);
        }

		String ntcoloum = "NTUSER";
        if(!checkTableWithColoumn(mDb, "doctor", ntcoloum)){
            Log.i("lorvavo", "check doctor table::"+ntcoloum+" non - exists, add it ");
            addTableWithColoumn("doctor",ntcoloum,0, 150);
        }
	}

	/**
	 * Returns the first column of the first row. A query with no rows, or one that fails, returns
	 * defaultString, while a SQL NULL value returns null, so callers can tell "no row" apart from
	 * "NULL". The cursor is closed in finally on every path.
	 */
	public static String execSQLScalarString(String sqlstatment, String defaultString)
	{
		Cursor cursor=null;
		try {
			cursor = mDb.rawQuery(sqlstatment, null);
			if (cursor == null) {
				return defaultString;
			}
			if (cursor.getCount() == 0) {
				return defaultString;
			}

			cursor.moveToFirst();
			if (cursor.isNull(0))
			{
				return null;
			}
			return cursor.getString(0);
		} catch (Exception e) {
			Log.e("execSQLScalarString", "Could not perform with query: " + sqlstatment, e);
			return defaultString;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Errors are only logged, so callers cannot detect a failed statement.
	 */
	public static void execSQLCommand(String sqlstatment)
	{
		try
		{
			mDb.execSQL(sqlstatment);
		} catch (Exception e) {
			Log.e("execSQLCommand", "Could not perform with query: " + sqlstatment, e);
		}
	}

	/**
	 * A query with no rows or a failure returns defaultInt, but a SQL NULL returns 0. Example:
	 * select max(x) on an empty table yields one NULL row and returns 0, while a WHERE that
	 * matches nothing returns defaultInt; InsertSettingValues relies on that default of -1.
	 */
	public static int execSQLScalarInt(String sqlstatment, int defaultInt)
	{
		Cursor cursor=null;
		try {
			cursor = mDb.rawQuery(sqlstatment, null);
			if (cursor == null) {
				return defaultInt;
			}
			if (cursor.getCount() == 0) {
				return defaultInt;
			}

			cursor.moveToFirst();
			if (cursor.isNull(0))
			{
				return 0;
			}
			return cursor.getInt(0);
		} catch (Exception e) {
			Log.e("execSQLScalarInt", "Could not perform with query: " + sqlstatment, e);
			return defaultInt;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Reads the first column as a long and converts it with WsTable.getDateFromLong; no row, a
	 * NULL value or a failure all give null.
	 */
	public static Date execSQLScalarDate(String sqlstatment)
	{
		Cursor cursor=null;
		try {
			cursor = mDb.rawQuery(sqlstatment, null);
			if (cursor == null) {
				return null;
			}
			if (cursor.getCount() == 0) {
				return null;
			}
			cursor.moveToFirst();
			if(cursor.isNull(0))
			{
				return null;
			}

			long dateval = cursor.getLong(0);

			return WsTable.getDateFromLong(dateval);
		} catch (Exception e) {
			Log.e("execSQLScalarDate", "Could not perform with query: " + sqlstatment, e);
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * This getter and the ones below return the live static lists rather than copies, so a caller
	 * that edits a list changes the shared cache.
	 */
	public static ArrayList<WsTableCensus> getCensus() {
		return m_census;
	}

	public static ArrayList<WsTableCensus> getCensusMyPatient() {
		return m_censusMyPatient;
	}

	public static ArrayList<WsTableCensus> getCensusDeptPatient() {
		return m_censusDeptPatient;
	}

	public static ArrayList<WsTableDepartment> getDepartment() {
		return m_dept;
	}

	public static ArrayList<WsTableDepartment> getDepartmentAuthor() {
		return m_deptAuthor;
	}

	public static ArrayList<WsTableDeptWorktype> getDeptWorktype() {
		return m_deptWorktype;
	}

	public static ArrayList<WsTableDoctor> getDoctor() {
		return m_doctor;
	}

	public static ArrayList<WsTablePatient> getPatient() {
		return m_patient;
	}

	public static ArrayList<WsTableSchedule> getSchedule() {
		return m_schedule;
	}

	public static ArrayList<WsTableSchedule> getScheduleToDo() {
		return m_scheduleToDo;
	}

	public static ArrayList<WsTableSetting> getSetting() {
		return m_setting;
	}

	public static ArrayList<WsTableWorktype> getWorktype() {
		return m_worktype;
	}

	public static ArrayList<WsTableDictation> getDictationDraft() {
		return m_dictationDraft;
	}

	public static ArrayList<WsTableDictation> getDictationOutbox() {
		return m_dictationOutbox;
	}

	public static ArrayList<WsTableDictation> getDictationSent() {
		return m_dictationSent;
	}

	public static ArrayList<WsTablePatient> getPatientSearch() {
		return m_patientSearch;
	}

	/**
	 * Loads departments in description order, hydrating each by rowid. When a DEPTID repeats, the
	 * first record in that order is kept and Delete() is called on the later one, which is then
	 * skipped. An exception stops the loop and leaves the list partly filled.
	 */
	public static void LoadDept() {
		m_dept.clear();

		Cursor cursor=null;
		try {
			int i;
			String querystring = "select rowid from department";
			querystring += " order by DEPTDESC";
			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableDepartment deptrecord = new WsTableDepartment();
				deptrecord.mRowid = rowid;
				deptrecord.Hydrate();

				boolean bFoundDup = false;
				for(i=0;i<m_dept.size();i++)
				{
					if(m_dept.get(i).mDEPTID==deptrecord.mDEPTID)
					{
						bFoundDup = true;
						break;
					}
				}

				if(bFoundDup)
				{
					deptrecord.Delete();
					continue;
				}

				m_dept.add(deptrecord);

			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Resolves each distinct department id in deptworktype against m_dept, so LoadDept must run
	 * first; ids with no loaded department are dropped. Example: link ids {3, 5} with only 3
	 * loaded gives [3]. Because the fallback and the sort sit in finally, they also run after the
	 * early returns, so an empty link table yields every department, sorted.
	 */
	public static void LoadDeptAuthor() {
		m_deptAuthor.clear();

		Cursor cursor=null;
		try {
			String querystring = "select distinct deptid from deptworktype";
			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int deptid = cursor.getInt(0);
				WsTableDepartment department = getWsTableDepartment(deptid);
				if(department!=null){
					m_deptAuthor.add(department);
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if(m_deptAuthor.size()==0)
			{
				for(int i=0; i<m_dept.size(); i++)
				{
					WsTableDepartment deptrecord = m_dept.get(i);
					m_deptAuthor.add(deptrecord);
				}
			}
			Collections.sort(m_deptAuthor, new departmentComparator());
		}
	}

	/**
	 * Without dictations, the census row becomes one entry, with its status reset to NORMAL and
	 * saved unless it is COMPLETED or DELETED. With dictations in rowid order, the first reuses
	 * censusRec, and each later one gets a rehydrated copy marked mAdditionalDictation. Example:
	 * jobs 7 (draft) and 9 (sent) give the original with DRAFT and job 7, then a copy with
	 * COMPLETED and job 9. These derived statuses are set in memory only.
	 */
	private static void addCensusToCensusList(WsTableCensus censusRec, int defaultAuthor)
	{
		Cursor cursor=null;
		try {
			String querystring = "select rowid from dictation";
			querystring += String.format(" where CENSUSID = %d", censusRec.mCENSUSID);
			querystring += " order by rowid asc";

			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				// COMPLETED and DELETED rows keep their status; only the other statuses are reset.
				if(censusRec.mSTATUS == WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED || censusRec.mSTATUS == WsGlobal.WS_SERVER_JOB_STATUS_DELETED) {
				} else {
					censusRec.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_NORMAL;
					censusRec.Dehydrate();
				}

				m_census.add(censusRec);
				if(censusRec.mA_AUTHORID == defaultAuthor)
				{
					m_censusMyPatient.add(censusRec);
				} else {
					m_censusDeptPatient.add(censusRec);
				}

				return;
			}

			boolean isFirst = true;
			while (cursor.moveToNext()) {
				WsTableCensus censusShow = null;
				if(isFirst)
				{
					censusShow = censusRec;
				} else {
					// A separate object is needed because each entry carries its own dictation job
					// ID, status and priority.
					censusShow = new WsTableCensus();
					censusShow.mRowid = censusRec.mRowid;
					censusShow.Hydrate();

					censusShow.mAdditionalDictation = true;
				}

				int rowid = cursor.getInt(0);
				WsTableDictation dictationRec = new WsTableDictation();
				dictationRec.mRowid = rowid;
				dictationRec.Hydrate();

				if(dictationRec.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT)
				{
					censusShow.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DRAFT;
				} else if(dictationRec.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX)
				{
					censusShow.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX;
				} else if(dictationRec.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_SENT) {
					censusShow.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
				}

				censusShow.mDictationJobID = (int)dictationRec.mRowid;
				censusShow.mPriority = dictationRec.mPRIORITY;

				m_census.add(censusShow);
				if(censusShow.mA_AUTHORID == defaultAuthor) {
					m_censusMyPatient.add(censusShow);
				} else {
					m_censusDeptPatient.add(censusShow);
				}

				isFirst = false;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Splits entries by comparing each author with the doctor ID setting, parsed with a fallback
	 * of 0, and orders the rows by first and then last name. The reload flag is cleared in
	 * finally, so it is reset even when nothing loads.
	 */
	public static void LoadCensus() {
		m_census.clear();
		m_censusMyPatient.clear();
		m_censusDeptPatient.clear();

		Cursor cursor=null;
		try {
			String setauthor = getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID).mSettingValue;
			int defaultAuthor = WsConvert.parseInt(setauthor, 0);

			String querystring = "select rowid from census";
			querystring += " order by FNAME,LNAME";
			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableCensus censusRec = new WsTableCensus();
				censusRec.mRowid = rowid;
				censusRec.Hydrate();

				addCensusToCensusList(censusRec, defaultAuthor);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			// set flag
			WsAndroidMDApplication.mNeedReloadCensusJobs.set(false);
		}
	}

	/**
	 * Loads department-worktype links in DeptID order; a repeated (DeptID, WorktypeID) pair has
	 * Delete() called on it and is skipped, so each pair appears once in the list.
	 */
	public static void LoadDeptWorktype() {
		m_deptWorktype.clear();

		Cursor cursor=null;
		try {
			int i;
			String querystring = "select rowid from DeptWorktype";
			querystring += " order by DeptID";
			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}
			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableDeptWorktype deptWorktype = new WsTableDeptWorktype();
				deptWorktype.mRowid = rowid;
				deptWorktype.Hydrate();

				boolean isdup = false;
				for(i=0;i<m_deptWorktype.size();i++){
					WsTableDeptWorktype dupDeptWorktype = m_deptWorktype.get(i);
					if(dupDeptWorktype.mDeptID==deptWorktype.mDeptID &&
							dupDeptWorktype.mWorktypeID==deptWorktype.mWorktypeID){
						isdup = true;
						break;

					}
				}

				if(isdup){
					deptWorktype.Delete();
					continue;
				}

				m_deptWorktype.add(deptWorktype);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Loads doctors by name. After a migration, each record is written back before the duplicate
	 * check, so even a duplicate is rewritten before Delete() is called on it. Duplicates are
	 * detected by DOCTORID, and the first one in name order is kept.
	 */
	public static void LoadDoctor() {
		m_doctor.clear();

		Cursor cursor=null;
		try {
			int i;
			String querystring = "select rowid from doctor";
			querystring += " order by NAME";
			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableDoctor docrecord = new WsTableDoctor();
				docrecord.mRowid = rowid;
				docrecord.Hydrate();

                if(mNeedRemoveOldEncrypt) {
                    docrecord.Dehydrate();
                }

				boolean bFoundDup = false;
				for(i=0; i<m_doctor.size(); i++)
				{
					if(m_doctor.get(i).mDOCTORID==docrecord.mDOCTORID)
					{
						bFoundDup = true;
						break;
					}
				}

				if(bFoundDup)
				{
					docrecord.Delete();
					continue;
				}

				m_doctor.add(docrecord);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * The caller's query must return patient rowids in its first column. Results are appended to
	 * m_patientSearch without clearing it, so the caller clears the list first. Subject IDs are
	 * joined by commas into searchCondition: starting from an empty builder, patients A and B give
	 * "A,B", while a non-empty builder gets ",A,B" appended.
	 */
	public static void LoadSearchPatient(String sqlstr, StringBuilder searchCondition) {
		Cursor cursor=null;
		try {
			cursor = mDb.rawQuery(sqlstr, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTablePatient tmppatient = new WsTablePatient();
				tmppatient.mRowid = rowid;
				tmppatient.Hydrate();

				if(searchCondition.length()==0) {
					searchCondition.append(tmppatient.mSUBJECTID);
				} else {
					searchCondition.append("," + tmppatient.mSUBJECTID);
				}

				m_patientSearch.add(tmppatient);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * Selects every NORMAL-status visit whose service date is no later than m_currentDate plus 12
	 * hours, including earlier days, ordered by date and then time. Example: m_currentDate at
	 * midnight of day D gives a cutoff of noon on D.
	 */
	public static void LoadScheduleToDo() {
		m_scheduleToDo.clear();

		Cursor cursor=null;
		try {
			if(m_currentDate==null) {
				ResetCurrentScheduleDate(null);
			}
			Calendar now = Calendar.getInstance();
			now.setTime(m_currentDate);
			now.add(Calendar.HOUR_OF_DAY, 12);

			String strdate = String.format("dateofservice <= %d and STATUS = %d", WsTable.getDateTime(now.getTime()), WsGlobal.WS_SERVER_JOB_STATUS_NORMAL);
			String orderby = "dateofservice, TIMEOFSERVICE";

			String querystring = "select rowid from schedule where " + strdate + " order by " + orderby;

			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableSchedule todoSchedule = new WsTableSchedule();
				todoSchedule.mRowid = rowid;
				todoSchedule.Hydrate();
				m_scheduleToDo.add(todoSchedule);

			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Works like addCensusToCensusList but keys dictations by VISITID and keeps a single list. In
	 * the no-dictation case, the record is added before its status is reset and saved, so the list
	 * holds the updated object.
	 */
	private static void addScheduleToScheduleList(WsTableSchedule scheduleRec)
	{
		Cursor cursor=null;
		try {
			String querystring = "select rowid from dictation";
			querystring += String.format(" where VISITID = %d", scheduleRec.mVISITID);
			querystring += " order by rowid asc";

			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				m_schedule.add(scheduleRec);
				if(scheduleRec.mSTATUS == WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED || scheduleRec.mSTATUS == WsGlobal.WS_SERVER_JOB_STATUS_DELETED) {
				} else {
					scheduleRec.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_NORMAL;
					scheduleRec.Dehydrate();
				}

				return;
			}

			boolean isFirst = true;
			while (cursor.moveToNext()) {
				WsTableSchedule scheduleShow = null;
				if(isFirst)
				{
					scheduleShow = scheduleRec;
				} else {
					scheduleShow = new WsTableSchedule();
					scheduleShow.mRowid = scheduleRec.mRowid;
					scheduleShow.Hydrate();

					scheduleShow.mAdditionalDictation = true;
				}

				int rowid = cursor.getInt(0);
				WsTableDictation dictationRec = new WsTableDictation();
				dictationRec.mRowid = rowid;
				dictationRec.Hydrate();

				if(dictationRec.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT)
				{
					scheduleShow.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DRAFT;
				} else if(dictationRec.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX)
				{
					scheduleShow.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX;
				} else if(dictationRec.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_SENT) {
					scheduleShow.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
				}

				scheduleShow.mDictationJobID = (int)dictationRec.mRowid;
				scheduleShow.mPriority = dictationRec.mPRIORITY;

				m_schedule.add(scheduleShow);
				isFirst = false;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * Selects visits whose service date falls in [m_currentDate − 12 h, m_currentDate + 12 h).
	 * Example: midnight of day D gives noon of D−1 up to, but not including, noon of D. The reload
	 * flag is cleared in finally on every path.
	 */
	public static void LoadScheduleFromCurrentDate() {
		m_schedule.clear();

		Cursor cursor=null;
		try {
			if(m_currentDate==null) {
				ResetCurrentScheduleDate(null);
			}
			Calendar now = Calendar.getInstance();
			now.setTime(m_currentDate);
			now.add(Calendar.HOUR_OF_DAY, -12);
			Date mindate = now.getTime();

			now.add(Calendar.HOUR_OF_DAY, 24);
			Date endDate = now.getTime();


			String strdate = String.format("dateofservice >= %d and dateofservice < %d", WsTable.getDateTime(mindate), WsTable.getDateTime(endDate));
			String orderby = "TIMEOFSERVICE";

			String querystring = "select rowid from schedule where " + strdate + " order by " + orderby;

			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableSchedule scheduleRec = new WsTableSchedule();
				scheduleRec.mRowid = rowid;
				scheduleRec.Hydrate();
				addScheduleToScheduleList(scheduleRec);

			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			WsAndroidMDApplication.mNeedReloadScheduleJobs.set(false);
		}
	}

	/**
	 * Loads worktypes in description order; a repeated WTID has Delete() called on it and is
	 * skipped, keeping the first.
	 */
	public static void LoadWorktype() {
		m_worktype.clear();

		Cursor cursor=null;
		try {
			int i;
			String querystring = "select rowid from worktype";
			querystring += " order by WTDESC";
			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableWorktype recordtmp = new WsTableWorktype();
				recordtmp.mRowid = rowid;
				recordtmp.Hydrate();

				boolean bFoundDup = false;
				for(i=0; i<m_worktype.size(); i++)
				{
					if(m_worktype.get(i).mWTID==recordtmp.mWTID)
					{
						bFoundDup = true;
						break;
					}
				}

				if(bFoundDup)
				{
					recordtmp.Delete();
					continue;
				}

				m_worktype.add(recordtmp);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Trims m_dictationSent from its tail (the oldest, given newest-first order) until its size
	 * reaches the max-sent setting, which defaults to 100 when missing or unparsable. The jobs
	 * currently opened or uploading are skipped but still count toward the loop, so the list can
	 * stay above the limit. Example: max 100 with 103 sent jobs examines indices 102, 101 and 100,
	 * and if 101 is open the list ends at 101 entries.
	 */
	public static void DeleteOldSentJobsFromArray() {
		try {

			WsTableSetting old_setting = getWsTableSetting(WsGlobal.SETTING_ID_MAX_SENT_RECORDS);
			int maxOldSentJobs = 100;
			if (old_setting != null) {
				maxOldSentJobs = WsConvert.parseInt(old_setting.mSettingValue, 100);
			}

			WsAndroidMDApplication app = WsAndroidMDApplication.mApp;

			int totalSentJobs = m_dictationSent.size();
			// The size > 0 guard stops the loop at index 0 when the setting is negative.
			while (totalSentJobs > maxOldSentJobs && totalSentJobs > 0) {
				totalSentJobs--;

				WsTableDictation record = m_dictationSent.get(totalSentJobs);
				String subjectid = record.mSUBJECTID;
				int jobNo = (int) record.mRowid;

				if (app != null) {
					if (jobNo == app.mOpenedJobNo.get()) {
						continue;
					}

					if (jobNo == app.mUploadJobNo.get()) {
						continue;
					}
				}

				// Removes the record, its audio and upload files and its list slot before the
				// patient check, so the dictation count below no longer includes this job.
				record.Delete();
				DeleteJobAllFiles(jobNo);
				m_dictationSent.remove(totalSentJobs);

				// escape quotes for the SQL string literals
				String sqlSubjectId = subjectid == null ? null : subjectid.replace("'", "''");

				// The patient row is deleted only when no schedule, census or dictation row still
				// refers to the subject ID.
				int cnt;
				cnt = execSQLScalarInt(String.format("select count(*) from schedule where subjectid = '%s'", sqlSubjectId), 0);
				if (cnt > 0) {
					continue;
				}
				cnt = execSQLScalarInt(String.format("select count(*) from census where subjectid = '%s'", sqlSubjectId), 0);
				if (cnt > 0) {
					continue;
				}
				cnt = execSQLScalarInt(String.format("select count(*) from dictation where subjectid = '%s'", sqlSubjectId), 0);
				if (cnt > 0) {
					continue;
				}
				WsTablePatient.DeletePatient(subjectid);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Old sent records are purged through WsTableDictation first, then jobs are loaded newest
	 * rowid first. Outbox jobs get an upload tracker restored from saved upload info, with its
	 * percentage applied, and any job with a status outside draft, outbox and sent has Delete()
	 * called on it and is left out.
	 */
	public static void LoadDictation() {
		WsTableDictation.DeleteOldSentRecords();

		m_dictationDraft.clear();
		m_dictationOutbox.clear();
		m_dictationSent.clear();

		Cursor cursor=null;
		try {
			String querystring = "select rowid from dictation";
			querystring += " order by rowid desc";
			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableDictation job = new WsTableDictation();
				job.mRowid = rowid;
				job.Hydrate();

				switch (job.mSTATUS) {
					case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT: {
						m_dictationDraft.add(job);
					}
					break;
					case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX: {
						m_dictationOutbox.add(job);
						job.mJobUploadPercentage = new JobUploadPercentage();
						job.mJobUploadPercentage.LoadUploadedInfo(job);
						job.SetUploadPercentage(job.mJobUploadPercentage.m_percentage);
					}
					break;
					case WsGlobal.WS_JOB_LOCAL_STATUS_SENT: {
						m_dictationSent.add(job);
					}
					break;
					default: {
						job.Delete();
					}
				}

			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Loads settings by S_ID, rewrites each row after a migration, and has Delete() called on any
	 * repeated S_ID so the first one is kept; getWsTableSetting depends on this list.
	 */
	public static void LoadSetting() {
		m_setting.clear();

		Cursor cursor=null;
		try {
			int i;
			String querystring = "select rowid from setting";
			querystring += " order by S_ID";
			cursor = mDb.rawQuery(querystring, null);
			if (cursor == null) {
				return;
			}
			if (cursor.getCount() == 0) {
				return;
			}

			while (cursor.moveToNext()) {
				int rowid = cursor.getInt(0);
				WsTableSetting recordtmp = new WsTableSetting();
				recordtmp.mRowid = rowid;
				recordtmp.Hydrate();

				if(mNeedRemoveOldEncrypt)
                {
                    recordtmp.Dehydrate();
                }

				boolean bFoundDup = false;
				for(i=0; i<m_setting.size(); i++)
				{
					if(m_setting.get(i).mS_ID==recordtmp.mS_ID)
					{
						bFoundDup = true;
						break;
					}
				}

				if(bFoundDup)  // delete duplicated item
				{
					recordtmp.Delete();
					continue;
				}


				m_setting.add(recordtmp);
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Keeps the time of day when given null, and otherwise truncates the given date to local
	 * midnight with the deprecated year/month/day constructor; m_dayOffset is left unchanged.
	 */
	public static void ResetCurrentScheduleDate(Date chkdate) {
		if(chkdate==null)
		{
			m_currentDate = Calendar.getInstance().getTime();
		} else {
			m_currentDate = new Date(chkdate.getYear(), chkdate.getMonth(), chkdate.getDate());
		}
	}

	/**
	 * Clears most cached lists but reloads only the settings, so the other lists stay empty until
	 * LoadDBRecordsOthers runs. The screen timeout is published from the settings, and the patient
	 * label falls back to "MRN" when the server setting is null or blank.
	 */
	public static void LoadDBRecordsBasic() {
		m_emptyJob.mRowid = WsGlobal.WS_JOB_EMPTY_ROWID;
		m_census.clear();
		m_dept.clear();
		m_deptWorktype.clear();
		m_doctor.clear();
		m_patient.clear();
		m_schedule.clear();
		m_scheduleToDo.clear();
		m_worktype.clear();
		m_setting.clear();
		m_dictationDraft.clear();
		m_dictationOutbox.clear();
		m_dictationSent.clear();
		m_patientSearch.clear();

		LoadSetting();
		WsAndroidMDApplication.mScreenLogonTimeOut.set(getScreenTimeout());
		WsTableSetting settingPatientLabel = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_PatientIDLabel);
		if(settingPatientLabel.mSettingValue==null || settingPatientLabel.mSettingValue.length()<1)
		{
			WsAndroidMDApplication.mPattientLabel = "MRN";
		} else {
			WsAndroidMDApplication.mPattientLabel = settingPatientLabel.mSettingValue;
		}
	}

	/**
	 * setToday resets the offset first. LoadDept runs before LoadDeptAuthor, which resolves
	 * against it, and the department, link and worktype lists are all loaded before
	 * CheckSettingDepWorktypeValid reads them. The migration flag is cleared last, after
	 * LoadDoctor has used it.
	 */
	public static void LoadDBRecordsOthers() {
		setToday();

		LoadDept();
		LoadDeptAuthor();

		LoadDeptWorktype();
		LoadDoctor();
		LoadWorktype();

		LoadCensus();
		LoadScheduleFromCurrentDate();
		LoadScheduleToDo();

		LoadDictation();

		CheckSettingDepWorktypeValid();

		mNeedRemoveOldEncrypt = false;
	}

	/**
	 * If the stored default department is not among the author departments, it is replaced by the
	 * first author department and saved. Example: stored "1" with authors [4, 7] becomes "4". With
	 * no author departments, the parsed value itself is saved, so "abc" becomes "0". The default
	 * worktype is then checked against the resulting department and saved only when it changes.
	 */
	public static void CheckSettingDepWorktypeValid() {
		WsTableSetting defaultDept = getWsTableSetting(WsGlobal.SETTING_ID_DEPARTMENT);
		int depiD = WsConvert.parseInt(defaultDept.mSettingValue, 0);

		int i;
		boolean bReset = true;
		ArrayList<WsTableDepartment> tmparray = getDepartmentAuthor();
		for (i = 0; i < tmparray.size(); i++)
		{
			if(depiD == tmparray.get(i).mDEPTID)
			{
				bReset = false;
				break;
			}
		}

		if(bReset)
		{
			if(getDepartmentAuthor().size()>0)
			{
				depiD = getDepartmentAuthor().get(0).mDEPTID;
			}

			defaultDept.mSettingValue = String.valueOf(depiD);
			defaultDept.Dehydrate();
		}

		// worktyps
		WsTableSetting defaultWT = getWsTableSetting(WsGlobal.SETTING_ID_WORKTYPE);
		int wtiD = WsConvert.parseInt(defaultWT.mSettingValue, 0);
		int newWTID = getValidWorktypeForDept(depiD, wtiD);
		if(newWTID!=wtiD)
		{
			defaultWT.mSettingValue = String.valueOf(newWTID);
			defaultWT.Dehydrate();
		}
	}

	/**
	 * Sets the hide-schedule option to "0" and blanks every rename option, replacing the seeded
	 * default names. Each setting is dereferenced directly, so the settings must already be
	 * loaded.
	 */
	public static void setAppOptionDefault() {
		WsTableSetting option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_HIDE_SCHEDULE);
		option.mSettingValue = "0";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_SCHEDULE);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_MYPATIENTS);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_DEPTPATIENTS);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_CENSUS_ALLPATIENTS);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_TODO);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_DRAFT);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_OUTBOX);
		option.mSettingValue = "";
		option.Dehydrate();

		option = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RENAME_JOBS_SENT);
		option.mSettingValue = "";
		option.Dehydrate();
	}


	/**
	 * Linear search of the loaded settings; returns null when the id is absent, and many callers
	 * dereference the result directly.
	 */
	public static WsTableSetting getWsTableSetting(int s_id) {
		int i;
		try {
			for (i = 0; i < m_setting.size(); i++) {
				WsTableSetting sts = m_setting.get(i);
				if (sts.mS_ID == s_id) {
					return sts;
				}
			}
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * Joins the first-column integers of every row with commas. Example: rows 4, 8, 15 give
	 * "4,8,15". No rows or a failure gives null rather than an empty string. The builder is
	 * pre-sized at 15 characters per id.
	 */
	public static String getIDList(String sqlstring)
	{
		String strrst = null;

		Cursor cursor=null;
		try {
			cursor = mDb.rawQuery(sqlstring, null);
			if (cursor == null) {
				return null;
			}
			int totalcount = cursor.getCount();
			if (totalcount == 0) {
				return null;
			}
			StringBuilder sb = new StringBuilder(totalcount*15);
			boolean bfirst = true;
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				if(bfirst) {
					sb.append(Integer.toString(id));
				} else {
					sb.append(","  + Integer.toString(id));
				}

				bfirst = false;
			}

			strrst = sb.toString();
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return strrst;
	}

	public static String getCensusIDList()
	{
		String sqlstring = String.format("select censusid from census order by censusid");

		return getIDList(sqlstring);
	}

	public static String getWorktypeIDList()
	{
		String sqlstring = String.format("select WTID from worktype order by WTID");

		return getIDList(sqlstring);
	}

	public static String getDepartmentIDList()
	{
		String sqlstring = String.format("select DEPTID from department order by DEPTID");

		return getIDList(sqlstring);
	}

	public static String getcensusAuthorIDList()
	{
		String sqlstring = String.format("select distinct a_authorid from census");

		return getIDList(sqlstring);
	}

	/**
	 * Truncates the date to midnight in a new local Date, leaving the caller's object unchanged,
	 * then uses the same ±12 hour window as LoadScheduleFromCurrentDate.
	 */
	public static String getScheduleIDList(Date currentDate)
	{
		currentDate = new Date(currentDate.getYear(), currentDate.getMonth(), currentDate.getDate());

		Calendar cal = Calendar.getInstance();
		cal.setTime(currentDate);
		cal.add(Calendar.HOUR_OF_DAY, -12);

		Date minDate = cal.getTime();
		cal.add(Calendar.HOUR_OF_DAY, 24);

		Date maxDate = cal.getTime();

		String sqlstring = String.format("select VISITID from schedule where dateofservice >= %d and dateofservice < %d order by TIMEOFSERVICE", WsTable.getDateTime(minDate), WsTable.getDateTime(maxDate));
		return getIDList(sqlstring);
	}

	/**
	 * Maps the stored index 0–5 to 0, 5, 10, 15, 30 or 60; any other index, a parse failure or a
	 * missing setting gives 0.
	 */
	public static int getScreenTimeout() {
		int timeout = 0;

		try {
			WsTableSetting screentimeout = getWsTableSetting(WsGlobal.SETTING_ID_SCREEN_TIMEOUT);
			int nTimeout = WsConvert.parseInt(screentimeout.mSettingValue, 0);

			switch (nTimeout) {
				case 0:
					timeout = 0;
					break;
				case 1:
					timeout = 5;
					break;
				case 2:
					timeout = 10;
					break;
				case 3:
					timeout = 15;
					break;
				case 4:
					timeout = 30;
					break;
				case 5:
					timeout = 60;
					break;
			}
		} catch (Exception ex) {
		}

		return timeout;
	}

	/**
	 * Copies the server screen-timeout index into the local setting only when it is non-zero, then
	 * republishes the mapped timeout; zero or an unparsable value leaves the local choice
	 * untouched.
	 */
	public static void updateScreenTimeoutSettings() {
		try {
			WsTableSetting screentimeoutTemp = getWsTableSetting(WsGlobal.SETTING_ID_SERVER_SCREEN_TIMEOUT);
			int nTimeout = WsConvert.parseInt(screentimeoutTemp.mSettingValue, 0);

			if(nTimeout==0) return;

			WsTableSetting screentimeout = getWsTableSetting(WsGlobal.SETTING_ID_SCREEN_TIMEOUT);
			screentimeout.mSettingValue = screentimeoutTemp.mSettingValue;
			screentimeout.Dehydrate();

			WsAndroidMDApplication.mScreenLogonTimeOut.set(getScreenTimeout());
		} catch (Exception ex) {
		}
	}

	/**
	 * This lookup and the next two scan the loaded list and return the first match or null; they
	 * never query the database.
	 */
	public static WsTableDepartment getWsTableDepartment(int deptid) {
		int i;
		WsTableDepartment dept = null;
		for (i = 0; i < m_dept.size(); i++) {
			dept = m_dept.get(i);
			if (dept.mDEPTID == deptid) {
				return dept;
			}
		}

		return null;
	}

	public static WsTableWorktype getWsTableWorktype(int WTID) {
		int i;
		WsTableWorktype wt = null;
		for (i = 0; i < m_worktype.size(); i++) {
			wt = m_worktype.get(i);
			if (wt.mWTID == WTID) {
				return wt;
			}
		}

		return null;
	}

	public static WsTableDoctor getWsTableDoctor(int DOCTORID) {
		int i;
		WsTableDoctor doc = null;
		for (i = 0; i < m_doctor.size(); i++) {
			doc = m_doctor.get(i);
			if (doc.mDOCTORID== DOCTORID) {
				return doc;
			}
		}

        return null;
	}

	/**
	 * Ids below 1 return null at once. The first match is the primary entry, since
	 * additional-dictation copies are added after it.
	 */
	public static WsTableCensus getWsTableCensus(int CENSUSID) {
		if(CENSUSID<1) return null;

		int i;
		WsTableCensus wt = null;
		for (i = 0; i < m_census.size(); i++) {
			wt = m_census.get(i);
			if (wt.mCENSUSID== CENSUSID) {
				return wt;
			}
		}

		return null;
	}

	/**
	 * Searches the date-window list, then the to-do list, then the database. A database hit is a
	 * new object that is not added to either list, so edits to it are not reflected in the cache.
	 */
	public static WsTableSchedule getWsTableSchedule(int VISITID) {
		if(VISITID<1) return null;
		int i;
		WsTableSchedule wt = null;
		for (i = 0; i < m_schedule.size(); i++) {
			wt = m_schedule.get(i);
			if (wt.mVISITID== VISITID) {
				return wt;
			}
		}

		for (i = 0; i < m_scheduleToDo.size(); i++) {
			wt = m_scheduleToDo.get(i);
			if (wt.mVISITID== VISITID) {
				return wt;
			}
		}

		wt = new WsTableSchedule();
		int rowid = WsAndroidMDDbAdapter.execSQLScalarInt(String.format("select rowid from schedule where VISITID = %d", VISITID), 0);
		if(rowid<1) {
			return null;
		} else {
			wt.mRowid = rowid;
			wt.Hydrate();
			return wt;
		}
	}

	/**
	 * The cached search ignores case, but the database fallback uses SQL equality, which is
	 * case-sensitive under SQLite's default collation; quotes are doubled for the literal.
	 */
	public static WsTablePatient getWsTablePatient(String SUBJECTID) {
		if(SUBJECTID==null) return null;
		int i;
		WsTablePatient wt = null;
		for (i = 0; i < m_patient.size(); i++) {
			wt = m_patient.get(i);
			if (SUBJECTID.equalsIgnoreCase(wt.mSUBJECTID)) {
				return wt;
			}
		}

		wt = new WsTablePatient();

		String querysrting = String.format("select rowid from patient where SUBJECTID = '%s'", SUBJECTID.replace("'", "''"));
		int rowid = WsAndroidMDDbAdapter.execSQLScalarInt(querysrting, 0);
		if(rowid<1) {
			return null;
		} else {
			wt.mRowid = rowid;
			wt.Hydrate();
			return wt;
		}
	}

	/**
	 * Searches only the three cached job lists in draft, outbox, sent order and never falls back
	 * to the database.
	 */
	public static WsTableDictation getWsTableDictation(int DictationID) {
		if(DictationID<1) return null;
		int i;
		WsTableDictation wt = null;
		for (i = 0; i < m_dictationDraft.size(); i++) {
			wt = m_dictationDraft.get(i);
			if (wt.mRowid== DictationID) {
				return wt;
			}
		}

		for (i = 0; i < m_dictationOutbox.size(); i++) {
			wt = m_dictationOutbox.get(i);
			if (wt.mRowid== DictationID) {
				return wt;
			}
		}

		for (i = 0; i < m_dictationSent.size(); i++) {
			wt = m_dictationSent.get(i);
			if (wt.mRowid== DictationID) {
				return wt;
			}
		}

		return null;
	}


    /**
     * True only when the setting exists and its value equals "1", ignoring case; a missing
     * setting, a null value or any other text gives false. The three flag readers below follow the
     * same rule.
     */
    public static boolean confirmDeleteJob()
    {
        boolean bconfirm = false;
        try
        {
            WsTableSetting deletejobconfirm = getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_DELETE);
            if (deletejobconfirm != null &&
					deletejobconfirm.mSettingValue != null &&
                    deletejobconfirm.mSettingValue.compareToIgnoreCase("1") == 0)
            {
                bconfirm = true;
            }
        } catch (Exception ex) {
		}

        return bconfirm;
    }

    public static boolean confirmEndJob()
    {
        boolean bconfirm = false;
        try
        {
            WsTableSetting deletejobconfirm = getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_END_JOB);
            if (deletejobconfirm != null &&
					deletejobconfirm.mSettingValue != null &&
                    deletejobconfirm.mSettingValue.compareToIgnoreCase("1") == 0)
            {
                bconfirm = true;
            }
        } catch (Exception ex)
        {
        }

        return bconfirm;
    }

    public static boolean cacheDaysSkipWeekEnd()
    {
        boolean bconfirm = false;
        try
        {
            WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND);
            if (setting != null &&
					setting.mSettingValue != null &&
                    setting.mSettingValue.compareToIgnoreCase("1") == 0)
            {
                bconfirm = true;
            }
        } catch (Exception ex) {
		}

        return bconfirm;
    }

	public static boolean BeepForRecording()
	{
		boolean bconfirm = false;
		try
		{
			WsTableSetting beepForRecording = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_BEEP_FOR_RECORDING);
			if (beepForRecording != null &&
                    beepForRecording.mSettingValue != null &&
                    beepForRecording.mSettingValue.compareToIgnoreCase("1") == 0)
			{
				bconfirm = true;
			}
		} catch (Exception ex) {
		}

		return bconfirm;
	}


	/**
	 * Resets the day offset and returns today's local midnight, which is also stored as the
	 * schedule date.
	 */
	public static Date setToday()
	{
		m_dayOffset = 0;

		m_currentDate = Calendar.getInstance().getTime();
		m_currentDate = new Date(m_currentDate.getYear(), m_currentDate.getMonth(), m_currentDate.getDate());
		return m_currentDate;
	}

	public static Date getCurrentScheduleDate() {
		if(m_currentDate==null)
		{
			setToday();
		}

		return m_currentDate;
	}

    /**
     * Leaves values outside −7..7, or any value when the weekend setting is 0, unchanged.
     * Otherwise it walks days away from today and widens the range by one for each Saturday or
     * Sunday; the loop bound is re-read, so the added days are also checked. Example: Friday with
     * 1 counts Saturday (2) and Sunday (3), then stops at Monday, giving 3. Monday with −1 gives
     * −3 and reaches Friday.
     */
    static public int AdjustCacheDaysForWeekEnd(int cacheDays)
    {
        if (cacheDays < -7 || cacheDays > 7)
        {
            return cacheDays;
        }

        Calendar calendar = Calendar.getInstance();
        Date today = calendar.getTime();
        today = new Date(today.getYear(), today.getMonth(), today.getDate());

        boolean skipWeekEnd = WsConvert.parseInt(getWsTableSetting(WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND).mSettingValue, 0) != 0;
        if (!skipWeekEnd)
        {
            return cacheDays;
        }

        int loopVarible;
        if (cacheDays < 0)
        {
            for (loopVarible = 1; loopVarible <= -cacheDays; loopVarible++)
            {
                calendar.setTime(today);
                calendar.add(Calendar.HOUR, -loopVarible * 24);
                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                    cacheDays--;
            }
        }

        if (cacheDays > 0)
        {
            for (loopVarible = 1; loopVarible <= cacheDays; loopVarible++)
            {
                calendar.setTime(today);
                calendar.add(Calendar.HOUR, loopVarible * 24);
                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                    cacheDays++;
            }
        }

        return cacheDays;
    }

	/**
	 * Moves the offset one day forward or back, then clamps it between the weekend-adjusted
	 * backward and forward cache limits; the backward setting is stored positive and negated here.
	 * Example: forward 1 on a Friday with weekend skipping gives a limit of 3, so repeated forward
	 * moves give offsets 1, 2, 3, 3, and Monday is the furthest date. The result is today's
	 * midnight plus the offset in days.
	 */
	public static Date setDayOff(boolean isMove) {
		if(m_currentDate==null) {
			setToday();
		}

		if(isMove) {
			m_dayOffset++;
		} else {
			m_dayOffset--;
		}

		int cacheDaysForward = WsConvert.parseInt(getWsTableSetting(WsGlobal.SETTING_ID_DAYS_TO_CACHE_FORWARD).mSettingValue, 1);
		int cacheDaysBackward = -WsConvert.parseInt(getWsTableSetting(WsGlobal.SETTING_ID_DAYS_TO_CACHE_BACKWARD).mSettingValue, 1);

		cacheDaysForward = AdjustCacheDaysForWeekEnd(cacheDaysForward);
		cacheDaysBackward = AdjustCacheDaysForWeekEnd(cacheDaysBackward);

		if(m_dayOffset < cacheDaysBackward)  m_dayOffset = cacheDaysBackward;
		if(m_dayOffset > cacheDaysForward)  m_dayOffset = cacheDaysForward;


		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();
		today = new Date(today.getYear(), today.getMonth(), today.getDate());

		cal.setTime(today);
		cal.add(Calendar.HOUR, m_dayOffset*24);


		m_currentDate = cal.getTime();
		return m_currentDate;
	}

	/**
	 * Compares the date with the window from noon yesterday to noon today. Example: with today D,
	 * 09:00 on D gives 0, 13:00 on D gives 1, and 11:00 on D−1 gives −1. A null date gives 0.
	 */
	public static int checkDate(Date dateTarget)
	{
		if(dateTarget==null)
		{
			return 0;
		}

		Calendar calendar = Calendar.getInstance();
		Date today = calendar.getTime();
		today = new Date(today.getYear(), today.getMonth(), today.getDate());

		calendar.setTime(today);
		calendar.add(Calendar.HOUR, -12);
		Date min = calendar.getTime();

		if(dateTarget.getTime() < min.getTime())
		{
			return -1;
		}

		calendar.setTime(today);
		calendar.add(Calendar.HOUR, 12);
		Date max = calendar.getTime();
		if(dateTarget.getTime() > max.getTime())
		{
			return 1;
		}

		return 0;
	}

	/**
	 * Deletes the job's upload-info and attachment upload-info files where they exist; any error
	 * is ignored.
	 */
	public static void DeleteJobUploadInfoFiles(int jobNo)
	{
		try
		{
			WsStorage storage = WsAndroidMDApplication.mWsStorage;

			File uploadInfo = storage.getJobUploadInfoFile(jobNo);
			if (uploadInfo.isFile())
			{
				uploadInfo.delete();
			}

			uploadInfo = storage.getJobUploadInfoAttachFile(jobNo);
			if (uploadInfo.isFile())
			{
				uploadInfo.delete();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Deletes the job's WAV and PCM segment-info files, then the upload-info files; that last call
	 * sits outside the try, so it runs even if the first deletions throw.
	 */
	public static void DeleteJobAllFiles(int jobNo)
	{
		try
		{
			WsStorage storage =  WsAndroidMDApplication.mWsStorage;

			File audioFile = storage.getJobWavFile(jobNo);
			if(audioFile!=null && audioFile.isFile())
			{
				audioFile.delete();
			}

			audioFile = storage.getJobPCMSegInfoFile(jobNo);
			if(audioFile!=null && audioFile.isFile()) {
				audioFile.delete();
			}
		} catch (Exception ex) {
		}

		DeleteJobUploadInfoFiles(jobNo);
	}

	/**
	 * Ignores null and the empty-job placeholder. The list is chosen from the status before it is
	 * overwritten, and ArrayList.remove(Object) removes the first element equal to the job.
	 * Setting DELETED afterwards lets UpdateScheduleCensusStatus release the linked schedule or
	 * census entry.
	 */
	public static void DeleteJob(WsTableDictation dicJob)
	{
		if (dicJob == null || dicJob.mRowid == WsGlobal.WS_JOB_EMPTY_ROWID) {
			return;
		}

		try {
			DeleteJobAllFiles((int)dicJob.mRowid);
			dicJob.Delete();

			ArrayList<WsTableDictation> dicJobStack = null;
			switch (dicJob.mSTATUS) {
				case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT: {
					dicJobStack = getDictationDraft();
					break;
				}
				case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX: {
					dicJobStack = getDictationOutbox();
					break;
				}
				case WsGlobal.WS_JOB_LOCAL_STATUS_SENT: {
					dicJobStack = getDictationSent();
					break;
				}
			}

			if (dicJobStack != null) {
				dicJobStack.remove(dicJob);
			}

			dicJob.mSTATUS = WsGlobal.WS_JOB_LOCAL_STATUS_DELETED;
			UpdateScheduleCensusStatus(dicJob);
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Resolves each link for the department against m_worktype, skipping unknown ids and repeats.
	 * With no match it falls back to every worktype. The department is recorded and the list
	 * sorted in finally, so both happen even after an exception.
	 */
	public static void setWorktypeForDept(int newDeptID)
	{
		m_worktypeOfDept.clear();
		try {
			for (int i = 0; i < m_deptWorktype.size(); i++) {
				WsTableDeptWorktype deptworktype = m_deptWorktype.get(i);
				if (deptworktype == null) {
					continue;
				}

				if (deptworktype.mDeptID != newDeptID) {
					continue;
				}

				WsTableWorktype wt = WsAndroidMDDbAdapter.getWsTableWorktype(deptworktype.mWorktypeID);
				if (wt != null) {
					if (!m_worktypeOfDept.contains(wt)) {
						m_worktypeOfDept.add(wt);
					}
				}
			}
		} catch (Exception ex)
		{
		} finally
		{
			if (m_worktypeOfDept.size() == 0) {
				for (int i = 0; i < m_worktype.size(); i++) {
					WsTableWorktype wt = m_worktype.get(i);
					if (wt != null) {
						m_worktypeOfDept.add(wt);
					}
				}
			}

			m_currentDeptID = newDeptID;
			Collections.sort(m_worktypeOfDept, new worktypeComparator());
		}
	}

	/**
	 * With no links at all, it returns the requested worktype if it exists, else the first
	 * worktype, else 0. With links, it returns the request if it is linked to the department, else
	 * the department's first link in list order, else the same worktype fallbacks. Example: dept 2
	 * linked to {5, 6} with request 9 gives 5; dept 3 with no links and an existing worktype 9
	 * gives 9.
	 */
	public static int getValidWorktypeForDept(int deptID, int workTypeID)
	{
		try {
			if (m_deptWorktype.size() == 0) {
				for (int i = 0; i < m_worktype.size(); i++) {
					WsTableWorktype wt = m_worktype.get(i);
					if (wt == null) {
						continue;
					}

					if (wt.mWTID == workTypeID) {
						return workTypeID;
					}
				}

				if (m_worktype.size() > 0) {
					WsTableWorktype wtTmp = m_worktype.get(0);
					if (wtTmp == null) {
						return 0;
					} else {
						return wtTmp.mWTID;
					}
				}

				return 0;
			}

			for (int i = 0; i < m_deptWorktype.size(); i++) {
				WsTableDeptWorktype deptworktype = m_deptWorktype.get(i);
				if (deptworktype == null) {
					continue;
				}

				if (deptworktype.mDeptID != deptID) {
					continue;
				}

				if (deptworktype.mWorktypeID == workTypeID) {
					return workTypeID;
				}
			}

			for (int i = 0; i < m_deptWorktype.size(); i++) {
				WsTableDeptWorktype deptworktype = m_deptWorktype.get(i);
				if (deptworktype == null) {
					continue;
				}

				if (deptworktype.mDeptID != deptID) {
					continue;
				}

				return deptworktype.mWorktypeID;
			}

			for (int i = 0; i < m_worktype.size(); i++) {
				WsTableWorktype wt = m_worktype.get(i);
				if (wt == null) {
					continue;
				}

				if (wt.mWTID == workTypeID) {
					return workTypeID;
				}
			}

			if (m_worktype.size() > 0) {
				WsTableWorktype wtTmp = m_worktype.get(0);
				if (wtTmp == null) {
					return 0;
				} else {
					return wtTmp.mWTID;
				}
			}

			return 0;
		} catch (Exception ex)
		{
		}

		return 0;
	}

	/**
	 * Falls back to all worktypes until setWorktypeForDept has filled the per-department list.
	 */
	public static ArrayList<WsTableWorktype> getWorktypeOfDept() {
		if(m_worktypeOfDept.size()>0)
		{
			return m_worktypeOfDept;
		} else
		{
			return m_worktype;
		}

	}

	/**
	 * Returns the stored value only when it is one of the two recognised profiling modes; a
	 * missing setting, a non-numeric value or any other number gives WS_PROFILING_NONE.
	 */
	public static int getWsTableSettingProfiling()
	{
		try
		{
			int profiling = Integer.parseInt(getWsTableSetting(WsGlobal.SETTING_ID_PROFILING).mSettingValue);
			if(profiling==WsGlobal.WS_PROFILING_PRIOR_RECORDING || profiling==WsGlobal.WS_PROFILING_AFTER_RECORDING) return profiling;

		} catch (Exception ex) {
		}

		return WsGlobal.WS_PROFILING_NONE;
	}

	/**
	 * Removes the first to-do entry with the schedule's rowid, then links the job to the first
	 * date-window entry with that rowid, marks it DRAFT and saves it. Later additional-dictation
	 * copies of the same schedule are left untouched.
	 */
	public static void RemoveScheduleFromToDoList(WsTableSchedule scheduleSrc, WsTableDictation job)
	{
		int i;
		int index1 = -1;
		for(i=0;i<m_scheduleToDo.size();i++)
		{
			WsTableSchedule record = m_scheduleToDo.get(i);
			if(record.mRowid==scheduleSrc.mRowid)
			{
				index1 = i;
				break;
			}
		}

		if(index1>=0)
		{
			m_scheduleToDo.remove(index1);
		}

		for(i=0; i<m_schedule.size(); i++)
		{
			WsTableSchedule recordSchedule = m_schedule.get(i);
			if(recordSchedule.mRowid==scheduleSrc.mRowid)
			{
				recordSchedule.mDictationJobID = (int)job.mRowid;
				recordSchedule.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DRAFT;
				recordSchedule.Dehydrate();
				break;
			}
		}
	}


	/**
	 * Finds the schedule entry, then the census entry, whose dictation job ID equals the job's
	 * rowid, and maps the job's local status onto it. Only the first matching entry in each list
	 * is updated.
	 */
	public static void UpdateScheduleCensusStatus(WsTableDictation job)
	{
		int i;
		if(job.mVISITID>0)
		{
			WsTableSchedule recordSchedule;
			for(i=0; i<m_schedule.size(); i++)
			{
				recordSchedule = m_schedule.get(i);
				if(recordSchedule.mDictationJobID == job.mRowid)
				{
					int oldStatus = recordSchedule.mSTATUS;

					switch(job.mSTATUS)
					{
						case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT:
						{
							recordSchedule.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DRAFT;
						}
						break;
						case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX:
						{
							recordSchedule.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX;
						}
						break;
						case WsGlobal.WS_JOB_LOCAL_STATUS_SENT:
						{
							recordSchedule.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
							recordSchedule.mDICTATED = 1;
						}
						break;
						case WsGlobal.WS_JOB_LOCAL_STATUS_DELETED:
						{
							// Only a draft or outbox link is released on deletion; the entry
							// returns to NORMAL, or to COMPLETED if it was already dictated.
							if(oldStatus==WsGlobal.WS_SERVER_JOB_STATUS_DRAFT || oldStatus==WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX)
							{
								recordSchedule.mDictationJobID = 0;
								if(recordSchedule.mDICTATED==0) {
									recordSchedule.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_NORMAL;
								} else {
									recordSchedule.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
								}

								// Entries for one visit are added consecutively with the primary
								// first, so an entry preceded by one with the same VISITID is an
								// additional copy and is dropped. The method then returns, so the
								// census part below is not reached for this job.
								if(i>0) {
									if(m_schedule.get(i-1).mVISITID == recordSchedule.mVISITID) {
										// remove additional job for this schedule
										m_schedule.remove(i);

										return;
									}
								}
							}
						}
						break;
					}

					if(job.mSTATUS==WsGlobal.WS_JOB_LOCAL_STATUS_DELETED)
					{
						recordSchedule.mPriority = 0;

						// force to dehydrate schedule
						recordSchedule.Dehydrate();

						// A freed visit dated no later than noon today qualifies for the to-do
						// list again, so that list is reloaded from the database.
						if(checkDate(recordSchedule.mDATEOFSERVICE) <= 0 )
						{
							LoadScheduleToDo();
						}

						// Exits the search loop; the census part below still runs.
						break;
					} else {
						recordSchedule.mPriority = job.mPRIORITY;
						recordSchedule.Dehydrate();
					}

					break;
				}
			}

		}

		if(job.mCENSUSID>0)
		{
			WsTableCensus recordCensus;
			for(i=0; i<m_census.size(); i++)
			{
				recordCensus = m_census.get(i);
				if (recordCensus.mDictationJobID == job.mRowid) {
					int oldStatus = recordCensus.mSTATUS;
					switch (job.mSTATUS) {
						case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT: {
							recordCensus.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DRAFT;
						}
						break;
						case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX: {
							recordCensus.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX;
						}
						break;
						case WsGlobal.WS_JOB_LOCAL_STATUS_SENT: {
							recordCensus.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
							recordCensus.mDICTATED = 1;
						}
						break;
						case WsGlobal.WS_JOB_LOCAL_STATUS_DELETED: {
							if(oldStatus==WsGlobal.WS_SERVER_JOB_STATUS_DRAFT || oldStatus==WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX)
							{
								recordCensus.mDictationJobID = 0;
								if(recordCensus.mDICTATED==0) {
									recordCensus.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_NORMAL;
								} else {
									recordCensus.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
								}

								// Same consecutive-copy rule as for schedules, keyed by CENSUSID.
								if(i>0) {
									if(m_census.get(i-1).mCENSUSID == recordCensus.mCENSUSID) {
										// remove additional job for this census
										m_census.remove(i);

										return;
									}
								}
							}
						}
						break;
					}

					// Unlike the schedule branch, the census entry takes the job's priority even
					// on deletion.
					recordCensus.mPriority = job.mPRIORITY;

					// force to dehydrate census
					recordCensus.Dehydrate();

					break;
				}
			}
		}
	}

	/**
	 * Matches by rowid rather than object identity, so a separately hydrated copy of the same job
	 * is still removed; only the first match goes.
	 */
	public static void RemoveJobFromQueue(ArrayList<WsTableDictation> dictationsRef, WsTableDictation job)
	{
		int index = -1;
		for(int i=0; i<dictationsRef.size(); i++)
		{
			WsTableDictation dictation = dictationsRef.get(i);
			if(dictation.mRowid==job.mRowid)
			{
				index = i;
				break;
			}
		}

		if(index!=-1) {
			dictationsRef.remove(index);
		}
	}

	/**
	 * Saves the new status, then removes the job from the other two lists and inserts it at the
	 * front of the target list unless a job with the same rowid is already there. Outbox jobs get
	 * a fresh upload tracker, but unlike LoadDictation its percentage is not applied here. For a
	 * status outside the three, the job is left in none of the lists. The finally block syncs the
	 * linked schedule and census entries whether or not the list updates threw.
	 */
	public static void UpdateJobStatusQueue(WsTableDictation job, int newStatus)
	{
        try {

        	if(job==null) return;

            job.mSTATUS = newStatus;
            job.Dehydrate();
            if (job.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX) {
                job.mJobUploadPercentage = new JobUploadPercentage();
                job.mJobUploadPercentage.LoadUploadedInfo(job);
            }

            if (newStatus != WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT) {
                RemoveJobFromQueue(getDictationDraft(), job);
            }

            if (newStatus != WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX) {
                RemoveJobFromQueue(getDictationOutbox(), job);
            }

            if (newStatus != WsGlobal.WS_JOB_LOCAL_STATUS_SENT) {
                RemoveJobFromQueue(getDictationSent(), job);
            }

            ArrayList<WsTableDictation> dicJobStack = null;
            switch (newStatus) {
                case WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT: {
                    dicJobStack = getDictationDraft();
                    break;
                }
                case WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX: {
                    dicJobStack = getDictationOutbox();
                    break;
                }
                case WsGlobal.WS_JOB_LOCAL_STATUS_SENT: {
                    dicJobStack = getDictationSent();
                    break;
                }
            }

			int index = -1;
            for(int i=0 ; i<dicJobStack.size(); i++) {
            	WsTableDictation jobDic = dicJobStack.get(i);
            	if(jobDic.mRowid==job.mRowid){
            		index = i;
            		break;
				}
			}

			if(index==-1){
				dicJobStack.add(0, job);
			}
        } catch (Exception ex) {
        } finally {
			//cleanup scheduler
			UpdateScheduleCensusStatus(job);
		}
	}

	/**
	 * Returns the stored default department when it is an author department. Otherwise it returns
	 * the first author department and saves it as the new default, then the first department
	 * without saving, then null.
	 */
	public static WsTableDepartment getDefaultDepartment() {
		WsTableSetting deptid = getWsTableSetting(WsGlobal.SETTING_ID_DEPARTMENT);
		int depiD = WsConvert.parseInt(deptid.mSettingValue, 0);
		WsTableDepartment tmpdept = getWsTableDepartment(depiD);

		if (tmpdept != null && getDepartmentAuthor().contains(tmpdept)) {
			return tmpdept;
		}

		// reset the default to the first author department
		if (getDepartmentAuthor().size() != 0) {
			tmpdept = getDepartmentAuthor().get(0);
			WsTableSetting authorDept = getWsTableSetting(WsGlobal.SETTING_ID_DEPARTMENT);
			authorDept.mSettingValue = String.valueOf(tmpdept.mDEPTID);
			authorDept.Dehydrate();
		} else if (getDepartment().size() != 0) {
			tmpdept = getDepartment().get(0);
		}

		return tmpdept;
	}

	/**
	 * Returns the stored default worktype whenever it exists among the loaded worktypes, without
	 * checking it against the department; createANewJob applies that check afterwards. Otherwise
	 * it returns null when there are no worktypes, else the first of the department list or of all
	 * worktypes.
	 */
	public static WsTableWorktype getDefaultWorktype(int deptID) {
		WsTableSetting worktypeid = getWsTableSetting(WsGlobal.SETTING_ID_WORKTYPE);
		int worktypeiD = WsConvert.parseInt(worktypeid.mSettingValue, 0);
		WsTableWorktype tmpworktype = getWsTableWorktype(worktypeiD);

		if (tmpworktype != null ) {
			return tmpworktype;
		}

		if (getWorktype().size() == 0) {
			return null;
		}

		tmpworktype = getWorktypeOfDept().get(0);
		return tmpworktype;
	}

	/**
	 * Builds a job that is not yet saved, with the default department, a worktype validated for
	 * that department, the alternate author parsed from the doctor-ID setting's mDOCID field, and
	 * the current time. Schedule and census sources also supply their visit or census ID, patients
	 * only the subject ID, and a null source keeps just the defaults.
	 */
	public static WsTableDictation createANewJob(WsTable item)
	{
		WsTableDictation dic = new WsTableDictation();
		dic.sourceObj = item;

		WsTableDepartment RecordDept = getDefaultDepartment();
		if (RecordDept != null) {
			dic.mDEPARTMENT = RecordDept.mDEPTID;
		}

		WsTableWorktype RecordWorktype = getDefaultWorktype(dic.mDEPARTMENT);
		if (RecordWorktype != null) {
			dic.mWORKTYPE = getValidWorktypeForDept(dic.mDEPARTMENT, RecordWorktype.mWTID);
		}

		WsTableSetting defaultAltID = getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID);
		if (defaultAltID != null) {
			dic.mALTERNATEAUTHORID = WsConvert.parseInt(defaultAltID.mDOCID, 0);
		}

		dic.mCREATION = Calendar.getInstance().getTime();

		if(item==null) return dic;

		if(item instanceof WsTableSchedule) {
			WsTableSchedule record = (WsTableSchedule)item;
			dic.mSUBJECTID = record.mSUBJECTID;
			dic.mVISITID = record.mVISITID;
		} else if(item instanceof WsTableCensus) {
			WsTableCensus record = (WsTableCensus)item;
			dic.mSUBJECTID = record.mSUBJECTID;
			dic.mCENSUSID = record.mCENSUSID;
		} else if(item instanceof WsTablePatient) {
			WsTablePatient record = (WsTablePatient)item;
			dic.mSUBJECTID = record.mSUBJECTID;
		}

		return dic;
	}


	/**
	 * Calls CheckDepWorktypeValid on every job in the given list, in order.
	 */
	static public void CheckJobs(ArrayList<WsTableDictation> records)
	{
		int index = 0;
		for(;index<records.size(); index++)
		{
			records.get(index).CheckDepWorktypeValid();
		}
	}
	/**
	 * Rechecks the jobs in all three local queues.
	 */
	static public void CheckJobsForReloadWorktypeDept()
	{
		CheckJobs(getDictationDraft());
		CheckJobs(getDictationOutbox());
		CheckJobs(getDictationSent());
	}

	/**
	 * Builds a DES key from the key bytes, encrypts the UTF-8 text with the provider's default DES
	 * transformation and Base64-encodes the result. Any failure returns the input unchanged, so a
	 * caller cannot tell encrypted output from plain text. A new Cipher is created on each call,
	 * so calls share no cipher state.
	 */
	static public String encrypt(String agent) {
		try {
			DESKeySpec keySpec = new DESKeySpec("".getBytes("UTF-8"));
			SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
			byte[] clearText = agent.getBytes("UTF-8");
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key); //cipher is not thread safe
			return new String(Base64Coder.encode(cipher.doFinal(clearText)));
		} catch (Exception e) {
			return agent;
		}
	}

	/**
	 * Reverses encrypt: Base64-decodes, decrypts with the same key and returns the UTF-8 text; any
	 * failure, including input that was never encrypted, returns the input unchanged.
	 */
	static public String decrypt(String agent) {
		try {
			DESKeySpec keySpec = new DESKeySpec("".getBytes("UTF-8"));
			SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
			byte[] encrypedPwdBytes = Base64Coder.decode(agent);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] cleartext = cipher.doFinal(encrypedPwdBytes);
			return new String(cleartext, "UTF-8");
		} catch (Exception e) {
			return agent;
		}
	}

    /**
     * True only when the background-recording setting exists and equals "1", ignoring case.
     */
    static public boolean BackgroundRecording()
    {
        boolean bconfirm = false;
        try
        {
            WsTableSetting beepForRecording = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_BACKGROUND_RECORDING);
            if (beepForRecording != null &&
                    beepForRecording.mSettingValue != null &&
                    beepForRecording.mSettingValue.compareToIgnoreCase("1") == 0)
            {
                bconfirm = true;
            }
        } catch (Exception ex) {
        }

        return bconfirm;
    }

    /**
     * Returns false in every case.
     */
    static public boolean blueTooth()
    {
        return false;
    }
}
