/*
 * Backs a census list of patients, filtered to all, my or department patients. Each
 * notifyDataSetChanged re-queries the database for the current filter and rebuilds m_jobs,
 * skipping null rows. getCount pads the list up to a minimum row count, so positions past the data
 * return null and draw empty rows. There are three view types: empty, normal row, and edit-mode
 * row with a check mark. In normal mode, the patient button on a row opens that patient's info in
 * the hosting WsRootView.
 */
package com.lorvavo.wsandroidmd.view;

import android.app.Activity;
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
import com.lorvavo.wsandroidmd.database.WsTableCensus;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTableDoctor;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.util.ArrayList;

public class WsCensusAdapter extends BaseAdapter {

	public static final int CENSUS_ALL_PATIENT = 0;
	public static final int CENSUS_MY_PATIENT = 1;
	public static final int CENSUS_DEPT_PATIENT = 2;
	public ArrayList<WsTableCensus> m_jobs = new ArrayList<WsTableCensus>();
	public boolean mEditMode = false;
	private Activity m_activity;
	/**
	 * Only the three CENSUS_ constants are expected. Any value other than my or department
	 * patients loads the full census.
	 */
	private int m_patientType = CENSUS_MY_PATIENT;

	/**
	 * LoadPatient runs before m_activity is set. This works because the reload path only queries
	 * the database and does not touch the activity.
	 */
	public WsCensusAdapter(int patientType, Activity activity) {
		LoadPatient(patientType);
		m_activity = activity;
	}

	public void LoadPatient(int patientType) {
		m_patientType = patientType;
		notifyDataSetChanged();
	}

	public ArrayList<?> getCurrentList() {
		return m_jobs;
	}

	/**
	 * Overridden so that every refresh, including the one from LoadPatient, rebuilds m_jobs from
	 * the database before the list redraws.
	 */
	@Override
	public void notifyDataSetChanged() {

		m_jobs.clear();

		ArrayList<WsTableCensus> list;

		if (m_patientType == CENSUS_MY_PATIENT)
			list = WsAndroidMDDbAdapter.getCensusMyPatient();
		else if (m_patientType == CENSUS_DEPT_PATIENT)
			list = WsAndroidMDDbAdapter.getCensusDeptPatient();
		else
			list = WsAndroidMDDbAdapter.getCensus();

		for (int i = 0; i < list.size(); i++) {
			WsTableCensus census = list.get(i);
			if (census == null)
				continue;

			m_jobs.add(census);
		}

		super.notifyDataSetChanged();
	}

	/**
	 * 0 covers padded positions, 2 covers edit mode and 1 covers normal rows. Keeping the types
	 * apart means a recycled convertView always has the layout for its type, which is why getView
	 * inflates only when convertView is null.
	 */
	@Override
	public int getItemViewType(int position) {

		WsTableCensus census = null;
		if (m_jobs.size() > position) {
			census = m_jobs.get(position);
		}

		if (census == null)
			return 0;

		if (mEditMode)
			return 2;

		return 1;
	}

	/**
	 * Must stay above the highest value returned by getItemViewType, which is 2.
	 */
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		WsTableCensus census = null;
		if (m_jobs.size() > position) {
			census = m_jobs.get(position);
		}

		if (census == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.jobrow_empty, parent,
						false);

			}
			return convertView;
		}

		if (convertView == null) {

			LayoutInflater inflater = m_activity.getLayoutInflater();

			if (mEditMode)
				convertView = inflater.inflate(R.layout.jobrow_census2,
						parent, false);
			else
				convertView = inflater.inflate(R.layout.jobrow_census1,
						parent, false);

			// Touches near the right edge are forwarded to the patient button
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, MotionEvent event) {

					Button imgView = (Button) v.findViewById(R.id.imgPatient);
					if (imgView == null)
						return false;

					int imgViewWidth = imgView.getWidth();
					int viewWidth = v.getWidth();

					int x = (int) event.getX();

					if (x >= (viewWidth - imgViewWidth * 2)) {
						return imgView.dispatchTouchEvent(MotionEvent.obtain(
								event.getDownTime(), event.getEventTime(),
								event.getAction(), 10.0f, 10.0f,
								event.getMetaState()));
					}

					return false;

				}
			});

			TextView patientMRNLabel = (TextView) convertView
					.findViewById(R.id.lbMRN);

			if (patientMRNLabel != null) {
				patientMRNLabel
						.setText(WsAndroidMDApplication.mPattientLabel + ": ");
			}

			Button imgPatient = (Button) convertView
					.findViewById(R.id.imgPatient);
			// The click listener is attached only when the row is inflated. Because fillJobInfo
			// updates the button's tag on every bind, a recycled row opens the patient it
			// currently shows. In edit mode the button is made non-clickable.
			if (imgPatient != null && mEditMode == false) {
				imgPatient.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						PatientImageButtonClicked(view);

						WsAndroidMDApplication.SetLastActivityDateTime();
					}
				});
			} else if (imgPatient != null)
				imgPatient.setClickable(false);

		}

		fillJobInfo(convertView, census);

		return convertView;
	}

	private void fillJobInfo(View rowView, WsTableCensus census) {

		TextView tPatientName = (TextView) rowView
				.findViewById(R.id.lbPatientNameValue);
		if (tPatientName != null) {
			tPatientName.setText(census.mLNAME + ", " + census.mFNAME);
		}

		ImageView imgPriority = (ImageView) rowView
				.findViewById(R.id.imgPriority);
		if (imgPriority != null) {
			if (census.mPriority == 1)
				imgPriority.setVisibility(View.VISIBLE);
			else
				imgPriority.setVisibility(View.INVISIBLE);
		}

		ImageView imgStatus = (ImageView) rowView.findViewById(R.id.imgJobStatus);
		if (imgStatus != null) {
			imgStatus.setVisibility(View.VISIBLE);
			// A normal-status row shows the sent icon only when mDICTATED is 1; otherwise the icon
			// is hidden. Any unknown status also hides it.
			switch (census.mSTATUS) { // 1-draft;2-outbox;3-sent;4-deleted
			case WsGlobal.WS_SERVER_JOB_STATUS_NORMAL:
				imgStatus.setImageResource(R.drawable.tablerow_icon_sent);
				if(census.mDICTATED !=1){
				imgStatus.setVisibility(View.INVISIBLE);
				}
				break;
			case WsGlobal.WS_SERVER_JOB_STATUS_DRAFT:
				imgStatus.setImageResource(R.drawable.tablerow_icon_draft);
				break;
			case WsGlobal.WS_SERVER_JOB_STATUS_OUTBOX:
				imgStatus.setImageResource(R.drawable.tablerow_icon_outbox);
				break;
			case WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED:
				imgStatus.setImageResource(R.drawable.tablerow_icon_sent);
				break;
			case WsGlobal.WS_SERVER_JOB_STATUS_DELETED:
				imgStatus.setImageResource(R.drawable.tablerow_icon_deleted);
				break;
			default:
				imgStatus.setVisibility(View.INVISIBLE);
				break;
			}
		}

		TextView textView = (TextView) rowView.findViewById(R.id.lbMRNValue);
		if (textView != null) {
			textView.setText(census.mSUBJECTID);
		}

		textView = (TextView) rowView.findViewById(R.id.lbDoctorNameValue);
		if (textView != null) {
			WsTableDoctor doctor = WsAndroidMDDbAdapter.getWsTableDoctor(census.mA_AUTHORID);
			// The text is cleared when no doctor is found, so a recycled row does not keep the
			// previous doctor's name.
			if (doctor != null)
				textView.setText(doctor.mNAME);
			else
				textView.setText("");
		}

		WsTableDictation dictation = WsAndroidMDDbAdapter
				.getWsTableDictation(census.mDictationJobID);

		textView = (TextView) rowView.findViewById(R.id.lbDicJobLength);
		if (textView != null) {
			// The duration shows only when the linked dictation exists and its mTIME_MS is above
			// 1.
			if (dictation == null)
				textView.setVisibility(View.INVISIBLE);
			else if (dictation.mTIME_MS > 1) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(WsConvert.ConvertTimeString(dictation.mTIME_MS));
			} else {
				textView.setVisibility(View.INVISIBLE);
			}
		}

		if (mEditMode == true) {
			ImageView imgCheck = (ImageView) rowView
					.findViewById(R.id.imgJobRowCheck);
			if (imgCheck != null) {

				if (census.mChecked) {
					imgCheck.setImageResource(R.drawable.jobrow_tick);
				} else {
					imgCheck.setImageResource(R.drawable.jobrow_untick);
				}
			}
		}

		Button buttonView = (Button) rowView.findViewById(R.id.imgPatient);
		if (buttonView != null) {
			buttonView.setTag(census);
		}
	}

	/**
	 * The cast requires the hosting activity to be a WsRootView. The null check only covers a
	 * missing activity.
	 */
	private void PatientImageButtonClicked(View view) {
		if (!WsAndroidMDApplication.CanDispatchEvent())
			return;
		WsTableCensus census = (WsTableCensus) view.getTag();
		if (census == null)
			return;

		WsRootView rootView = (WsRootView) m_activity;

		if (rootView == null)
			return;

		rootView.m_patientInfoAdapter.LoadPatientInfo(census.mSUBJECTID);
		rootView.ShowPatientInfo();
	}

	/**
	 * Example: with 3 census rows and a minimum of 8, this returns 8. Positions 3 to 7 then get
	 * null from getItem and draw jobrow_empty.
	 */
	@Override
	public int getCount() {
		int count = m_jobs.size();

		if (count < WsAndroidMDApplication.mMinimumJobRows)
			return WsAndroidMDApplication.mMinimumJobRows;

		return count;
	}

	@Override
	public Object getItem(int position) {

		if (m_jobs.size() > position)
			return m_jobs.get(position);

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Clears only the flags. Visible tick images keep their state until the list is redrawn.
	 */
	public void cleanRecorderEditFlags() {
		for (int i = 0; i < m_jobs.size(); i++) {
			WsTableCensus census = m_jobs.get(i);
			if (census != null)
				census.mChecked = false;
		}
	}

}
