/*
 * Shows and edits the profile of the job held in the application's mJob: department and work type
 * spinners, a priority switch, the doctor, patient details keyed by the MRN, and read-only job
 * details. onCreate builds the spinner adapters and the three layout sections through LoadJobInfo.
 * onStart then selects the job's saved department and work type, or falls back to the first entry.
 * Edits are copied back into the job by SaveEditViewTextToDB, which runs once until m_savedToDB is
 * cleared again. A barcode scan replaces the MRN and starts a background patient lookup, which
 * posts m_updatePatient back to the main thread. The toolbar and overflow popup lead to the
 * record, send, draft and delete paths, each of which sets a result code before finishing.
 */
package com.lorvavo.wsandroidmd.jobview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.audioview.WsNewRecordView;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTable;
import com.lorvavo.wsandroidmd.database.WsTableCensus;
import com.lorvavo.wsandroidmd.database.WsTableDepartment;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTableDoctor;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.database.WsTableSchedule;
import com.lorvavo.wsandroidmd.database.WsTableWorktype;
import com.lorvavo.wsandroidmd.util.WsConvert;
import com.lorvavo.wsandroidmd.webservice.WsMobService;

import java.io.File;
import java.util.ArrayList;

public class WsJobProfile extends Activity {
	/**
	 * Id of the progress dialog. onCreateDialog builds it and LoadingJobTask.onPostExecute
	 * dismisses it.
	 */
	private static final int DIALOG1_KEY = 0;
	private static final int DATE_DIALOG_ID = 1;
	private static final int TIME_DIALOG_ID = 2;
	private static final int DATETIME_DIALOG_ID = 3;
	/**
	 * Request code passed by OnMenuScan and matched again in onRequestPermissionsResult.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;

	/**
	 * The edit box that onActivityResult fills with a scanned MRN. The barcode button or the
	 * context menu sets it before a scan starts.
	 */
	private EditText m_barcodeEditBox;

	/**
	 * Value views of the patient rows. AddPatientInfoSection assigns them and setPatientName
	 * rewrites them after a lookup.
	 */
	private TextView m_patientName, m_p_dob, m_p_address, m_p_homephone,
			m_p_business_phone, m_p_ssn;

	/**
	 * Only one of these two is assigned, chosen by API level in AddWorktypeDeptSection.
	 * SaveEditViewTextToDB checks the toggle first and otherwise reads the switch.
	 */
	private Switch m_button_priority;
	private ToggleButton m_button_priority_toggle;
	private Spinner m_spinner_dept, m_spinner_jobtype;

	/**
	 * Cancelled by finish when non-null. LoadJobInfo sets it back to null after building the
	 * layout.
	 */
	private LoadingJobTask m_loadJobTask = null;
	/**
	 * Progress dialog created by onCreateDialog. onPause hides it so it does not stay on screen
	 * over another activity.
	 */
	private Dialog m_execDialog = null;

	/**
	 * Root vertical layout placed inside m_sv. The three section layouts below are added to it in
	 * CreateJobSections.
	 */
	private LinearLayout m_llParent = null;
	private LinearLayout m_llWorktypeDeptSection = null;
	private LinearLayout m_llPatientSection = null;
	private LinearLayout m_llJobInfoSection = null;

	private ScrollView m_sv;

	private ArrayAdapter<String> m_jobtype_adapter = null;
	private ArrayAdapter<String> m_dept_adapter = null;

	/**
	 * The job object shared through the application. Every spinner, priority and MRN edit is
	 * written straight into its fields.
	 */
	private WsTableDictation m_job = null;
	/**
	 * JobTypeSelected and DeptSelected ignore selections until this is true. It is set only after
	 * the sections and spinners have been built.
	 */
	private boolean m_loaded = false;
	/**
	 * Once true, SaveEditViewTextToDB returns at once. onResume, onActivityResult and the layout
	 * builds reset it to false.
	 */
	private boolean m_savedToDB = false;

	/**
	 * The MRN row. It is either a read-only text row or an edit row with a barcode button. Lookups
	 * of R.id.editText in it are null-checked, because the text row has no edit box.
	 */
	private View m_subject;
	/**
	 * Set to true in onCreate below API 23. From API 23 it starts false and is set by the
	 * permission check and the permission result.
	 */
	private boolean m_allowAccessCamera = false;

	/**
	 * The overflow popup currently shown. It is set to null after each dismiss, so
	 * onUserInteraction only dismisses a popup that is still open.
	 */
	private PopupWindow mPopupWindow;
	private File m_currentImageFile = null;
	/**
	 * True between onResume and onPause. m_updatePatient and the missing-MRN toast only act while
	 * it is set.
	 */
	public boolean m_isShow = false;
	/**
	 * Read from the "startedActivity" extra, and 0 when the intent has no extras. finish compares
	 * it with the record view id.
	 */
	private int m_startedActivity = 0;
	/**
	 * Fixed in onCreate. When true, the MRN is shown as text and SaveEditViewTextToDB leaves
	 * mSUBJECTID untouched.
	 */
	private boolean m_isReadOnlyMRN = false;
	private ImageView m_ivRecorder = null;
	private ImageView m_ivOverflow = null;
	/**
	 * Profiling setting read in onCreate. It decides whether the toolbar button opens the recorder
	 * or sends the job.
	 */
	int m_profiling = 0;
	/**
	 * Allows the missing-MRN toast. onResume sets it and onPause clears it.
	 */
	private boolean m_needShowMsg;

	@SuppressLint("HandlerLeak")
	private Handler m_handler = new Handler();
	/**
	 * Runs on the handler's thread after a patient lookup. The refresh is skipped while the
	 * activity is not in the foreground.
	 */
	final Runnable m_updatePatient = new Runnable() {
		public void run() {
			if (m_isShow) {
				updatePatient();
			}
		}
	};

	/**
	 * Reads the patient record for the current MRN and fills the detail rows, or clears them all
	 * when no record exists. The address is built as "ADDRESS1 ADDRESS2,CITY,STATE ZIP", and a
	 * null field appears as the text "null" through string concatenation. It then toasts only when
	 * four things hold: the MRN is non-blank after trimming, the activity is shown, no record was
	 * found, and messages are allowed. For example, an MRN of "  " trims to empty, so it returns
	 * without a toast.
	 */
	private void setPatientName() {
		WsTablePatient patient = WsTablePatient
				.getPatientRecord(m_job.mSUBJECTID);
		if (patient == null) {
			m_patientName.setText("");
			m_p_dob.setText("");
			m_p_address.setText("");
			m_p_homephone.setText("");
			m_p_business_phone.setText("");
			m_p_ssn.setText("");
		} else {
			m_patientName.setText(String.format("%s, %s", patient.mLASTNAME,
					patient.mFIRSTNAME));
			m_p_dob.setText(WsConvert.parseJobRowDateTime(patient.mDATEOFBIRTH));
			m_p_address.setText(patient.mADDRESS1 + " " + patient.mADDRESS2
					+ "," + patient.mCITY + "," + patient.mSTATE + " "
					+ patient.mZIP);
			m_p_homephone.setText(patient.mHOMENUMBER);
			m_p_business_phone.setText(patient.mBUSINESSNUMBER);
			m_p_ssn.setText(patient.mSSN);
		}

		// Show a message when a non-blank MRN has no patient record
		String subject = m_job.mSUBJECTID;
		if (subject == null) {
			return;
		}
		if (subject != null) {
			subject = subject.trim();
		}
		if (subject != null && subject.length() < 1) {
			return;
		}

		if (m_isShow && patient == null && m_needShowMsg) {
			Toast.makeText(this,
					String.format("The MRN %s doesn't exist!", m_job.mSUBJECTID), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Any exception from setPatientName is swallowed. In that case the progress indicator is not
	 * hidden, because that call comes after it.
	 */
	private void updatePatient() {
		try {
			setPatientName();
			this.setProgressBarIndeterminateVisibility(false);
		} catch (Exception e) {

		}

	}

	/**
	 * Builds the same layout as LoadJobInfo, but on the main thread in onPostExecute. The
	 * background step produces nothing. m_jobProfile must be set before it runs, because
	 * onPostExecute dismisses the progress dialog through it.
	 */
	private class LoadingJobTask extends
			AsyncTask<WsTableDictation, Void, LinearLayout> {
		/**
		 * The activity whose DIALOG1_KEY dialog onPostExecute dismisses.
		 */
		public WsJobProfile m_jobProfile = null;

		@Override
		protected void onPostExecute(LinearLayout result) {
			createWorktypeSpinnerAdapters();
			createDeptSpinnerAdapters();

			m_llParent = createLinearLayout();

			CreateJobSections();

			m_loaded = true;
			m_savedToDB = false;

			m_sv.removeAllViews();
			m_sv.addView(m_llParent);

			setProgressBarIndeterminateVisibility(false);
			m_loadJobTask = null;

			m_jobProfile.dismissDialog(DIALOG1_KEY);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected LinearLayout doInBackground(WsTableDictation... j) {
			return null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Copies the on-screen edits into the job before the state is saved. Nothing is added to
		// the bundle itself.
		SaveEditViewTextToDB();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void finish() {

		// Saves the edits first so that the IsEmpty check below sees the current values.
		// MenuOnDraft, deleteJob and onActivityResult call super.finish directly, so they skip
		// this save and this deletion rule.
		SaveEditViewTextToDB();
		if (m_startedActivity != WsGlobal.WS_ACTIVITY_RECORDVIEW) {
			// Empty jobs are deleted unless this view was started by the recorder view.
			if (m_job.IsEmpty()) {
				WsAndroidMDDbAdapter.DeleteJob(m_job);
			}
		}

		if (m_loadJobTask != null) {
			// Cancels the unfinished layout task so its onPostExecute does not run after the
			// activity is gone.
			m_loadJobTask.cancel(true);
		}

		super.finish();

	}

	private LinearLayout createLinearLayout() {
		// Vertical layout filling the width and wrapping its height. It is used for the root and
		// for each section.
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return ll;
	}

	// Create the parent layout inside the scroll view
	private void CreateScrollView() {
		m_llParent = createLinearLayout();
		m_sv.addView(m_llParent);
	}

	/**
	 * Searches the current department's work types for the job's saved id and selects its
	 * position. This list is the one the adapter was filled from, so positions match. For example,
	 * a saved id of 7 in ids [3, 7, 9] selects position 1. When the id is absent, position 0 is
	 * selected and its id is written into the job. The list must have at least one entry, because
	 * get(0) is called.
	 */
	private void setJobTypeForSpinner() {

		ArrayList<WsTableWorktype> worktypOfCurrentDept = WsAndroidMDDbAdapter
				.getWorktypeOfDept();
		int index = -1;
		int savedWorktype = m_job.mWORKTYPE;

		for (int i = 0; i < worktypOfCurrentDept.size(); i++) {
			WsTableWorktype worktype = worktypOfCurrentDept.get(i);
			if (savedWorktype == worktype.mWTID) {
				index = i;
				break;
			}
		}

		if (index > -1) {
			m_spinner_jobtype.setSelection(index);

		} else {
			WsTableWorktype worktype = worktypOfCurrentDept.get(0);
			m_spinner_jobtype.setSelection(0);
			m_job.mWORKTYPE = worktype.mWTID;
		}
	}

	/**
	 * Same search over the author's departments. If the saved department is not in the list, the
	 * first department is selected and stored in mDEPARTMENT. An empty list makes get(0) throw.
	 */
	private void setDepartmentForSpinner() {
		ArrayList<WsTableDepartment> depts = WsAndroidMDDbAdapter
				.getDepartmentAuthor();
		int savedDepartment = m_job.mDEPARTMENT;
		int index = -1;
		for (int i = 0; i < depts.size(); i++) {
			WsTableDepartment dept = depts.get(i);
			if (savedDepartment == dept.mDEPTID) {
				index = i;
				break;
			}
		}
		if (index > -1) {
			m_spinner_dept.setSelection(index);
		} else {
			WsTableDepartment dept = depts.get(0);
			m_spinner_dept.setSelection(0);
			m_job.mDEPARTMENT = dept.mDEPTID;
		}

	}

	// Adds the Department/Worktype section with Priority and Doctor
	@SuppressLint("NewApi")
	private void AddWorktypeDeptSection(boolean readOnly) {
		// Stored so that CreateJobSections can add this section to the root after this method
		// returns.
		LinearLayout ll = createLinearLayout();
		m_llWorktypeDeptSection = ll;

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;

		// Dept spinner.
		view = mInflater.inflate(R.layout.tablerow_spinner, null);
		if (view != null) {
			m_spinner_dept = (Spinner) view.findViewById(R.id.rowspinner);
			m_spinner_dept.setAdapter(m_dept_adapter);
			// A user selection copies the department id into the job and rebuilds the work type
			// list for it.
			m_spinner_dept
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View v, int pos, long id) {
							DeptSelected();
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			m_spinner_dept.setPrompt("Choose department");
			// Read-only jobs show the spinner but cannot change it.
			m_spinner_dept.setEnabled(!readOnly);
		}
		TextView tv = (TextView) view.findViewById(R.id.txtLabel);
		if (tv != null) {
			tv.setText("Dept");
		}

		ll.addView(view);
		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// Work type spinner.
		view = mInflater.inflate(R.layout.tablerow_spinner, null);
		if (view != null) {
			m_spinner_jobtype = (Spinner) view.findViewById(R.id.rowspinner);
			m_spinner_jobtype.setAdapter(m_jobtype_adapter);
			// A user selection copies the matching work type id into the job.
			m_spinner_jobtype
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View v, int pos, long id) {
							JobTypeSelected();
						}

						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
			m_spinner_jobtype.setPrompt("Choose work type");
			m_spinner_jobtype.setEnabled(!readOnly);
		}
		tv = (TextView) view.findViewById(R.id.txtLabel);
		if (tv != null) {
			tv.setText("Work type");
		}

		ll.addView(view);
		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// Priority toggle.

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The Switch row is used only from API 21 upward. A priority of 1 shows as checked and
			// any other value as unchecked.
			view = mInflater.inflate(R.layout.tablerow_togglebutton, null);
			tv = (TextView) view.findViewById(R.id.txtLabel);
			if (tv != null) {
				tv.setText("Priority");
			}
			m_button_priority = (Switch) view
					.findViewById(R.id.tablerow_switch);
			m_button_priority.setChecked(m_job.mPRIORITY == 1);
			m_button_priority.setEnabled(!readOnly);
			ll.addView(view);
		} else {
			view = mInflater.inflate(R.layout.tablerow_togglebutton2, null);
			tv = (TextView) view.findViewById(R.id.txtLabel);
			if (tv != null) {
				tv.setText("Priority");
			}
			ToggleButton button = (ToggleButton) view
					.findViewById(R.id.tablerow_switch);
			// Clears the button's label and its on and off texts, so the toggle shows no text
			// beside the "Priority" label.
			button.setText(null);
			button.setTextOn(null);
			button.setTextOff(null);
			button.setChecked(m_job.mPRIORITY == 1);
			button.setEnabled(!readOnly);
			if (readOnly) {
				// The disabled toggle is dimmed to 40% opacity when read-only.
				button.setAlpha((float) 0.4);
			}
			m_button_priority_toggle = button;
			ll.addView(view);
		}

		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// Doctors TextView
		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("Doctor");

		// Looks up the job's alternate author first. When that finds nothing, it uses the doctor
		// id stored in settings, parsed with a default of 0. The value is shown as "NAME
		// (DOCTORID)", for example "Smith (12)", or "Unknown" when neither lookup finds a doctor.
		WsTableDoctor doctor = WsAndroidMDDbAdapter
				.getWsTableDoctor(m_job.mALTERNATEAUTHORID);
		tv = (TextView) view.findViewById(R.id.txtValue);
		if (doctor != null) {
			tv.setText(doctor.mNAME + " (" + doctor.mDOCTORID + ")");
		} else {
			// Fall back to the default doctor from settings
			doctor = WsAndroidMDDbAdapter.getWsTableDoctor(WsConvert.parseInt(
					WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID).mSettingValue, 0));
			if (doctor != null) {
				tv.setText(doctor.mNAME + " (" + doctor.mDOCTORID + ")");
			} else {
				tv.setText("Unknown");
			}
		}

		ll.addView(view);
	}

	// Adds the patient information section so the user can enter a new MRN if
	// applicable and confirm
	// the name of the patient being entered
	private void AddPatientInfoSection(boolean readOnly) {
		LinearLayout ll = createLinearLayout();
		m_llPatientSection = ll;

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		TextView tv;

		// The MRN cannot be edited here, so it is shown as plain text with no context menu and no
		// barcode button.
		if (m_isReadOnlyMRN) {
			// A read-only field for displaying the MRN.
			view = mInflater.inflate(R.layout.tablerow_text_textview, null);
			m_subject = view;
			tv = (TextView) m_subject.findViewById(R.id.txtValue);
			if (tv != null) {
				tv.setText(m_job.mSUBJECTID);
			}
		} else {
			// An edit box for displaying and entering the MRN of the job.
			view = mInflater.inflate(R.layout.tablerow_users_input, null);
			m_subject = view;
			EditText editText = (EditText) m_subject
					.findViewById(R.id.editText);
			if (editText != null) {
				editText.setText(m_job.mSUBJECTID);
				// The long-press menu on the edit box offers "Scan barcode", which
				// onCreateContextMenu builds.
				registerForContextMenu(editText);
			}

			Button btBarcode = (Button) m_subject.findViewById(R.id.btbarcode);
			if (btBarcode != null) {
				// The button is enabled only when the application reports that the scanner is
				// available.
				btBarcode.setEnabled(WsAndroidMDApplication.mZXingAvaialbe);
				btBarcode.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Remembers which edit box should receive the scanned text when
						// onActivityResult runs.
						m_barcodeEditBox = editText;
						OnMenuScan();
					}
				});
			}
		}

		tv = (TextView) m_subject.findViewById(R.id.txtLabel);
		// The label text comes from the application setting, not a fixed string.
		tv.setText(WsAndroidMDApplication.mPattientLabel);

		ll.addView(m_subject);
		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// Patient Name
		WsTablePatient patient = WsTablePatient
				.getPatientRecord(m_job.mSUBJECTID);
		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("Name");
		tv = (TextView) view.findViewById(R.id.txtValue);
		// Each value view is kept in a field so that setPatientName can refresh it after a lookup
		// without rebuilding the section.
		m_patientName = tv;
		if (patient != null) {
			tv.setText(patient.mLASTNAME + ", " + patient.mFIRSTNAME);
		} else {
			tv.setText("");
		}
		ll.addView(view);

		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// DOB
		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("DOB");
		tv = (TextView) view.findViewById(R.id.txtValue);
		m_p_dob = tv;
		if (patient != null) {
			tv.setText(WsConvert.parseJobRowDateTime(patient.mDATEOFBIRTH));
		} else {
			tv.setText("");
		}
		ll.addView(view);

		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// Patient Address
		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("Address");
		tv = (TextView) view.findViewById(R.id.txtValue);
		m_p_address = tv;
		if (patient != null) {
			tv.setText(patient.mADDRESS1 + " " + patient.mADDRESS2 + ","
					+ patient.mCITY + "," + patient.mSTATE + " "
					+ patient.mZIP);
		} else {
			tv.setText("");
		}
		ll.addView(view);

		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// Patient HomePhone
		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("Home phone");

		tv = (TextView) view.findViewById(R.id.txtValue);
		m_p_homephone = tv;
		if (patient != null) {
			tv.setText(patient.mHOMENUMBER);
		} else {
			tv.setText("");
		}
		ll.addView(view);

		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// Patient Business Phone
		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("Business phone");

		tv = (TextView) view.findViewById(R.id.txtValue);
		m_p_business_phone = tv;
		if (patient != null) {
			tv.setText(patient.mBUSINESSNUMBER);
		} else {
			tv.setText("");
		}
		ll.addView(view);

		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		// Patient SSN
		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("SSN");

		tv = (TextView) view.findViewById(R.id.txtValue);
		m_p_ssn = tv;
		if (patient != null) {
			tv.setText(patient.mSSN);
		} else {
			tv.setText("");
		}
		ll.addView(view);
	}

	// Adds the job info section with audio length, create time, job numbers
	// and upload details
	private void AddJobInfoSection(boolean readOnly) {
		// The job's audio length, creation time and local row id are always shown. Rows for upload
		// time, last upload result and server job number are added only when their data exists.
		LinearLayout ll = createLinearLayout();
		m_llJobInfoSection = ll;

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		TextView tv;

		// Audio length TextView
		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("Audio length");
		tv = (TextView) view.findViewById(R.id.txtValue);
		// Converts the recorded length in milliseconds into display text.
		tv.setText(WsConvert.ConvertTimeString(m_job.mTIME_MS));

		ll.addView(view);
		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("Create time");
		tv = (TextView) view.findViewById(R.id.txtValue);
		if (m_job.mCREATION != null) {
			tv.setText(WsConvert.parseJobCreateDateTime(m_job.mCREATION));
		} else {
			tv.setText("");
		}

		ll.addView(view);
		view = mInflater.inflate(R.layout.view_divider, null);
		ll.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 2));

		view = mInflater.inflate(R.layout.tablerow_text_textview, null);
		tv = (TextView) view.findViewById(R.id.txtLabel);
		tv.setText("Local Job No");
		tv = (TextView) view.findViewById(R.id.txtValue);
		tv.setText(String.valueOf(m_job.mRowid));
		ll.addView(view);

		// The upload time row appears only after the job has a synced date.
		if (m_job.mSyncedDate != null) {
			view = mInflater.inflate(R.layout.view_divider, null);
			ll.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 2));

			view = mInflater.inflate(R.layout.tablerow_text_textview, null);
			tv = (TextView) view.findViewById(R.id.txtLabel);
			tv.setText("Upload time");
			tv = (TextView) view.findViewById(R.id.txtValue);
			tv.setText(WsConvert.parseJobCreateDateTime(m_job.mSyncedDate));
			ll.addView(view);
		}

		// The last upload result is shown only for jobs in the outbox whose return code has been
		// set.
		if (m_job.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX
				&& m_job.mUploadRetCode != WsGlobal.WS_JOB_UPLOAD_RETCODE_UNDEFINED) {
			view = mInflater.inflate(R.layout.view_divider, null);
			ll.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 2));

			view = mInflater.inflate(R.layout.tablerow_text_textview, null);
			tv = (TextView) view.findViewById(R.id.txtLabel);
			tv.setText("Last upload result");
			tv = (TextView) view.findViewById(R.id.txtValue);
			tv.setText(WsGlobal.getUploadRetCodeString(m_job.mUploadRetCode));
			ll.addView(view);
		}

		// The server job number is shown only when positive. A value of 0 or below means no server
		// number is displayed.
		if (m_job.mSERVERDICTID > 0) {
			view = mInflater.inflate(R.layout.view_divider, null);
			ll.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 2));

			view = mInflater.inflate(R.layout.tablerow_text_textview, null);
			tv = (TextView) view.findViewById(R.id.txtLabel);
			tv.setText("Server job number");
			tv = (TextView) view.findViewById(R.id.txtValue);
			tv.setText(String.valueOf(m_job.mSERVERDICTID));
			ll.addView(view);
		}
	}

	// Add the job information sections
	private void CreateJobSections() {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		// Add the Worktype/Department section
		AddWorktypeDeptSection(m_job.isReadOnly());
		m_llParent.addView(m_llWorktypeDeptSection);
		view = mInflater.inflate(R.layout.view_divider2, null);
		m_llParent.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Add the patient information section
		AddPatientInfoSection(m_job.isReadOnly());
		m_llParent.addView(m_llPatientSection);
		view = mInflater.inflate(R.layout.view_divider2, null);
		m_llParent.addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Add the job info section
		AddJobInfoSection(m_job.isReadOnly());
		m_llParent.addView(m_llJobInfoSection);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Only DIALOG1_KEY produces a dialog. Any other id returns null.
		switch (id) {
		case DIALOG1_KEY:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Please wait while loading...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// Kept so that onPause can hide the dialog.
			m_execDialog = progressDialog;
			return progressDialog;
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The camera permission flag starts false from API 23. The scan path then asks for the
		// permission at runtime on first use.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Handle accessing android.permission.CAMERA
			m_allowAccessCamera = false;
		} else {
			// On earlier versions, requesting android.permission.CAMERA permission will not show prompt message, 
			// so no need to requesting the permission before start barcode scan.
			m_allowAccessCamera = true;
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_startedActivity = extras.getInt("startedActivity");
		}

		m_job = ((WsAndroidMDApplication) this.getApplication()).mJob;
		m_profiling = WsAndroidMDDbAdapter.getWsTableSettingProfiling();
		// The MRN is locked when the job is read-only, is tied to a visit or census entry, or was
		// created from a source object.
		m_isReadOnlyMRN = m_job.isReadOnly() || m_job.mVISITID != 0
				|| m_job.mCENSUSID != 0 || m_job.sourceObj != null;

		m_loaded = false;

		// Android requires window features to be requested before setContentView, so these calls
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Loads the work types for the job's department before the adapters are built from that
		// list.
		WsAndroidMDDbAdapter.setWorktypeForDept(m_job.mDEPARTMENT);

		setContentView(R.layout.jobprofile);
		m_sv = (ScrollView) findViewById(R.id.jobScrollViewID);
		// Needs m_profiling and m_job, which are both set above.
		AddToolbarButtons();
		this.setProgressBarIndeterminateVisibility(true);

		LoadJobInfo();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * Builds the adapters and the three sections synchronously on the main thread, then swaps them
	 * into the scroll view. m_loaded is set only after the sections exist, so selection callbacks
	 * fired while building are ignored. The saved spinner selections are applied later, in
	 * onStart.
	 */
	private void LoadJobInfo() {
		createWorktypeSpinnerAdapters();

		createDeptSpinnerAdapters();

		m_llParent = createLinearLayout();

		CreateJobSections();

		m_loaded = true;
		m_savedToDB = false;

		m_sv.removeAllViews();
		m_sv.addView(m_llParent);

		setProgressBarIndeterminateVisibility(false);
		m_loadJobTask = null;

	}

	@Override
	protected void onResume() {
		// Clears the save guard so that the next save writes again, and registers this activity as
		// the application's top activity.
		WsAndroidMDApplication.ResetCanDispatchEvent();
		super.onResume();

		m_isShow = true;
		m_needShowMsg = true;
		m_savedToDB = false;
		WsAndroidMDApplication.mTopActivity = this;
		WsAndroidMDApplication.mActiveJobAdapter = null;
		// Reloads the MRN edit box from the job, because the job may have changed while another
		// activity was in front. The null check skips the read-only MRN row, which has no edit
		// box.
		if (m_subject != null && !m_job.isReadOnly()) {
			EditText editText = (EditText) m_subject
					.findViewById(R.id.editText);
			if (editText != null) {
				editText.setText(m_job.mSUBJECTID);
				editText.setHint(WsAndroidMDApplication.mPattientLabel);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		((WsAndroidMDApplication) getApplication())
				.ApplicationActivityOnStart();
		WsAndroidMDApplication.mTopActivity = this;
		WsAndroidMDApplication.SetLastActivityDateTime();

		// Runs on every start, so returning from another activity selects the job's current work
		// type and department again.
		setJobTypeForSpinner();
		setDepartmentForSpinner();
	}

	@Override
	protected void onStop() {
		super.onStop();
		((WsAndroidMDApplication) getApplication())
				.saveApplicationForegroundState();
	}

	@Override
	protected void onPause() {
		// Hides, rather than dismisses, the loading dialog while paused.
		if (m_execDialog != null) {
			m_execDialog.hide();
		}
		// Stops the missing-MRN toast and the patient refresh until the activity resumes.
		m_needShowMsg = false;
		m_isShow = false;
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Only the camera request code is handled. A grant does not start the scan itself; the
		// user has to start it again.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_CAMERA: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				m_allowAccessCamera = true;
			} else {
				m_allowAccessCamera = false;
			}
			return;
		}
		}
	}

	private void AddToolbarButtons() {
		// Add the Recording/Send button
		View bt=findViewById(R.id.btRecording);
		// The button shows a microphone icon when profiling comes before recording, and a send
		// icon otherwise. The click handler on the parent layout follows the same choice.
		ImageView iv = (ImageView)bt;
		if (m_profiling == WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
			iv.setImageResource(R.drawable.new_microphone);
		} else {
			iv.setImageResource(R.drawable.new_send);
		}
		m_ivRecorder = iv;

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.btRecordingParent);
		rl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (m_profiling == WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
					MenuOnRecordingView();
				} else {
					MenuOnSend();
				}
			}
		});

		// In send mode, a read-only job has its button removed from the toolbar.
		if (m_profiling != WsGlobal.WS_PROFILING_PRIOR_RECORDING && m_job.isReadOnly()) {
			// Hide Recording/Send button if profiling job is not allowed.
			ViewGroup l = (ViewGroup) rl.getParent();
			l.removeView(rl);
		}

		// Add the Back button
		rl = (RelativeLayout) findViewById(R.id.btBackParent);
		rl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Add the Overflow button
		rl = (RelativeLayout) findViewById(R.id.btOverflowParent);
		rl.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				OnOverflowClicked();
			}
		});
		// Kept so that ShowPopupWindowMenu can place the popup under this button.
		m_ivOverflow = (ImageView) findViewById(R.id.btOverflow);
	}

	private void OnOverflowClicked() {

		ShowPopupWindowMenu();
	}

	/**
	 * Builds a new popup on each click. The delete item is always wired. Read-only jobs lose the
	 * draft item and its separator. Each item dismisses the popup and clears mPopupWindow before
	 * it acts.
	 */
	private void ShowPopupWindowMenu() {
		// Initialize a new instance of LayoutInflater service
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate the custom layout/view
		View customView = inflater.inflate(R.layout.pop_jobprofile_menu, null);

		/*
		 * public PopupWindow (View contentView, int width, int height)
		 * Create a new non focusable popup window which can display the
		 * contentView. The dimension of the window must be passed to this
		 * constructor. The popup does not provide any background. This should
		 * be handled by the content view.
		 * Parameters
		 * contentView : the popup's content
		 * width : the popup's width
		 * height : the popup's height
		 */
		mPopupWindow = new PopupWindow(customView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Set an elevation value for popup window
		// Call requires API level 21
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mPopupWindow.setElevation(5.0f);
		}

		LinearLayout ll = (LinearLayout) customView
				.findViewById(R.id.action_delete);
		if (ll != null) {
			ll.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					MenuOnDelete();
				}
			});
		}

		ll = (LinearLayout) customView.findViewById(R.id.action_jobDraft);
		if (ll != null) {
			if (m_job.isReadOnly()) {
				// Read-only jobs have no draft action.
				ViewGroup l = (ViewGroup) ll.getParent();
				l.removeView(ll);

				ll = (LinearLayout) customView.findViewById(R.id.jobdraft_seperator);
				if (ll != null) {
					l = (ViewGroup) ll.getParent();
					l.removeView(ll);
				}
			} else {
				ll.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mPopupWindow.dismiss();
						mPopupWindow = null;
						MenuOnDraft();
					}
				});
			}
		}

		// Show the popup below the overflow button, aligned to the right
		int[] location = new int[2];
		// The popup is placed at the button's bottom edge in window coordinates, aligned to the
		// right. For example, a button at y = 48 with height 56 places the popup top at y = 104.
		m_ivOverflow.getLocationInWindow(location);
		int h = m_ivOverflow.getHeight();
		mPopupWindow.showAtLocation(m_ivOverflow, Gravity.TOP | Gravity.RIGHT,
				0, h + location[1]);
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise it starts the system
	 * request and returns false, and the answer arrives later in onRequestPermissionsResult.
	 */
	private boolean RequesAppPermission(String permission,
			final int requestCode) {
		int permissionCheck = ActivityCompat
				.checkSelfPermission(this, permission);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			String[] permissions = { permission };
			ActivityCompat.requestPermissions(this, permissions, requestCode);
			return false;
		}
		return true;
	}

	private void OnMenuScan() {
		// Without the permission, the first tap only asks for it and returns. Scanning starts on a
		// later tap once access is granted.
		if (m_allowAccessCamera == false) {
			m_allowAccessCamera = RequesAppPermission(
					Manifest.permission.CAMERA, MY_PERMISSIONS_REQUEST_CAMERA);
			if (m_allowAccessCamera == false) {
				return;
			}
		}
		
		// Launches the external scanner with the barcode request code, through the overridden
		// startActivityForResult. The result arrives in onActivityResult.
		Intent i = new Intent("com.google.zxing.client.android.SCAN");
		startActivityForResult(i, WsGlobal.WS_ACTIVITY_BARCODE_SCAN);
	}

	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.barcodescanid:
			OnMenuScan();
			// Starts the scan and returns false after it.
			return false;
		}
		return super.onContextItemSelected(item);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Read-only jobs get no context menu items.
		if (m_job.isReadOnly()) {
			return;
		}

		menu.setHeaderTitle(getText(R.string.app_fullname));
		// Uses an exact class comparison. Any other view, including an EditText subclass, clears
		// m_barcodeEditBox and gets no scan item.
		if (v.getClass() == EditText.class) {
			boolean zXingAvailable = WsAndroidMDApplication.mZXingAvaialbe;
			m_barcodeEditBox = (EditText) v;
			MenuItem menuItem0 = menu.add(0, R.id.barcodescanid, 0,
					"Scan barcode");
			menuItem0.setEnabled(zXingAvailable);
		} else {
			m_barcodeEditBox = null;
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Saves the edits, reports a draft result and deletes the job if it is empty. It then calls
	 * super.finish, so the record-view exception in the overridden finish does not apply here: an
	 * empty job is deleted however this activity was started.
	 */
	private void MenuOnDraft() {
		SaveEditViewTextToDB();
		setResult(WsGlobal.WS_ACTIVITY_RESULT_DRAFT, null);
		if (m_job.IsEmpty()) {
			WsAndroidMDDbAdapter.DeleteJob(m_job);
		}
		super.finish();
	}

	private void sendJob() {
		// Only editable jobs are saved and moved to the outbox. Tables are synced before jobs are
		// uploaded. A read-only job just returns the send result.
		if (!m_job.isReadOnly()) {
			// Save job profile changes.
			SaveEditViewTextToDB();

			WsAndroidMDDbAdapter.UpdateJobStatusQueue(m_job, WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX);
			WsAndroidMDApplication.mSyncWithServe
					.SyncTablesAndUploadJobs(); // Sync tables before upload
												// job.
		}

		setResult(WsGlobal.WS_ACTIVITY_RESULT_SEND, null);
		// Goes through the overridden finish. Its save is skipped because m_savedToDB is already
		// true, but its empty-job check still runs.
		finish();
	}

	private boolean canSend() {
		// The recorded length must be strictly greater than the minimum, so a job of exactly the
		// minimum cannot be sent.
		if (m_job.mTIME_MS > WsGlobal.WS_JOB_MINIMUM_JOB_LENGTH) {
			return true;
		}

		return false;
	}

	private void MenuOnSend() {
		// Read-only jobs skip both the length check and the confirmation.
		if (m_job.isReadOnly()) {
			sendJob();
			return;
		}

		if (!canSend()) {
			WsAndroidMDApplication
					.createDialogOKAlert(this,
							(String) getText(R.string.app_fullname),
							"No dictation has been recorded.").show();
			return;
		}

		// Asks for confirmation only when the setting requires it. Otherwise the job is sent at
		// once.
		if (WsAndroidMDDbAdapter.confirmEndJob()) {
			WsAndroidMDApplication
					.createDialogOKCancelAlert(this,
							(String) getText(R.string.app_fullname),
							"Send current job.", "Send", "Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									sendJob();
								}
							}, null).show();
		} else {
			sendJob();
		}
	}

	// Create a new job from the same source object
	private void MenuOnNewJob() {
		// Creates and inserts a job from the same source object. Its MRN is editable only when
		// there is no source. The new job is added to the draft list and handed to the application
		// as mStartNewJob. A schedule or census source, matched by exact class, flags that list
		// for reload. The current job then finishes as a draft.
		WsTableDictation newJob = WsAndroidMDDbAdapter.createANewJob((WsTable) m_job.sourceObj);
		newJob.mrnEditable = m_job.sourceObj == null;
		newJob.mNewJob = true;
		newJob.Insert();
		WsAndroidMDDbAdapter.getDictationDraft().add(newJob);
		((WsAndroidMDApplication) this.getApplication()).mStartNewJob = newJob;

		if (m_job.sourceObj != null) {
			if (m_job.sourceObj.getClass().equals(WsTableSchedule.class)) {
				WsAndroidMDApplication.mNeedReloadScheduleJobs.set(true);
			} else if (m_job.sourceObj.getClass().equals(WsTableCensus.class)) {
				WsAndroidMDApplication.mNeedReloadCensusJobs.set(true);
			}
		}

		MenuOnDraft();
	}

	/**
	 * Deletes the job and calls super.finish, so no edits are saved first.
	 */
	private void deleteJob(){
		WsAndroidMDDbAdapter.DeleteJob(m_job);
		setResult(WsGlobal.WS_ACTIVITY_RESULT_DELETE, null);
		super.finish();		
	}
	
	private void MenuOnDelete() {
		// Same confirm-or-act pattern as MenuOnSend, controlled by the delete confirmation
		// setting.
		if (WsAndroidMDDbAdapter.confirmDeleteJob()) {
			WsAndroidMDApplication
					.createDialogOKCancelAlert(this,
							(String) getText(R.string.app_fullname),
							"Delete current job.", "Delete", "Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									deleteJob();
								}
							}, null).show();
		} else {
			deleteJob();
		}
	}

	private void MenuOnRecordingView() {
		// Saves first, so the recorder sees the current profile values. The recorder's result code
		// is handled in onActivityResult.
		SaveEditViewTextToDB();
		Intent i = new Intent();
		i.setClass(this, WsNewRecordView.class);
		this.startActivityForResult(i, WsGlobal.WS_ACTIVITY_RECORDVIEW);
	}

	private void createWorktypeSpinnerAdapters() {
		// Reloads the work types for the current department, then adds their descriptions in list
		// order. Spinner position i therefore maps to entry i of getWorktypeOfDept, which the
		// selection and save code rely on.
		WsAndroidMDDbAdapter.setWorktypeForDept(m_job.mDEPARTMENT);

		m_jobtype_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		m_jobtype_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ArrayList<WsTableWorktype> worktypOfCurrentDept = WsAndroidMDDbAdapter.getWorktypeOfDept();
		for (int i = 0; i < worktypOfCurrentDept.size(); i++) {
			WsTableWorktype worktype = worktypOfCurrentDept.get(i);
			m_jobtype_adapter.add(worktype.mWTDESC);
		}
	}

	private void createDeptSpinnerAdapters() {
		// Descriptions are added in the order of getDepartmentAuthor, so spinner position i maps
		// to entry i of that list.
		m_dept_adapter = new ArrayAdapter<String>(this, R.layout.spinner_item);
		m_dept_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ArrayList<WsTableDepartment> depts = WsAndroidMDDbAdapter
				.getDepartmentAuthor();
		for (int i = 0; i < depts.size(); i++) {
			WsTableDepartment dept = depts.get(i);
			m_dept_adapter.add(dept.mDEPTDESC);
		}
	}

	public void JobTypeSelected() {
		if (!m_loaded) {
			return;
		}
		// Maps the selected position back to the work type list, which must still match the
		// adapter contents.
		int pos = m_spinner_jobtype.getSelectedItemPosition();

		WsTableWorktype worktype = WsAndroidMDDbAdapter.getWorktypeOfDept().get(
				pos);
		m_job.mWORKTYPE = worktype.mWTID;

		m_jobtype_adapter.notifyDataSetChanged();
	}

	public void DeptSelected() {
		if (!m_loaded) {
			return;
		}
		// Stores the new department and then reloads the work types that belong to it. The work
		// type spinner must then be refilled to match.
		int pos = m_spinner_dept.getSelectedItemPosition();
		WsTableDepartment dept = WsAndroidMDDbAdapter.getDepartmentAuthor().get(
				pos);
		m_job.mDEPARTMENT = dept.mDEPTID;
		m_dept_adapter.notifyDataSetChanged();

		WsAndroidMDDbAdapter.setWorktypeForDept(m_job.mDEPARTMENT);
		ResetWorktypeAdapterForDept();
	}

	/**
	 * Refills the work type adapter from the new department's list. It keeps the saved work type
	 * if that list contains it, and otherwise takes the first. For example, a saved id of 7 with
	 * new ids [4, 5] selects position 0 and stores 4 in the job.
	 */
	private void ResetWorktypeAdapterForDept() {
		ArrayList<WsTableWorktype> worktypOfCurrentDept = WsAndroidMDDbAdapter
				.getWorktypeOfDept();

		m_jobtype_adapter.clear();
		for (int i = 0; i < worktypOfCurrentDept.size(); i++) {
			WsTableWorktype worktype = worktypOfCurrentDept.get(i);
			m_jobtype_adapter.add(worktype.mWTDESC);
		}

		int index = -1;
		int savedWorktype = m_job.mWORKTYPE;
		for (int i = 0; i < worktypOfCurrentDept.size(); i++) {
			WsTableWorktype worktype = worktypOfCurrentDept.get(i);
			if (savedWorktype == worktype.mWTID) {
				index = i;
				break;
			}
		}

		if (m_jobtype_adapter == null) {
			return;
		}
		if (index > -1) {
			m_spinner_jobtype.setSelection(index);
		} else {
			WsTableWorktype worktype = worktypOfCurrentDept.get(0);
			m_job.mWORKTYPE = worktype.mWTID;
			m_spinner_jobtype.setSelection(0);
		}
	}

	/**
	 * Returns null for null input and the trimmed text otherwise. For example, " 123 " becomes
	 * "123".
	 */
	private String getTrimmedText(String input) {
		if (input == null) {
			return null;
		}

		try {
			return input.trim();
		} catch (Exception err) {

		}
		return null;
	}

	/**
	 * Copies the spinner positions, the MRN (unless locked) and the priority into the job, then
	 * calls Dehydrate and updates the schedule or census status. Any exception stops the remaining
	 * steps silently. m_savedToDB is still set to true afterwards, so repeat calls do nothing
	 * until the guard is reset.
	 */
	private void SaveEditViewTextToDB() {
		if (m_savedToDB) {
			return;
		}
		if (m_job.isReadOnly()) {
			return;
		}

		try {

			int pos = m_spinner_jobtype.getSelectedItemPosition();
			WsTableWorktype worktype = WsAndroidMDDbAdapter.getWorktypeOfDept()
					.get(pos);
			m_job.mWORKTYPE = worktype.mWTID;

			pos = m_spinner_dept.getSelectedItemPosition();
			WsTableDepartment dept = WsAndroidMDDbAdapter.getDepartmentAuthor()
					.get(pos);
			m_job.mDEPARTMENT = dept.mDEPTID;

			// An empty edit box stores an empty string after trimming.
			if (!m_isReadOnlyMRN) {
				// Non readonly, retrieving MRN from the edit box
				EditText editText = (EditText) m_subject
						.findViewById(R.id.editText);
				if (editText != null) {
					m_job.mSUBJECTID = getTrimmedText(editText.getText()
							.toString());
				} else {
					m_job.mSUBJECTID = "";
				}
			}

			// A non-null toggle means the layout for API levels below 21 was built. Otherwise the
			// Switch holds the priority.
			if (m_button_priority_toggle != null) {
				if (m_button_priority_toggle.isChecked()) {
					m_job.mPRIORITY = 1;
				} else {
					m_job.mPRIORITY = 0;
				}
			} else if (m_button_priority.isChecked()) {
				m_job.mPRIORITY = 1;
			} else {
				m_job.mPRIORITY = 0;
			}
			m_job.Dehydrate();
			WsAndroidMDDbAdapter.UpdateScheduleCensusStatus(m_job);
		} catch (Exception err) {
		}
		m_savedToDB = true;
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Dismiss popup window menu.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		WsAndroidMDApplication.SetLastActivityDateTime();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Clears the save guard because a returning activity may have changed the job.
			m_savedToDB = false;
			// Draft, new dictation, send and delete results from the recorder close this profile
			// through super.finish. That skips the save and the empty-job deletion. Any other
			// result keeps the profile open.
			if (requestCode == WsGlobal.WS_ACTIVITY_RECORDVIEW) {
				if (resultCode == WsGlobal.WS_ACTIVITY_RESULT_DRAFT) {
					super.finish();
				} else if (resultCode == WsGlobal.WS_ACTIVITY_RESULT_CREATE_NEW_DICTATION) {
					super.finish();
				} else if (resultCode == WsGlobal.WS_ACTIVITY_RESULT_SEND) {
					super.finish();
				} else if (resultCode == WsGlobal.WS_ACTIVITY_RESULT_DELETE) {
					super.finish();
				}
				return;
			}
			if (requestCode == WsGlobal.WS_ACTIVITY_BARCODE_SCAN) {
				if (resultCode == RESULT_OK) {
					// get the Intent's extra data
					String contents = data.getStringExtra("SCAN_RESULT");
					m_job.mSUBJECTID = contents;
					m_barcodeEditBox.setText(m_job.mSUBJECTID);
					getRequiredPatient();
				}
				return;
			}
		} catch (Exception err) {

		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every activity started from here, the scanner included, carries this extra. The started
		// activity can read it to see where it came from.
		intent.putExtra("startedActivity", WsGlobal.WS_ACTIVITY_JOBPROFILE);
		super.startActivityForResult(intent, requestCode);

	}

	/**
	 * Re-reads the MRN from the edit box and trims it, then shows the progress indicator. The
	 * lookup runs on a new thread so the database and network calls stay off the UI thread.
	 */
	private void getRequiredPatient() {
		EditText editText = (EditText) m_subject.findViewById(R.id.editText);
		if (editText != null) {
			m_job.mSUBJECTID = getTrimmedText(editText.getText().toString());
		} else {
			m_job.mSUBJECTID = "";
		}

		this.setProgressBarIndeterminateVisibility(true);

		Runnable task = new Runnable() {
			public void run() {
				try {

					GetRequiredPatientThread();
				} catch (Exception e) {
				}
			}
		};

		new Thread(task, "getRequiredPatient").start();
	}

	/**
	 * When the patient is found locally, nothing is fetched. Otherwise the patient is requested
	 * from the web service by MRN. The finally block posts m_updatePatient in every case,
	 * including early return and exceptions, so the fields refresh and the indicator is hidden on
	 * the UI thread.
	 */
	private void GetRequiredPatientThread() {
		try {
			WsTablePatient mTP = WsTablePatient
					.getPatientRecord(m_job.mSUBJECTID);
			if (mTP != null) {
				// A patient record obtained from local repository.
				return;
			}

			WsMobService.GetPatients3(1,
					null, null, m_job.mSUBJECTID, null, true);
		} catch (Exception e) {
		} finally {
			m_handler.post(m_updatePatient);
		}
	}
}
