/*
 * Supplies the rows of a schedule list from schedule records read from the database, padding with
 * blank rows up to a minimum row count. notifyDataSetChanged reloads the records before the list
 * redraws. getView picks one of three row types: blank past the last record, a normal row, or an
 * edit-mode row with a check image. fillJobInfo fills each job row and tags its patient button
 * with the record, so a click can open patient info in the hosting root view.
 */
package com.lorvavo.wsandroidmd.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTableSchedule;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.util.ArrayList;
import java.util.Date;

public class WsScheduleAdapter extends BaseAdapter {

	/**
	 * Holds only non-null records and is rebuilt from the database on every notifyDataSetChanged,
	 * so changes made directly to it last only until the next reload.
	 */
	public ArrayList<WsTableSchedule> m_jobs = new ArrayList<WsTableSchedule>();
	private Activity m_activity;
	
	/**
	 * Selects both the row layout and the view type, so the list does not reuse a normal row as an
	 * edit-mode row after this flag changes.
	 */
	public boolean mEditMode = false;
	
	public WsScheduleAdapter(Activity activity) {
		m_activity = activity;
	}
	 
	@Override
	public int getItemViewType(int pos) {
		// Gives type 0 for padding positions at or past the record count, 2 for records in edit
		// mode and 1 otherwise. The list recycles views only within one type, so a blank row never
		// comes back as a job row.
		WsTableSchedule schedule = null;
		
		if(m_jobs.size() > pos)
			schedule = m_jobs.get(pos);

		if(schedule == null)
			return 0;
		
		if(mEditMode)
			return 2;
		
		return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		// Must cover the three values getItemViewType returns: 0, 1 and 2.
		return 3;
	}

	public ArrayList<?> getCurrentList() {
		return m_jobs;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		WsTableSchedule schedule = null;
		
		if(m_jobs.size() > pos)
			schedule = m_jobs.get(pos);
		
		// Padding rows get the empty layout and no data. For example, with 3 records and a minimum
		// of 10 rows, positions 3 to 9 take this path.
		if(schedule == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			
			if (convertView == null) { 
				convertView = inflater.inflate(R.layout.jobrow_empty, parent, false);
			}

			return convertView;
		}
		
		// The touch listener, label text and click handler are set only when a row is first
		// inflated. Recycled rows keep them and only go through fillJobInfo again.
		if (convertView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			
			if(mEditMode)
				convertView = inflater.inflate(R.layout.jobrow_schedule2, parent, false);
			else
				convertView = inflater.inflate(R.layout.jobrow_schedule1, parent, false);
			
			// Replays any touch within two button widths of the row's right edge on the patient
			// button, at a fixed point inside it, which widens its hit area. For a 480-wide row
			// and a 40-wide button, touches at x >= 400 reach the button.
			convertView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Button b = (Button)(v.findViewById(R.id.imgPatient));
					if(b != null) {
						int width = b.getWidth();
						// Forward touches near the right edge to the patient button
						if((int)event.getX() >= (v.getWidth() - width * 2))
							return b.dispatchTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), 10, 10, event.getMetaState()));
					}
						
					return false;
				}
			});
			
			TextView label = (TextView)convertView.findViewById(R.id.lbMRN);
			if(label != null)
				label.setText(WsAndroidMDApplication.mPattientLabel + ": ");
			
			Button imgPatient = (Button)convertView.findViewById(R.id.imgPatient);
			// In edit mode the button gets no click handler and is made not clickable.
			if(imgPatient != null && !mEditMode)
				imgPatient.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						PatientImageButtonClicked(v);
						WsAndroidMDApplication.SetLastActivityDateTime();
					}
		        });
			else
				imgPatient.setClickable(false);
		}
		
		// Fill in the row's views
		fillJobInfo(convertView, schedule);
		
		return convertView;
	  }
	
	@Override
	public void notifyDataSetChanged() {
		// Dropping the old list first and calling super only after the reload makes the redraw use
		// the fresh records.
		m_jobs.clear();

		ArrayList<WsTableSchedule> arrs = WsAndroidMDDbAdapter.getSchedule();
		for(int i = 0; i < arrs.size(); i++) {
			WsTableSchedule schedule = arrs.get(i);
			if(schedule != null)
				m_jobs.add(schedule);
		}
		
		super.notifyDataSetChanged();
	}
	
	private void fillJobInfo(View view, WsTableSchedule schedule) {
		TextView time = (TextView)view.findViewById(R.id.lbTimeValue);
		
		// The sign of this result sets the time colour: negative gives dark red, positive gives
		// blue, zero gives black. If the date cannot be parsed, the raw time string is shown
		// instead.
		int compare = WsAndroidMDDbAdapter.checkDate(schedule.mDATEOFSERVICE);
		
		if(time != null) {
			Date date = WsConvert.parseScheduleDateTime(schedule.mDATEOFSERVICE, schedule.mTIMEOFSERVICE);
			time.setText((date != null) ? WsConvert.parseScheduleTime(date) : schedule.mTIMEOFSERVICE);
			
			if(compare < 0)
				time.setTextColor(Color.parseColor("#990000"));
			else if(compare > 0)
				time.setTextColor(Color.parseColor("#0099cc"));
			else
				time.setTextColor(Color.parseColor("#000000"));
		}
		
		ImageView imgPriority = (ImageView)view.findViewById(R.id.imgPriority);
		if(imgPriority != null) {
			if (schedule.mPriority == 1) 
				imgPriority.setVisibility(View.VISIBLE);
			else
				imgPriority.setVisibility(View.INVISIBLE);
		}
		
		ImageView imgStatus = (ImageView)view.findViewById(R.id.imgJobStatus);
		// Visibility is reset first because a recycled row may have been hidden for an earlier
		// record.
		imgStatus.setVisibility(View.VISIBLE);
		if (imgStatus != null) {
			switch(schedule.mSTATUS) {
			case WsGlobal.WS_SERVER_JOB_STATUS_NORMAL: {
				imgStatus.setImageResource(R.drawable.tablerow_icon_sent);
				// A normal status shows the sent icon only when the dictated flag is 1.
				if(schedule.mDICTATED != 1) {
					imgStatus.setVisibility(View.INVISIBLE);
				}
				break;
			}
			case WsGlobal.WS_SERVER_JOB_STATUS_DRAFT: {
				imgStatus.setImageResource(R.drawable.tablerow_icon_draft);
				break;
			}
			case WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX: {
				imgStatus.setImageResource(R.drawable.tablerow_icon_outbox);
				break;
			}
			case WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED: {
				imgStatus.setImageResource(R.drawable.tablerow_icon_sent);
				break;
			}
			case WsGlobal.WS_SERVER_JOB_STATUS_DELETED: {
				imgStatus.setImageResource(R.drawable.tablerow_icon_deleted);
				break;
			}
			default: {
				imgStatus.setVisibility(View.INVISIBLE);
				break;
			}
			}
		}
		
		TextView patientName = (TextView)view.findViewById(R.id.lbPatientNameValue);
		if(patientName != null)
			patientName.setText(schedule.mLASTNAME + ", " + schedule.mFIRSTNAME);
		
		TextView patientMRN = (TextView)view.findViewById(R.id.lbMRNValue);
		if(patientMRN != null)
			patientMRN.setText(schedule.mSUBJECTID);
		
		// The dictation length shows only when a dictation record exists and its time is above 1
		// ms. Otherwise it is hidden.
		WsTableDictation job = WsAndroidMDDbAdapter.getWsTableDictation(schedule.mDictationJobID);
		TextView dicTime = (TextView)view.findViewById(R.id.lbDicJobLength);
		if(dicTime != null) {
			if(job == null)
				dicTime.setVisibility(View.INVISIBLE);
			else if (job.mTIME_MS > 1) {
				dicTime.setVisibility(View.VISIBLE);
				dicTime.setText(WsConvert.ConvertTimeString(job.mTIME_MS));
			}
			else
				dicTime.setVisibility(View.INVISIBLE);
		}
		
		if(mEditMode) {
			ImageView checkBox = (ImageView)view.findViewById(R.id.imgJobRowCheck);
			if(checkBox != null) {
				if(schedule.mChecked)
					checkBox.setImageResource(R.drawable.jobrow_tick);
				else
					checkBox.setImageResource(R.drawable.jobrow_untick);
			}
		}
		
		// The tag is set on every fill, so the shared click handler on a recycled row reads the
		// record now shown.
		Button patient = (Button)view.findViewById(R.id.imgPatient);
		if(patient != null)
			patient.setTag(schedule);
	}
	
	private void PatientImageButtonClicked (View v) {
		// Returns early when the application refuses events or the tag is empty. It then loads
		// patient info by subject id into the root view's adapter and shows it.
		if(WsAndroidMDApplication.CanDispatchEvent() == false)
			return;
		
		WsTableSchedule schedule = (WsTableSchedule)(v.getTag());
		if (schedule == null)
			return;
		
		WsRootView dictationView = (WsRootView)this.m_activity;
		if(dictationView != null) {
			dictationView.m_patientInfoAdapter.LoadPatientInfo(schedule.mSUBJECTID);	
			dictationView.ShowPatientInfo();
		}
	}

	@Override
	public int getCount() {
		int count = m_jobs.size();
		// Pads the count up to the minimum: 3 records with a minimum of 10 gives 10, while 12
		// records gives 12.
		count = count < WsAndroidMDApplication.mMinimumJobRows ? WsAndroidMDApplication.mMinimumJobRows : count;
		
		return count;
	}

	@Override
	public Object getItem(int pos) {
		// Padding positions return null, matching the blank rows.
		if(m_jobs.size() > pos)
			return m_jobs.get(pos);
		
		return null;
	}
	
	/**
	 * Only clears the in-memory flags. Rows keep their old check images until they are drawn
	 * again.
	 */
	public void cleanRecorderEditFlags() {
		for(int i = 0; i < m_jobs.size(); i++) {
			WsTableSchedule schedule = m_jobs.get(i);
			
			if (schedule != null)
				schedule.mChecked = false;
		}
	}
	
	@Override
	public long getItemId(int pos) {
		// Uses the position as the id, so an id follows the row slot rather than the record across
		// reloads.
		return pos;
	}
}
