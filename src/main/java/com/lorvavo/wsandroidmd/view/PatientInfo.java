/*
 * Shows one patient's details and appointments on a three-tab screen, and starts a new dictation
 * job for that patient. onCreate finds the views, selects the first tab, takes the subject ID from
 * the first census row, and loads the patient adapter and the appointment adapter with it. The
 * new-job button creates and saves a dictation record and stores it on the application object. It
 * then opens either the job profile screen or the recorder, depending on the profiling setting.
 * Every launch goes through the overridden startActivityForResult, which marks the intent with
 * this screen's identifier.
 */
package com.lorvavo.wsandroidmd.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.audioview.WsNewRecordView;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableAppointment;
import com.lorvavo.wsandroidmd.database.WsTableCensus;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.jobview.WsJobProfile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PatientInfo extends Activity {
	TextView		m_tvPatientInfo;
	TextView		m_tvPatientHistory;
	TextView		m_tvPatientAppt;
	View			m_vPatientInfo;
	View			m_vPatientHistory;
	View			m_vPatientAppt;
	ScrollView		m_svScrollView;
	//Content of patient info list
	ListView		m_lvPatientInfoList;
	//Content of appointment list
	ListView		m_lvApptsList;
	public String	m_strSubjectID;
	WsPatientInfoAdapter m_patientAdapter;
	WsTableAppointmentAdaptor m_appAdapter;
	private final int ACTIVITY_SETTING = 0;
	private static final int DIALOG_PATIENTINFO = 2;
	private final int ACTIVITY_RECORDER_VIEW = 2;
	private final int ACTIVITY_JOB_PROFILE_VIEW = 3;

	/**
	 * GetControlID must run before OnPatientTabClicked, because the tab switch uses the text and
	 * list fields that GetControlID fills.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_info);
		GetControlID();
		OnPatientTabClicked(0);
		m_patientAdapter = new WsPatientInfoAdapter(this);
		m_lvPatientInfoList.setAdapter(m_patientAdapter);
		ArrayList<WsTableCensus> census;
		census = WsAndroidMDDbAdapter.getCensus();
		// With an empty census the subject ID stays null. The patient adapter is still asked to
		// load null, but the appointment list is left empty.
		if (census.size() > 0) {
			m_strSubjectID = census.get(0).mSUBJECTID;
		}
		LoadPatient(m_strSubjectID);
		m_appAdapter = new WsTableAppointmentAdaptor(this);
		if (m_strSubjectID != null) {
			LoadPatientAppts(m_strSubjectID);
		}
		m_lvApptsList.setAdapter(m_appAdapter);
		ImageButton newJob = (ImageButton) findViewById(R.id.btNewJob);
		if (newJob != null) {
			newJob.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					AddNewJob();
				}
			});
		}
	}

	/**
	 * Every intent started from this activity, including both AddNewJob paths, gets the
	 * WS_ACTIVITY_PATIENT_INFO value under the "startedActivity" extra before it is launched.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("startedActivity", WsGlobal.WS_ACTIVITY_PATIENT_INFO);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * The job is built and saved first so that its row id can be recorded in mOpenedJobNo before
	 * either screen opens. The cast to int keeps only the low 32 bits of the long row id.
	 */
	public void AddNewJob() {

		WsAndroidMDApplication app = (WsAndroidMDApplication) getApplication();

		app.mJob = getDictationJob(m_strSubjectID);

		app.mOpenedJobNo.set((int) app.mJob.mRowid);

		Intent intent = new Intent();

		// The profiling setting decides the order: with prior-recording profiling the job profile
		// screen opens first, otherwise the recorder opens directly.
		if (WsAndroidMDDbAdapter.getWsTableSettingProfiling() == WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
			intent.setClass(PatientInfo.this, WsJobProfile.class);

			startActivityForResult(intent, ACTIVITY_JOB_PROFILE_VIEW);
		} else {
			intent.setClass(PatientInfo.this, WsNewRecordView.class);

			startActivityForResult(intent, ACTIVITY_RECORDER_VIEW);
		}
	}

	/**
	 * If no patient record matches the subject ID, a blank WsTablePatient is used, so the job's
	 * subject ID is whatever that blank object holds. The job is inserted before it is added to
	 * the draft list, so the listed draft already has a database row.
	 */
	private WsTableDictation getDictationJob(String subjectID) {
		WsTablePatient p = WsTablePatient.getPatientRecord(subjectID);

		if (p == null)
			p = new WsTablePatient();

		WsTableDictation d = WsAndroidMDDbAdapter.createANewJob(p);

		d.mSUBJECTID = p.mSUBJECTID;
		d.mrnEditable = false;
		d.mNewJob = true;
		d.sourceObj = p;

		d.Insert(); // Save to Db.
		WsAndroidMDDbAdapter.getDictationDraft().add(d);

		return d;
	}

	public void LoadPatient(String SubjectID) {
		m_patientAdapter.LoadPatientInfo(SubjectID);
	}

	/**
	 * Adds ten identical fixed appointment entries. The size check stops a repeat call from adding
	 * more once the list holds ten or more. The subject ID is not used.
	 */
	public void LoadPatientAppts(String SubjectID) {
			if(m_appAdapter.m_jobs.size() >= 10)
				return;
		for (int i = 0; i < 10; i++) {
			WsTableAppointment j = new WsTableAppointment();
			j.mDoctorID = 1000;
			j.mDoctorName = "Martin Hale";
			j.mDateService = getDate(2015, 2, 4, 8, 30);
			j.mLocation = "Northfield Medical Centre, Springvale";
			j.mDescription = "The warning signs can be so mild that you don't notice them. That's especially true of type 2 diabetes. Some people don't find out they have it until they get problems from long-term damage caused by the disease";
			m_appAdapter.m_jobs.add(j);
		}
	}

	/**
	 * Month follows Calendar's zero-based numbering, so 0 is January. Seconds and milliseconds are
	 * cleared so that the current time does not carry into the result.
	 */
	public Date getDate(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Each tab listener is attached only when its layout exists in the inflated view.
	 */
	private void GetControlID() {
		RelativeLayout v = (RelativeLayout) findViewById(R.id.btPatientInfo);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					OnPatientTabClicked(0);
				}
			});
		}
		v = (RelativeLayout) findViewById(R.id.btPatientHistory);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					OnPatientTabClicked(1);
				}
			});
		}
		v = (RelativeLayout) findViewById(R.id.btPatientAppt);
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					OnPatientTabClicked(2);
				}
			});
		}
		m_tvPatientAppt = (TextView) findViewById(R.id.tvPatientAppt);
		m_tvPatientHistory = (TextView) findViewById(R.id.tvPatientHistory);
		m_tvPatientInfo = (TextView) findViewById(R.id.tvPatientInfo);

		m_vPatientInfo = findViewById(R.id.vPatientInfo);
		m_vPatientHistory = findViewById(R.id.vPatientHistory);
		m_vPatientAppt = findViewById(R.id.vPatientAppt);
		m_svScrollView = (ScrollView) findViewById(R.id.svScrollView);
		m_lvPatientInfoList = (ListView) findViewById(R.id.lvPatientInfoList);
		m_lvApptsList = (ListView) findViewById(R.id.lvApptsList);
	}

	/**
	 * Tab 0 is info, 1 is history and 2 is appointments. The chosen tab's label turns opaque white
	 * and its content shows, while the others turn grey and become INVISIBLE, which keeps their
	 * layout space. Any other index greys and hides all three.
	 */
	private void OnPatientTabClicked(int nTab) {
		// Change colors of 3 patient tab
		int nColor = (nTab == 0) ? 0xFFFFFFFF : 0xFF888888;
		m_tvPatientInfo.setTextColor(nColor);
		nColor = (nTab == 1) ? 0xFFFFFFFF : 0xFF888888;
		m_tvPatientHistory.setTextColor(nColor);
		nColor = (nTab == 2) ? 0xFFFFFFFF : 0xFF888888;
		m_tvPatientAppt.setTextColor(nColor);

		int nShow = (nTab == 0) ? View.VISIBLE : View.INVISIBLE;
		m_lvPatientInfoList.setVisibility(nShow);
		nShow = (nTab == 1) ? View.VISIBLE : View.INVISIBLE;
		m_svScrollView.setVisibility(nShow);
		nShow = (nTab == 2) ? View.VISIBLE : View.INVISIBLE;
		m_lvApptsList.setVisibility(nShow);

	}

}
