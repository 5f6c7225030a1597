/*
 * Keeps two timestamps per scope in the tableupdating table, one for local records and one from
 * the server, each with a changed flag. The scope depends on the table type: schedule rows are
 * matched by type, doctor and service date, census rows by type and doctor, and any other type by
 * type alone. Each Update method finds the first matching row through IsRecordExisting. It then
 * inserts a row with the flag at 1, or updates the existing row, setting the flag to 0 when the
 * new date equals the stored one. The IsChanged methods read that flag back and report true when
 * it is 1, when no row exists, or on error.
 */
package com.lorvavo.wsandroidmd.database;

import com.lorvavo.wsandroidmd.constant.WsGlobal;

import java.util.Date;

public class WsTableTableUpdating extends WsTable 
{ 
	public int mTabletype				=		0;
	public String mDoctorid				=		"";
	public Date mServicedate			=	null;
	public Date mServerupdated			=	null;
	public Date mRecupdated				=	null;		
	
	/**
	 * Both change flags default to 1, the same value a newly inserted row gets.
	 */
	public int mServerchanged	=	1;
	public int mRecchanged			=	1;
	
	// Doubles single quotes so the value is safe inside a quoted SQL literal
	private static String EscapeSQL(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Returns the latest recupdated over all rows in the scope, or null on error; a null doctorID
	 * is treated as empty text.
	 */
	public static Date GetRecordsUpdatedDate(int tableType, String doctorID, Date serviceDate)
	{
		try
		{
			if (doctorID == null) doctorID = "";
			
			// The nested choice builds the WHERE clause for the scope; any type other than
			// schedule or census ignores doctorID and serviceDate.
			String strSQL = tableType == WsGlobal.TableUpdating_TableType_SCHEDULE ? 
					String.format("select max(recupdated) from tableupdating where tabletype = %d and doctorid = '%s' and servicedate = %d",
							tableType, EscapeSQL(doctorID), WsTable.getDateTime(serviceDate)) :
						tableType == WsGlobal.TableUpdating_TableType_CENSUS ?  
								String.format("select max(recupdated) from tableupdating where tabletype = %d and doctorid = '%s'",
										tableType, EscapeSQL(doctorID)) :
											String.format("select max(recupdated) from tableupdating where tabletype = %d",
													tableType)
					;
			
			return WsAndroidMDDbAdapter.execSQLScalarDate(strSQL);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Records a new local-records date for the scope, either updating the first matching row or
	 * inserting one.
	 */
	public static void UpdateRecordsUpdatedDate(int tableType, String doctorID, Date serviceDate, Date updatedDate)
	{		
		String sSQL;
		
		try
		{
			int id = IsRecordExisting(tableType, doctorID, serviceDate);
			
			if (id > 0)
			{
				// A null date only clears recchanged and leaves the stored date as it is.
				if (updatedDate == null)
					sSQL = String.format("update tableupdating set recchanged = 0 where rowid = %d", id);
				else
				{
					Date dtOldUpdated = GetRecordsUpdatedDate(tableType, doctorID, serviceDate);
					// Example: if the stored and new dates fall on the same millisecond, the flag
					// is 0, so IsRecordsUpdatedDateChanged then returns false. Any difference, or
					// no stored date, gives 1. The stored date must be read here, before the
					// update overwrites it.
					int iRecChanged = dtOldUpdated != null && updatedDate != null && dtOldUpdated.getTime() == updatedDate.getTime() ? 0 : 1;
					sSQL = String.format("update tableupdating set recupdated = %d,recchanged = %d where rowid = %d",
							WsTable.getDateTime(updatedDate), iRecChanged, id);
				}
			}
			else
			{
				// A new row starts with recchanged set to 1, so the first date recorded for a
				// scope always counts as changed; serverupdated is not set here.
				sSQL = String.format("insert into tableupdating (tabletype,doctorid,servicedate,recupdated,recchanged) values (%d,'%s',%d,%d,1)",
						tableType, EscapeSQL(doctorID), WsTable.getDateTime(serviceDate), WsTable.getDateTime(updatedDate));
			}
				
			WsAndroidMDDbAdapter.mDb.execSQL(sSQL);
		}
		catch (Exception e){}
	}
	
	/**
	 * Returns true unless a matching row exists with recchanged 0; a missing row, a missing value
	 * (default 1) and an exception all count as changed.
	 */
	public static boolean IsRecordsUpdatedDateChanged(int tableType, String doctorID, Date serviceDate)
	{
		try
		{
			int id = IsRecordExisting(tableType, doctorID, serviceDate);
			if (id < 1) return true;
			
			int iChanged = WsAndroidMDDbAdapter.execSQLScalarInt(
				"select recchanged from tableupdating where rowid = " + String.valueOf(id), 1);
			
			return iChanged == 0 ? false : true;
		}
		catch (Exception e){}
		
		return true;
	}
	
	/**
	 * Same scopes and null handling as GetRecordsUpdatedDate, but reads serverupdated instead.
	 */
	public static Date GetServerUpdatedDate(int tableType, String doctorID, Date serviceDate)
	{
		try
		{
			if (doctorID == null) doctorID = "";
			
			String strSQL = tableType == WsGlobal.TableUpdating_TableType_SCHEDULE ? 
					String.format("select max(serverupdated) from tableupdating where tabletype = %d and doctorid = '%s' and servicedate = %d",
							tableType, EscapeSQL(doctorID), WsTable.getDateTime(serviceDate)) :
						tableType == WsGlobal.TableUpdating_TableType_CENSUS ?  
								String.format("select max(serverupdated) from tableupdating where tabletype = %d and doctorid = '%s'",
										tableType, EscapeSQL(doctorID)) :
											String.format("select max(serverupdated) from tableupdating where tabletype = %d",
													tableType)
					;
			
			return WsAndroidMDDbAdapter.execSQLScalarDate(strSQL);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Server-side counterpart of UpdateRecordsUpdatedDate: writes serverupdated and serverchanged
	 * with the same insert, clear and compare rules.
	 */
	public static void UpdateServerUpdatedDate(int tableType, String doctorID, Date serviceDate, Date updatedDate)
	{		
		String sSQL;
		
		try
		{
			int id = IsRecordExisting(tableType, doctorID, serviceDate);
			
			if (id > 0)
			{
				if (updatedDate == null)
					sSQL = String.format("update tableupdating set serverchanged = 0 where rowid = %d", id);
				else
				{
					Date dtOldUpdated = GetServerUpdatedDate(tableType, doctorID, serviceDate);
					int iServerChanged = dtOldUpdated != null && updatedDate != null && dtOldUpdated.getTime() == updatedDate.getTime() ? 0 : 1;
					sSQL = String.format("update tableupdating set serverupdated = %d,serverchanged = %d where rowid = %d",
							WsTable.getDateTime(updatedDate), iServerChanged, id);
				}
			}
			else
			{
				sSQL = String.format("insert into tableupdating (tabletype,doctorid,servicedate,serverupdated,serverchanged) values (%d,'%s',%d,%d, 1)",
						tableType, EscapeSQL(doctorID), WsTable.getDateTime(serviceDate), WsTable.getDateTime(updatedDate));
			}
				
			WsAndroidMDDbAdapter.mDb.execSQL(sSQL);
		}
		catch (Exception e){}
	}
	
	/**
	 * Same rules as IsRecordsUpdatedDateChanged, reading serverchanged instead.
	 */
	public static boolean IsServerUpdatedDateChanged(int tableType, String doctorID, Date serviceDate)
	{
		try
		{
			int id = IsRecordExisting(tableType, doctorID, serviceDate);
			if (id < 1) return true;
			
			int iChanged = WsAndroidMDDbAdapter.execSQLScalarInt(
				"select serverchanged from tableupdating where rowid = " + String.valueOf(id), 1);
			
			return iChanged == 0 ? false : true;
		}
		catch (Exception e){}
		
		return true;
	}
	
	/**
	 * Returns the rowid of the first row in the scope, or 0 when none is found or on error;
	 * callers treat any value above 0 as an existing row. The Get methods take max() over all
	 * matching rows, while the updates touch only this first row.
	 */
	private static int IsRecordExisting(int tableType, String doctorID, Date serviceDate)
	{
		try
		{
			if (doctorID == null) doctorID = "";
			
			String strSQL = tableType == WsGlobal.TableUpdating_TableType_SCHEDULE ? 
					String.format("select rowid from tableupdating where tabletype = %d and doctorid = '%s' and servicedate = %d LIMIT 1",
						tableType, EscapeSQL(doctorID), WsTable.getDateTime(serviceDate))
			: tableType == WsGlobal.TableUpdating_TableType_CENSUS ? String.format("select rowid from tableupdating where tabletype = %d and doctorid = '%s' LIMIT 1", 
						tableType, EscapeSQL(doctorID)) : String.format("select rowid from tableupdating where tabletype = %d LIMIT 1",
								tableType);
			
			return WsAndroidMDDbAdapter.execSQLScalarInt(strSQL, 0);	
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Removes rows of table type 0 by service date. With bEqual true, rows dated dtDate are
	 * removed as well; with false they are kept. Errors are ignored.
	 */
	public static void DeleteScheduleRecordsBeforeAndEqual(Date dtDate, boolean bEqual)
	{
		try
		{
			WsAndroidMDDbAdapter.mDb.execSQL(String.format("delete from tableupdating where tabletype = 0 and servicedate %s %d",
					bEqual ? "<=" : "<", WsTable.getDateTime(dtDate)));
		}
		catch (Exception e){}
	}
}
