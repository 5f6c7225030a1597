/*
 * Base class for table-row classes: it holds the rowid and the hydration and dirty flags. Insert,
 * Dehydrate, Hydrate and Delete return false here until a subclass overrides them. The static
 * helpers read a cursor column with a fallback, returning the default when the column is null or
 * the read throws. They also convert between Date and epoch milliseconds, with 0 or null meaning
 * no date.
 */
package com.lorvavo.wsandroidmd.database;

import android.database.Cursor;

import java.util.Date;

public class WsTable {
    public static final String KEY_ROWID = "rowid";    

    // Other public members
    public boolean mHydrated;
    public boolean mDirty;
    public boolean mChecked = false;
    /**
     * -1 means the row has not been stored yet.
     */
    public long mRowid = -1;

    public boolean Insert()
    {
        return false;
    }

    public boolean Dehydrate()
    {
        return false;
    }

    public boolean Hydrate()
    {
        return false;
    }

    public boolean Delete()
    {
        return false;
    }

    //getter methods that can be used by all tables
    public static int getInt(Cursor _cursor, int ColumnIndex, int Default_Value)
    {       
    	int result = Default_Value;
    	
    	try
        {
        	if (!_cursor.isNull(ColumnIndex))
        		result = _cursor.getInt(ColumnIndex);
        }
        catch (Exception e)
        {
        }
      return(result);
    }
    
    public static String getString(Cursor _cursor, int ColumnIndex, String Default_Value)
    {    	
    	String result = Default_Value;
    	
    	try
    	{
    		if (!_cursor.isNull(ColumnIndex))
    			result = _cursor.getString(ColumnIndex);
    	}
    	catch (Exception e)
        {    		
        }
      return(result);
    }
    
    public static long getDateTime(Date _date)
    {
    	long result =0;
    	if(_date != null)
    	{
    		result = _date.getTime();
    	}
    	
    	return result;
    }
    
    /**
     * A stored 0 reads back as null, matching getDateTime, which writes 0 for a null date, so a
     * null date survives a round trip.
     */
    public Date getDBDate(Cursor cursor, int columnIndex)
    {
    	try
    	{
    		if(cursor.isNull(columnIndex))
    			return null;
    		
    		long value = cursor.getLong(columnIndex);
    		
    		if(value == 0)
    			return null;
    		else
    			return new Date(value);
    	}catch(Exception e)
    	{
    		return null;
    	}
    }

    public static Date getDateFromLong(long value)
    {
        // Zero and negative values give null, so dates before 1970 read as no date.
        if(value <= 0)
            return null;

        Date date = null;

        try {
            date = new Date(value);

        }
        catch (Exception e)
        {

        }

        return date;
    }

}
