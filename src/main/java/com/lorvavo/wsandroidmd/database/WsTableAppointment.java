/*
 * Plain data holder for one appointment: subject id, service date, description, doctor id and
 * name, and location.
 */
package com.lorvavo.wsandroidmd.database;

import java.util.Date;

public class WsTableAppointment 
{	
	public String mSUBJECTID;
	public Date mDateService;
	public String mDescription;
	public int mDoctorID;
	public String mDoctorName;
	public String mLocation;
}
