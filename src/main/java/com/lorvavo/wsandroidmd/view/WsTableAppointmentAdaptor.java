/*
 * Feeds appointment rows to a list and pads it with blank rows, so it never shows fewer rows than
 * the application's minimum. Callers fill the public m_jobs list directly. getItemViewType,
 * getView and getItem treat any position past the end of that list, or any position holding a null
 * entry, as a blank row. The two view types keep the list from handing a blank-row view to an
 * appointment row or the reverse, because getView reuses convertView without checking which layout
 * it holds.
 */
package com.lorvavo.wsandroidmd.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.database.WsTableAppointment;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.util.ArrayList;

public class WsTableAppointmentAdaptor extends BaseAdapter {
	public ArrayList<WsTableAppointment> m_jobs = new ArrayList<WsTableAppointment>();
	private Activity m_activity;
	
	WsTableAppointmentAdaptor(Activity activity) {
		m_activity = activity;
	}
	@Override
	public int getCount() {
		int count = m_jobs.size();
		// For example, 3 appointments with a minimum of 10 give 10 rows, where positions 3 to 9
		// are blank.
		count = count < WsAndroidMDApplication.mMinimumJobRows ? WsAndroidMDApplication.mMinimumJobRows : count;
		
		return count;
	}
	
	@Override
	public int getViewTypeCount() {
		 return 2;
	}

	@Override
	public int getItemViewType(int pos) {
		// Type 0 is the blank layout and type 1 is the appointment layout; getView decides the
		// same way, so a recycled view matches its position.
		WsTableAppointment appointment = null;
		
		if(m_jobs.size() > pos)
			appointment = m_jobs.get(pos);

		if(appointment == null)
			return 0;
		return 1;
	}

	
	@Override
	  public View getView(int pos, View convertView, ViewGroup parent) {
		WsTableAppointment appointment = null;
		
		if(m_jobs.size() > pos)
			appointment = m_jobs.get(pos);
		
		// Blank rows need no data, so a recycled blank view is returned as it is.
		if(appointment == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			
			if (convertView == null) { 
				convertView = inflater.inflate(R.layout.jobrow_empty, parent, false);
			}

			return convertView;
		}
		
		// A reused view here always has the appointment layout, given the view types, and
		// fillJobInfo overwrites each field it finds.
		if (convertView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.jobrow_appointment, parent, false);
		}
		
		// Fill in the row's views
		fillJobInfo(convertView, appointment);
		
		return convertView;
	  }

	@Override
	public void notifyDataSetChanged() {
		// Only delegates to the base class, which tells attached lists to redraw after m_jobs
		// changes.
		super.notifyDataSetChanged();
	}

	/**
	 * Each view lookup is checked for null, so a layout lacking one of these IDs just skips that
	 * field.
	 */
	private void fillJobInfo(View view, WsTableAppointment appointment) {
		//set doctor name and id
		TextView doctorName = (TextView)view.findViewById(R.id.tvDoctorName);
		// Shows the name followed by the id in parentheses; name "X" with id 42 gives "X(42)".
		if(doctorName != null)
			doctorName.setText(String.format("%s(%d)", appointment.mDoctorName, appointment.mDoctorID));
		
		//set date of service
		TextView serviceDate = (TextView)view.findViewById(R.id.tvDateOfService);
		if(serviceDate != null) {
			String szDate = WsConvert.parseDateFormate1(appointment.mDateService);
			serviceDate.setText(szDate);
		}
		//location
		TextView locatioin = (TextView)view.findViewById(R.id.tvLocation);
		if(locatioin != null)
			locatioin.setText(appointment.mLocation);
		
		//description
		TextView description = (TextView)view.findViewById(R.id.tvDescription);
		if(description != null)
			description.setText(appointment.mDescription);
		
	}
	
	@Override
	public Object getItem(int pos) {
		// Padding positions return null.
		if(m_jobs.size() > pos)
			return m_jobs.get(pos);
		
		return null;
	}
	
	@Override
	public long getItemId(int pos) {
		// The position doubles as the id.
		return pos;
	}

}
