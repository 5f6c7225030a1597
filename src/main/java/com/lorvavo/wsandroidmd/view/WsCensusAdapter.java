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
	private int m_patientType = CENSUS_MY_PATIENT;

	public WsCensusAdapter(int patientType, Activity pActivity) {
		LoadPatient(patientType);
		m_activity = pActivity;
	}

	public void LoadPatient(int patientType) {
		m_patientType = patientType;
		notifyDataSetChanged();
	}

	public ArrayList<?> getCurrentList() {
		return m_jobs;
	}

	@Override
	public void notifyDataSetChanged() {

		m_jobs.clear();

		ArrayList<WsTableCensus> a;

		if (m_patientType == CENSUS_MY_PATIENT)
			a = WsAndroidMDDbAdapter.getCensusMyPatient();
		else if (m_patientType == CENSUS_DEPT_PATIENT)
			a = WsAndroidMDDbAdapter.getCensusDeptPatient();
		else
			a = WsAndroidMDDbAdapter.getCensus();

		for (int i = 0; i < a.size(); i++) {
			WsTableCensus j = a.get(i);
			if (j == null)
				continue;

			m_jobs.add(j);
		}

		super.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {

		WsTableCensus e = null;
		if (m_jobs.size() > position) {
			e = m_jobs.get(position);
		}

		if (e == null)
			return 0;

		if (mEditMode)
			return 2;

		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		WsTableCensus b = null;
		if (m_jobs.size() > position) {
			b = m_jobs.get(position);
		}

		if (b == null) {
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
				public boolean onTouch(final View vie, MotionEvent event) {

					Button imgView = (Button) vie.findViewById(R.id.imgPatient);
					if (imgView == null)
						return false;

					int imgViewWidth = imgView.getWidth();
					int viewWidth = vie.getWidth();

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

			Button imgViews = (Button) convertView
					.findViewById(R.id.imgPatient);
			if (imgViews != null && mEditMode == false) {
				imgViews.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						PatientImageButtonClicked(view);

						WsAndroidMDApplication.SetLastActivityDateTime();
					}
				});
			} else if (imgViews != null)
				imgViews.setClickable(false);

		}

		fillJobInfo(convertView, b);

		return convertView;
	}

	private void fillJobInfo(View rowView, WsTableCensus b) {

		TextView tPatientName = (TextView) rowView
				.findViewById(R.id.lbPatientNameValue);
		if (tPatientName != null) {
			tPatientName.setText(b.mLNAME + ", " + b.mFNAME);
		}

		ImageView imgPriority = (ImageView) rowView
				.findViewById(R.id.imgPriority);
		if (imgPriority != null) {
			if (b.mPriority == 1)
				imgPriority.setVisibility(View.VISIBLE);
			else
				imgPriority.setVisibility(View.INVISIBLE);
		}

		ImageView imgStatus = (ImageView) rowView.findViewById(R.id.imgJobStatus);
		if (imgStatus != null) {
			imgStatus.setVisibility(View.VISIBLE);
			switch (b.mSTATUS) { // 1-draft;2-outbox;3-sent;4-deleted
			case WsGlobal.WS_SERVER_JOB_STATUS_NORMAL:
				imgStatus.setImageResource(R.drawable.tablerow_icon_sent);
				if(b.mDICTATED !=1){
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
			textView.setText(b.mSUBJECTID);
		}

		textView = (TextView) rowView.findViewById(R.id.lbDoctorNameValue);
		if (textView != null) {
			WsTableDoctor d = WsAndroidMDDbAdapter.getWsTableDoctor(b.mA_AUTHORID);
			if (d != null)
				textView.setText(d.mNAME);
			else
				textView.setText("");
		}

		WsTableDictation dd = WsAndroidMDDbAdapter
				.getWsTableDictation(b.mDictationJobID);

		textView = (TextView) rowView.findViewById(R.id.lbDicJobLength);
		if (textView != null) {
			if (dd == null)
				textView.setVisibility(View.INVISIBLE);
			else if (dd.mTIME_MS > 1) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(WsConvert.ConvertTimeString(dd.mTIME_MS));
			} else {
				textView.setVisibility(View.INVISIBLE);
			}
		}

		if (mEditMode == true) {
			ImageView imgCheck = (ImageView) rowView
					.findViewById(R.id.imgJobRowCheck);
			if (imgCheck != null) {

				if (b.mChecked) {
					imgCheck.setImageResource(R.drawable.jobrow_tick);
				} else {
					imgCheck.setImageResource(R.drawable.jobrow_untick);
				}
			}
		}

		Button buttonView = (Button) rowView.findViewById(R.id.imgPatient);
		if (buttonView != null) {
			buttonView.setTag(b);
		}
	}

	private void PatientImageButtonClicked(View view) {
		if (!WsAndroidMDApplication.CanDispatchEvent())
			return;
		WsTableCensus j = (WsTableCensus) view.getTag();
		if (j == null)
			return;

		WsRootView r = (WsRootView) m_activity;

		if (r == null)
			return;

		r.m_patientInfoAdapter.LoadPatientInfo(j.mSUBJECTID);
		r.ShowPatientInfo();
	}

	@Override
	public int getCount() {
		int vc = m_jobs.size();

		if (vc < WsAndroidMDApplication.mMinimumJobRows)
			return WsAndroidMDApplication.mMinimumJobRows;

		return vc;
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

	public void cleanRecorderEditFlags() {
		for (int i = 0; i < m_jobs.size(); i++) {
			WsTableCensus r = m_jobs.get(i);
			if (r != null)
				r.mChecked = false;
		}
	}

}
