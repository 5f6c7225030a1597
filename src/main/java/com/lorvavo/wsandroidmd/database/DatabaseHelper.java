/*
 * Opens the app's SQLCipher-encrypted SQLite database, named WsGlobal.DATABASE_NAME_CIPHER, in the
 * app's database directory, and builds it on first use. The SQLiteOpenHelper base calls onCreate
 * for a new database. onCreate first checks for the census table, and only if it is absent runs
 * CreateDatabase (ten tables) and then InsertDefaultRecords (sample department, worktype and
 * doctor rows). The caller's SQLiteDatabaseHook is passed straight through to the library's open.
 */
package com.lorvavo.wsandroidmd.database;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.lorvavo.wsandroidmd.constant.WsGlobal;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Schema version handed to the base class; raising it makes the base class call onUpgrade on
	 * an existing database.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Package-private, so only code in this package can create the helper. The absolute path makes
	 * the base class open exactly that file, and null means the default cursor factory.
	 */
	DatabaseHelper(Context context, SQLiteDatabaseHook hook) {
		
		super(context, context.getDatabasePath(WsGlobal.DATABASE_NAME_CIPHER).getAbsolutePath(), null, DATABASE_VERSION, hook);
	}
	
	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) { 
		// A census table with a CENSUSID column marks an existing schema. When it is found,
		// nothing is created or seeded again, which also keeps the plain CREATE TABLE statements
		// from failing on tables that already exist.
		if(WsAndroidMDDbAdapter.checkTableWithColoumn(db, "census", "CENSUSID") == false)
		{
			CreateDatabase(db);
			InsertDefaultRecords(db);
			Log.i(WsGlobal.TAG, "DatabaseHelper::onCreate");
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
			
		Log.i(WsGlobal.TAG,"dbhelp onOpen");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	} 
	
	public void CreateDatabase(SQLiteDatabase db)
	{
		// SQLite accepts types such as NVARCHAR2(25) and REAL(50): any type containing CHAR gets
		// TEXT affinity, and the size in parentheses is ignored, so no length is enforced.
		String creat_sql;
		 
		//create table scripts
		creat_sql = "CREATE TABLE [census] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[CENSUSID] INTEGER default 0," ;   
		creat_sql += "[LNAME] NVARCHAR2(25),[FNAME] NVARCHAR2(25), [A_AUTHORID] INTEGER default 0," ;    
		creat_sql += "[SUBJECTID] NVARCHAR2(25),[DEPTID] INTEGER default 0,[DICTATED] INTEGER default 0,"; 
		creat_sql += "[UPLOADTIME] REAL(50),"; 
		creat_sql += "STATUS INTEGER default 0)";  
	    db.execSQL(creat_sql);   
		    
		// Key-value store whose S_ID column holds one of the WsGlobal SETTING_ID_* numbers, with
		// the value as text.
		creat_sql = "CREATE TABLE [setting] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "S_ID INTEGER,SettingValue NVARCHAR2(50),DOCID NVARCHAR2(20))";  
		db.execSQL(creat_sql);  
		    
		creat_sql = "CREATE TABLE [department] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "DEPTID INTEGER,DEPTDESC NVARCHAR2(50),DEPTCODE NVARCHAR2(50))" ;
		db.execSQL(creat_sql);   
		 
		// STATUS defaults to 0 (WS_JOB_LOCAL_STATUS_DRAFT) and UploadRetCode defaults to 0
		// (WS_JOB_UPLOAD_RETCODE_UNDEFINED). A row inserted without them therefore starts as a
		// draft with an undefined upload state.
		creat_sql = "CREATE TABLE [dictation] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "SERVERDICTID INTEGER,ALTERNATEAUTHORID INTEGER default 0,WORKTYPE INTEGER,DEPARTMENT INTEGER,";
		creat_sql += "SUBJECTID NVARCHAR2(25),VISITID INTEGER default 0,CENSUSID INTEGER default 0,PRIORITY INTEGER,";
		creat_sql += "TIME_MS INTEGER,CREATION REAL(50),STATUS INTEGER default 0,SyncedDate REAL(50),";
		creat_sql += "SYNCED INTEGER default 0,UploadRetCode INTEGER default 0,RefSERVERDICTID NVARCHAR2(100))" ;  
		db.execSQL(creat_sql);  
		    
		creat_sql = "CREATE TABLE [patient] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "SUBJECTID NVARCHAR2(25),LASTNAME NVARCHAR2(25),FIRSTNAME NVARCHAR2(25),";
		creat_sql += "DATEOFBIRTH REAL(50),ADDRESS1 NVARCHAR2(25),ADDRESS2 NVARCHAR2(25),CITY NVARCHAR2(25),STATE NVARCHAR2(50),ZIP NVARCHAR2(10),";
		creat_sql += "HOMENUMBER NVARCHAR2(20),BUSINESSNUMBER NVARCHAR2(20),SSN NVARCHAR2(11),INSURANCENAME NVARCHAR2(50))" ;  
		db.execSQL(creat_sql);   
		    
	     
		creat_sql = "CREATE TABLE [schedule] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "VISITID INTEGER default 0,LASTNAME NVARCHAR2(25),FIRSTNAME NVARCHAR2(25),";
		creat_sql += "ALTERNATEAUTHORID INTEGER default 0,SUBJECTID NVARCHAR2(25),DATEOFSERVICE REAL(50),";  
		creat_sql += "TIMEOFSERVICE NVARCHAR2(8),DICTATED INTEGER default 0,STATUS INTEGER default 0)" ;  
		db.execSQL(creat_sql);   
		    
		creat_sql = "CREATE TABLE [worktype] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "WTID INTEGER,WTDESC NVARCHAR2(50),WTCODE NVARCHAR2(50))" ;  
		db.execSQL(creat_sql);   

		creat_sql = "CREATE TABLE [DeptWorktype] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "DeptID INTEGER default 0,WorktypeID INTEGER default 0)" ;  
		db.execSQL(creat_sql);   
		    
		creat_sql = "CREATE TABLE [doctor] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "DOCTORID INTEGER default 0,NAME NVARCHAR2(100),PASSWORD NVARCHAR2(100),";
		creat_sql += "DEPTID INTEGER default 0,WTID INTEGER default 0,NTUSER NVARCHAR2(150))" ;  
		db.execSQL(creat_sql);   
		    
		// tabletype takes the WsGlobal TableUpdating_TableType_* values. serverchanged and
		// recchanged default to 1, so a new row starts flagged as changed.
		creat_sql = "CREATE TABLE [tableUpdating] ([rowid] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," ;
		creat_sql += "tabletype INTEGER,doctorid NVARCHAR2(20),servicedate REAL(50),"; 
		creat_sql += "serverupdated REAL(50),serverchanged INTEGER default 1,"; 
		creat_sql += "recupdated REAL(50),recchanged INTEGER default 1)" ;  
		db.execSQL(creat_sql);  
	}
	
	public void InsertDefaultRecords(SQLiteDatabase db)
	{
		// One ContentValues is reused for every insert. clear() after each insert stops one
		// table's columns carrying into the next insert, where an unknown column would make that
		// insert fail.
		ContentValues initialValues;  
		
		initialValues = new ContentValues();   
		// The lower-case keys still match DEPTID and the other columns because SQLite column names
		// are case-insensitive. The string "1" is stored as integer 1 because of INTEGER affinity.
		initialValues.put("deptid", "1");   
		initialValues.put("deptdesc", "Sample department");   
		initialValues.put("deptcode", "1");   
		db.insert("department", null, initialValues); 
		initialValues.clear();
		
		initialValues.put("wtid", "1");   
		initialValues.put("wtdesc", "Sample worktype 1");   
		initialValues.put("wtcode", "1");   
		db.insert("worktype", null, initialValues); 
		initialValues.clear();
		
		initialValues.put("wtid", "2");   
		initialValues.put("wtdesc", "Sample worktype 2");   
		initialValues.put("wtcode", "2");   
		db.insert("worktype", null, initialValues); 
		initialValues.clear();
		
		// Links sample department 1 to sample worktypes 1 and 2.
		initialValues.put("DeptID", "1");   
		initialValues.put("WorktypeID", "1");   
		db.insert("DeptWorktype", null, initialValues); 
		initialValues.clear();
		
		initialValues.put("DeptID", "1");   
		initialValues.put("WorktypeID", "2");   
		db.insert("DeptWorktype", null, initialValues); 
		initialValues.clear();
		
		initialValues.put("doctorid", "1000");   
		initialValues.put("password", "0000");   
		initialValues.put("NAME", "Sample Doctor");   
		initialValues.put("DEPTID", "0");   
		initialValues.put("WTID", "0");   
		initialValues.put("NTUSER", "");   
		// "Doctor" resolves to the doctor table because table names are case-insensitive. No clear
		// is needed here, since the object is not used again.
		db.insert("Doctor", null, initialValues); 
	}
}
