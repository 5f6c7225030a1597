/*
 * Runs the screen that records, plays back and edits one dictation job, which it takes from the
 * application object, along with the job's type, subject key field and its send, draft, delete and
 * profile actions. onCreate saves the device audio routing, builds a WsPCMAudioController for the
 * job, wires the views in GetControlID and loads the job fields; onStart fills the job type
 * spinner and asks for missing permissions. Record and play clicks toggle the controller, which
 * reports back through setAudioButtonState and the progress callbacks to refresh buttons and time
 * labels. A command that arrives while audio is active is parked in m_processingCommand, the audio
 * is stopped, and setAudioButtonState replays the command afterwards. Closing paths such as
 * finish, draft and new dictation release the controller and restore the saved audio mode.
 */
package com.lorvavo.wsandroidmd.audioview;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.bramero.switchled.SwitchLed;
import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.audio.WsPCMAudioController;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.database.WsTableWorktype;
import com.lorvavo.wsandroidmd.jobview.WsJobProfile;
import com.lorvavo.wsandroidmd.rootview.WsRootView;

import java.util.ArrayList;

/**
 * Inherits mAudioStatusChanged and the status and progress callbacks it overrides from
 * WsAudioViewBase, and is also the listener of its own seek bar.
 */
public class WsNewRecordView extends WsAudioViewBase implements
		SeekBar.OnSeekBarChangeListener {
	public interface OnCompleteListener {

		public abstract void onComplete();
	}

	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them to tell a
	 * profile result from a barcode scan result.
	 */
	private final int ACTIVITY_JOB_PROFILE_VIEW = 0;
	private final int ACTIVITY_BARCODE_SCAN_VIEW = 1;

	/**
	 * Permission request codes; onRequestPermissionsResult handles 1, 3 and 4, so the result for
	 * MODIFY_AUDIO_SETTINGS leaves every flag unchanged.
	 */
	private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 1;
	private static final int MY_PERMISSIONS_MODIFY_AUDIO_SETTINGS = 2;
	private static final int MY_PERMISSIONS_REQUEST_ACCESS_STORAGE = 3;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;

	private ArrayAdapter<WsTableWorktype> m_jobtype_adapter = null;
	private Spinner m_spinner_jobtype = null;
	private WsSeekBar m_seekbar = null;
	private ImageView m_ivInsertOverwrite = null;
	private TextView m_lbInsertOverwrite = null;
	private ImageView m_ivSpeaker = null;
	private Button m_ivRecorder = null;
	private ImageButton m_ivPlay = null;
	private ImageButton m_ivRewind = null;
	private ImageButton m_ivForward = null;
	RelativeLayout m_llInsertParent = null;
	RelativeLayout m_llSpeakerParent = null;
	RelativeLayout m_llBarcodeScanner = null;
	private RelativeLayout m_ivBack = null;
	private ImageView m_ivOverflow = null;
	private RelativeLayout m_ivSend = null;
	private RelativeLayout m_rlOverflow = null;
	private LinearLayout m_llTop = null;
	private TextView m_lbRecording = null;
	private TextView m_textPosition;
	private TextView m_textTotalSeconds;

	/**
	 * Set optimistically when the record button is clicked, then overwritten from the controller's
	 * real status in setAudioButtonState.
	 */
	private boolean m_recording = false;
	private boolean m_play = false;
	private boolean m_repeatForRewindButton = false;
	private boolean m_bPriorRecording = false;
	private boolean m_isMRNNumberEnabled = false;
	/**
	 * Cached permission grants; recording, saving and scanning return early while the matching
	 * flag is false.
	 */
	private boolean m_allowRecording = false;
	private boolean m_allowAccessStorage = false;
	private boolean m_allowAccessCamera = false;

	private TextView m_tvRecordViewTitle;
	private EditText m_editSubject;
	private TextView m_jobKeyfieldLabel;
	private WsPCMAudioController m_audioController = null;
	/**
	 * Starts true, but GetControlID ends by calling InsertOverwrite_OnClick once, which flips it,
	 * so the screen opens in Overwrite mode.
	 */
	private boolean m_insertOn = true;

	/**
	 * Static, so every instance shares it; onCreate resets it to true and setSpeaker reads it
	 * instead of its own argument.
	 */
	public static boolean m_speakerOn = true;

	/**
	 * Command queued by NeedWaitingForProcessingCommand while audio is playing or recording, and
	 * run by ProcessWaitingCommand once the status changes.
	 */
	private int m_processingCommand = processingCommandNone;
	private static final int processingCommandNone = 0;
	private static final int processingCommandProfile = 1;
	private static final int processingCommandSend = 2;
	private static final int processingCommandDraft = 3;
	private static final int processingCommandDelete = 4;
	private static final int processingCommandBack = 5;

	public WsTableDictation m_job = null;

	static final private int button_text_color_enalbed = 0xffffffff;
	static final private int button_text_color_disabled = 0xff777777;
	/**
	 * Makes SaveAndStopRecording do its teardown only once, even when finish and onBackPressed
	 * both reach it.
	 */
	private boolean m_saved = false;

	/**
	 * Both values are in milliseconds, the same unit as the seek bar: each 100 ms tick of a held
	 * rewind or forward button moves the bar by 1000 ms, so one second of holding moves ten
	 * seconds of audio.
	 */
	private static final int repeatButtonInterval = 100;
	private static final int seekBarStep = 1000;

	private LinearLayout m_toolbarLayout;

	/**
	 * m_seekBar and m_seekbar are both looked up from R.id.positionSeek and so refer to the same
	 * view.
	 */
	boolean m_isPhilipsDevice = false;
	private WsSeekBar m_seekBar;

	/**
	 * Snapshot of the device audio state taken by saveAudioMode before this screen changes
	 * anything; RestoreAudioMode writes it back. The mode stays -1 until that snapshot is taken.
	 */
	private int m_audioMode = -1;
	private boolean m_BluetoothA2dpOn = false;
	private boolean m_BluetoothScoOn = false;
	private boolean m_MicrophoneMute = false;
	private boolean m_SpeakerphoneOn = false;
	private PopupWindow mPopupWindow;
	private boolean m_comefromRewind = false;

	/**
	 * True between onResume and onPause or a closing path; progress callbacks and
	 * setAudioButtonState skip all view updates while it is false.
	 */
	public boolean m_isShow = false;

	private Handler m_handler = new Handler();
	/**
	 * Starts true so the repeat task does nothing until a rewind or forward press, or the idle
	 * branch of setAudioButtonState, clears it.
	 */
	private boolean m_stopRepeatMessage = true;
	/**
	 * Repeat task for held rewind and forward: each run moves the bar one step and schedules
	 * itself 100 ms later, until m_stopRepeatMessage becomes true or a touch up or key handler
	 * removes the callback.
	 */
	private Runnable m_updateTask = new Runnable() {
		@Override
		public void run() {
			if (m_stopRepeatMessage) {
				return;
			}
			ProcessRepeatButtonMsg();
			m_handler.postAtTime(this, SystemClock.uptimeMillis()
					+ repeatButtonInterval);
		}
	};

	/**
	 * Every activity launched from here, including the barcode scanner and WsJobProfile, receives
	 * a "startedActivity" extra naming this record view as the caller.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("startedActivity", WsGlobal.WS_ACTIVITY_RECORDVIEW);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * The order of steps matters: the audio snapshot comes before any routing change, the
	 * controller loads the job before the views read its length, and GetControlID must run before
	 * LoadJobInfo, which writes into those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Below Android 6.0 permissions are granted at install time, so the flags start true; from
		// 6.0 on they start false and are confirmed through RequesAppPermission and
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			m_allowRecording = false;
			m_allowAccessStorage = false;
			m_allowAccessCamera = false;
		} else {
			m_allowRecording = true;
			m_allowAccessStorage = true;
			m_allowAccessCamera = true;
		}

		// Taken before setSpeaker or recording change the routing, so RestoreAudioMode can put the
		// device back as it was.
		saveAudioMode();
		PlaySilenceAudio();

		m_comefromRewind = false;
		m_isPhilipsDevice = WsRootView.mIsPhilipsDevice.get();

		m_audioController = new WsPCMAudioController(this);

		m_job = ((WsAndroidMDApplication) getApplication()).mJob;
		// Without a job there is nothing to edit, so the screen closes at once.
		if (m_job == null) {
			finish();
			return;
		}

		// Passes the job's department to the database adapter before onStart fills the spinner
		// from getWorktypeOfDept.
		WsAndroidMDDbAdapter.setWorktypeForDept(m_job.mDEPARTMENT);

		m_audioController.LoadJobInfo(m_job);

		// The platform requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.newrecordview);

		GetControlID();

		SetAudioSeekBar();

		registerForContextMenu(m_editSubject);

		LoadJobInfo();

		// A read-only job keeps the record button disabled with its normal background;
		// recording_OnClick also returns early for such jobs.
		if (m_job.isReadOnly()) {
			m_ivRecorder.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.new_recording_normal_selector));
			m_ivRecorder.setEnabled(false);
		}

		// Each new screen starts on the speaker, and setSpeaker switches the audio manager to
		// communication mode.
		m_speakerOn = true;
		setSpeaker(m_speakerOn);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The stored Bluetooth setting decides whether the SCO link is opened for this screen.
		boolean blueTooth = WsAndroidMDDbAdapter.blueTooth();
		if (blueTooth) {
			WsAndroidMDApplication.startBluetoothSco();
		} else {
			WsAndroidMDApplication.stopBluetoothSco();
		}

		if (m_isPhilipsDevice) {
			SwitchLed.turnOffRedLED();
			SwitchLed.turnOffGreenLED();
		}

		// The controls start in the stopped state, before the controller has reported any status.
		SetOtherControlsState(WsGlobal.WS_AUDIO_STATUS_STOPPED);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reloads the job length, subject and seek position into the recreated views.
		LoadJobInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// While recording with background recording allowed, it returns at once so the recording
		// keeps running; otherwise SaveJobInfo stops the audio and stores the job before the state
		// is saved.
		if (m_recording) {
			boolean backgroundRecording = WsAndroidMDDbAdapter
					.BackgroundRecording();
			if (backgroundRecording) {
				return;
			}
		}

		m_ivRecorder.setKeepScreenOn(false);

		SaveJobInfo();

		setAudioButtonState();

		super.onSaveInstanceState(outState);
	}

	/**
	 * Looks up every view and attaches the click handlers; the read-only flag hides or disables
	 * the editing controls, and the profiling setting decides what the send button does.
	 */
	private void GetControlID() {
		m_llTop = (LinearLayout) findViewById(R.id.llRecordingTop);
		m_lbRecording = (TextView) findViewById(R.id.lbRecording);
		m_textPosition = (TextView) findViewById(R.id.lbAudioCurrentPos);
		m_textTotalSeconds = (TextView) findViewById(R.id.lbAudioTotalLength);
		m_tvRecordViewTitle = (TextView) m_llTop
				.findViewById(R.id.tvRecordViewTitle);
		if (m_tvRecordViewTitle != null) {
			m_tvRecordViewTitle.setText("Record");
		}

		m_jobKeyfieldLabel = (TextView) findViewById(R.id.lbSubject);
		// This is the same view as m_jobKeyfieldLabel; its text comes from the application's label
		// setting.
		TextView lbMRN = (TextView) findViewById(R.id.lbSubject);
		lbMRN.setText(WsAndroidMDApplication.mPattientLabel);
		m_editSubject = (EditText) findViewById(R.id.etMRN);
		if (m_job.isReadOnly()) {
			m_editSubject.setEnabled(false);
			m_editSubject.setTextColor(Color.GRAY);
		} else {
			m_editSubject.setTextColor(Color.BLACK);
		}

		registerForContextMenu(m_editSubject);

		m_seekBar = (WsSeekBar) findViewById(R.id.positionSeek);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		m_seekbar = (WsSeekBar) findViewById(R.id.positionSeek);
		m_seekbar.setOnSeekBarChangeListener(this);

		m_spinner_jobtype = (Spinner) findViewById(R.id.spinnerJobType);
		if (m_job.isReadOnly()) {
			m_spinner_jobtype.setEnabled(false);
			ImageView img_dropdown = (ImageView) findViewById(R.id.img_dropdown);
			img_dropdown.setVisibility(View.INVISIBLE);
		} else {
			m_spinner_jobtype.setEnabled(true);
			ImageView img_dropdown = (ImageView) findViewById(R.id.img_dropdown);
			img_dropdown.setVisibility(View.VISIBLE);
		}
		m_lbInsertOverwrite = (TextView) findViewById(R.id.lbInsert);
		m_ivInsertOverwrite = (ImageView) findViewById(R.id.btInsert);
		m_llInsertParent = (RelativeLayout) findViewById(R.id.btInsertParent);
		m_llInsertParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InsertOverwrite_OnClick();
			}
		});

		m_ivSpeaker = (ImageView) findViewById(R.id.btSpeaker);
		m_llSpeakerParent = (RelativeLayout) findViewById(R.id.btSpeakerParent);
		m_llSpeakerParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Speaker_OnClick();
			}
		});

		m_ivRecorder = (Button) findViewById(R.id.btRecording);
		m_ivRecorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				recording_OnClick();
			}
		});

		if (m_job.isReadOnly()) {
			m_llInsertParent.setVisibility(View.INVISIBLE);
			m_ivRecorder.setEnabled(false);
		} else {
			m_llInsertParent.setVisibility(View.VISIBLE);
		}

		m_ivPlay = (ImageButton) findViewById(R.id.btPlay);
		m_ivPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play_OnClick();

				WsAndroidMDApplication.SetLastActivityDateTime();
			}
		});

		m_ivForward = (ImageButton) findViewById(R.id.btForward);
		m_ivRewind = (ImageButton) findViewById(R.id.btRewind);
		SetRewindForwardTouchListener(m_ivForward);
		SetRewindForwardTouchListener(m_ivRewind);

		m_ivBack = (RelativeLayout) findViewById(R.id.btBackParent);
		m_ivBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back_OnClick();
			}
		});

		{
			m_llBarcodeScanner = (RelativeLayout) findViewById(R.id.llbarcodescanner);
			m_llBarcodeScanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MenuOnScanBarcode();
				}
			});
		}

		m_rlOverflow = (RelativeLayout) findViewById(R.id.ActionOverflowParent);
		m_rlOverflow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				overflow_OnClick();
			}
		});

		m_ivOverflow = (ImageView) findViewById(R.id.ActionOverflow);

		m_ivSend = (RelativeLayout) findViewById(R.id.btsendParent);

		// With profiling NONE or PRIOR_RECORDING the button sends the job, or is removed for a
		// read-only job; with AFTER_RECORDING it opens the profile screen and shows the profile
		// icon; any other value leaves it with no handler.
		int profiling = WsAndroidMDDbAdapter.getWsTableSettingProfiling();

		if(profiling==WsGlobal.WS_PROFILING_NONE
				|| profiling==WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
			if (m_job.isReadOnly()) {
				ViewGroup parent = (ViewGroup) m_ivSend.getParent();
				parent.removeView(m_ivSend);
			} else {
				m_ivSend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						send_OnClick();
					}
				});
			}
		}

		if (profiling==WsGlobal.WS_PROFILING_AFTER_RECORDING) {
			m_ivSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					profile_OnClick();
				}
			});

			ImageView img = (ImageView) findViewById(R.id.btsend);
			img.setImageResource(R.drawable.menu_item_profile);
		}

		// Flips m_insertOn from its initial true to false and sets the Overwrite icon and label.
		InsertOverwrite_OnClick();
	}

	/**
	 * Builds a fresh empty adapter each time it is called; resetJobTypeForSpinner fills it
	 * afterwards.
	 */
	private void createDeptJobTypeSpinnerAdapters() {
		m_jobtype_adapter = new ArrayAdapter<WsTableWorktype>(this,
				android.R.layout.simple_spinner_item);
		m_jobtype_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		m_spinner_jobtype.setAdapter(m_jobtype_adapter);

		m_spinner_jobtype
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						HideKeyboardRemoveFocus();
						setSpinnerTextColor(Color.BLACK);

						// The typed subject must be stored before JobTypeSelected, because that
						// method calls LoadJobKeyFields, which writes m_job.mSUBJECTID back into
						// the edit box; saving it first keeps the user's typing from being
						// replaced.
						UpdateJobKeyFields((m_editSubject.getText()
								.toString()).trim());
						JobTypeSelected(position);

						SetOtherControlsState(m_audioController
								.getAudioStatus());
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						HideKeyboardRemoveFocus();
						SetOtherControlsState(m_audioController
								.getAudioStatus());
					}
				});
	}
	
	/**
	 * The selected view is null until the spinner has laid out an item, so the colour change is
	 * skipped then; the cast relies on simple_spinner_item being a TextView.
	 */
	private void setSpinnerTextColor(int color) {
		View v = m_spinner_jobtype.getSelectedView();        
		if(v==null) {
			return;
		}
		((TextView)v).setTextColor(color);
	}

	/**
	 * Refills the adapter from the department's work types and selects the one whose mWTID equals
	 * m_job.mWORKTYPE. For example, with IDs 5, 9 and 12 and a job work type of 9, index 1 is
	 * selected; with a work type of 7 there is no match and index 0 is selected.
	 */
	private void resetJobTypeForSpinner() {
		if (m_spinner_jobtype == null) {
			return;
		}

		m_jobtype_adapter.clear();

		ArrayList<WsTableWorktype> deptWorkTypeList = WsAndroidMDDbAdapter
				.getWorktypeOfDept();
		for (int index = 0; index < deptWorkTypeList.size(); index++) {
			WsTableWorktype wt = deptWorkTypeList.get(index);
			m_jobtype_adapter.add(wt);
		}

		int selection = -1;
		int selectedJobTypeID = m_job.mWORKTYPE;

		for (int index = 0; index < m_jobtype_adapter.getCount(); index++) {
			int jt = m_jobtype_adapter.getItem(index).mWTID;

			if (selectedJobTypeID == jt) {
				selection = index;
				break;
			}
		}

		if (selection > -1) {
			m_spinner_jobtype.setSelection(selection);
		} else {
			WsTableWorktype item = m_jobtype_adapter.getItem(0);
			selection = 0;
			m_spinner_jobtype.setSelection(selection);
		}

		m_jobtype_adapter.notifyDataSetChanged();
	}

	private void setJobTypeSpinner() {
		createDeptJobTypeSpinnerAdapters();
		resetJobTypeForSpinner();
	}

	/**
	 * Toggles between inserting new audio at the seek position and overwriting from it; the mode
	 * goes to Record, and on the special device it also picks the LED colour while recording.
	 */
	private void InsertOverwrite_OnClick() {
		m_insertOn = !m_insertOn;
		if (m_insertOn) {
			m_ivInsertOverwrite.setImageResource(R.drawable.new_insert);
			m_lbInsertOverwrite.setText("Insert");
		} else {
			m_ivInsertOverwrite.setImageResource(R.drawable.new_overwrite);
			m_lbInsertOverwrite.setText("Overwrite");
		}

		HideKeyboardRemoveFocus();
	}

	/**
	 * Switches between the speaker and headphone icons and applies the new routing through
	 * setSpeaker.
	 */
	private void Speaker_OnClick() {
		m_speakerOn = !m_speakerOn;
		if (m_speakerOn) {
			m_ivSpeaker.setImageResource(R.drawable.new_speaker);
		} else {
			m_ivSpeaker.setImageResource(R.drawable.new_headphone);
		}

		HideKeyboardRemoveFocus();

		setSpeaker(m_speakerOn);
	}

	/**
	 * Starts or stops recording after several gates: read-only jobs are ignored, missing
	 * permissions are requested, the dispatch gate and mAudioStatusChanged must allow it, and then
	 * the controller's current status decides whether to start or stop.
	 */
	private void recording_OnClick() {
		HideKeyboardRemoveFocus();

		if (m_job.isReadOnly()) {
			return;
		}

		// This click only asks for the permission and returns, even when the check finds it
		// already granted; the next click goes on to record.
		if (!m_allowRecording) {
			m_allowRecording = RequesAppPermission(
					Manifest.permission.RECORD_AUDIO,
					MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
			RequesAppPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS,
					MY_PERMISSIONS_MODIFY_AUDIO_SETTINGS);
			return;
		}

		if (!m_allowAccessStorage) {
			m_allowAccessStorage = RequesAppPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);
			return;
		}

		// The button image flips before the gates below; setAudioButtonState later resets
		// m_recording and the image from the controller's real status.
		m_recording = !m_recording;
		if (m_recording) {
			m_ivRecorder.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.new_recording_recording_selector));
		} else {
			m_ivRecorder.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.new_recording_normal_selector));
		}

		if (!WsAndroidMDApplication.CanDispatchEvent()) {
			return;
		}

		HideKeyboardRemoveFocus();

		// Only one start or stop is accepted until the base class marks the status as changed
		// again, so quick repeated taps are dropped.
		if (!mAudioStatusChanged.get()) {
			return;
		}

		mAudioStatusChanged.set(false);

		if (m_audioController.getAudioStatus() == WsGlobal.WS_AUDIO_STATUS_STOPPED) {
			// Records from the seek bar position in insert or overwrite mode; the returned flag
			// tells the controller whether the Bluetooth headset route was chosen. The other
			// streams are muted while recording.
			boolean bluetothHeadsetConnected = setAudioModeForRecording();
			m_audioController.Record(m_insertOn, m_seekBar.getProgress(),
					bluetothHeadsetConnected);

			SetAudioModeMuteForRecording(true);
		} else {
			// SaveJobInfo stops the audio through StopAll before it stores the job, so this branch
			// both stops the recording and persists it.
			SaveJobInfo();
			RestoreAudioMode();
		}

		setAudioButtonState();
	}

	/**
	 * Toggles playback; when stopped, playback starts from the seek bar position, which is also
	 * where repeat rewind and forward leave their changes.
	 */
	private void play_OnClick() {
		m_play = !m_play;
		if (m_play) {
			m_ivPlay.setImageResource(R.drawable.new_play_stop);
		} else {
			m_ivPlay.setImageResource(R.drawable.new_play);
		}

		if (!WsAndroidMDApplication.CanDispatchEvent()) {
			return;
		}

		HideKeyboardRemoveFocus();

		if (!mAudioStatusChanged.get()) {
			return;
		}

		mAudioStatusChanged.set(false);

		if (m_audioController.getAudioStatus() == WsGlobal.WS_AUDIO_STATUS_STOPPED) {
			m_audioController.setAudioPosition(m_seekBar.getProgress());
			m_audioController.Play();
		} else {
			m_audioController.StopAll();
			RestoreAudioMode();
		}

		setAudioButtonState();
	}

	/**
	 * With PRIOR_RECORDING profiling, back goes through onBackPressed, which keeps an empty new
	 * job; otherwise the job is saved as a draft, and that path deletes an empty new job.
	 */
	private void back_OnClick() {
		int profiling = WsAndroidMDDbAdapter.getWsTableSettingProfiling();
		if (profiling == WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
			onBackPressed();
		}else {
			savetodraft_OnClick();
		}
	}

	/**
	 * Saves first so the profile screen sees the current subject and length; its result returns to
	 * onActivityResult under ACTIVITY_JOB_PROFILE_VIEW.
	 */
	private void profile_OnClick() {
		if (!WsAndroidMDApplication.CanDispatchEvent()) {
			return;
		}

		SaveJobInfo();

		Intent i = new Intent();
		i.setClass(this, com.lorvavo.wsandroidmd.jobview.WsJobProfile.class);
		startActivityForResult(i, ACTIVITY_JOB_PROFILE_VIEW);
	}

	/**
	 * The long-progress variant does the same as the int one: a user drag updates the labels and
	 * moves the controller, while a programmatic change outside recording resizes the bar to the
	 * controller's total length and re-shows the progress.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, long progress,
			boolean fromUser) {
		if (!m_isShow) {
			return;
		}

		WsAndroidMDApplication.SetLastActivityDateTime();

		if (fromUser) {
			int totalLenght = m_seekBar.getMax();
			m_textTotalSeconds.setText(ConvertTimeString(totalLenght));
			m_textPosition.setText(ConvertTimeString(progress));

			m_audioController.setAudioPosition(progress);
		} else {
			if (m_audioController.getAudioStatus() != WsGlobal.WS_AUDIO_STATUS_RECORDING) {
				m_seekBar
						.setMax((int) m_audioController.getAudioTotalLength());

				int totalLenght = m_seekBar.getMax();
				m_textTotalSeconds.setText(ConvertTimeString(totalLenght));
				m_textPosition.setText(ConvertTimeString(progress));

				m_seekBar.setProgress((int) progress);
			}
		}
	}

	/**
	 * A user drag moves the audio position at once; a programmatic change, such as a repeat tick,
	 * only refreshes the bar and labels.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (!m_isShow) {
			return;
		}

		WsAndroidMDApplication.SetLastActivityDateTime();

		if (fromUser) {
			int totalLenght = m_seekBar.getMax();
			m_textTotalSeconds.setText(ConvertTimeString(totalLenght));
			m_textPosition.setText(ConvertTimeString(progress));

			m_audioController.setAudioPosition(progress);
		} else {
			if (m_audioController.getAudioStatus() != WsGlobal.WS_AUDIO_STATUS_RECORDING) {
				m_seekBar
						.setMax((int) m_audioController.getAudioTotalLength());

				int totalLenght = m_seekBar.getMax();
				m_textTotalSeconds.setText(ConvertTimeString(totalLenght));
				m_textPosition.setText(ConvertTimeString(progress));

				m_seekBar.setProgress(progress);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Moves the bar one step and clamps it to the range 0 to max. For example, with a max of 5000
	 * and a progress of 4500, forward gives 5500, clamped to 5000; rewind from 600 gives -400,
	 * clamped to 0. The audio position follows when play or record next reads the bar.
	 */
	private void ProcessRepeatButtonMsg() {
		int totalLenght = m_seekBar.getMax();
		int progress = m_seekBar.getProgress();
		if (m_repeatForRewindButton) {
			progress -= seekBarStep;
		} else {
			progress += seekBarStep;
		}

		if (progress < 0) {
			progress = 0;
		}
		if (progress > totalLenght) {
			progress = totalLenght;
		}

		m_seekBar.setProgress(progress);
	}

	private void HideKeyboardRemoveFocus() {
		WsRootView.HideSoftKeyboardForTextEdit(this, m_editSubject);
	}

	/**
	 * Teardown guarded by m_saved. With no controller it only marks itself done; while audio is
	 * still active it returns without marking, so a later call can retry. Otherwise it saves,
	 * releases the controller, deletes a new empty job unless profiling is PRIOR_RECORDING, clears
	 * m_job and restores audio.
	 */
	private void SaveAndStopRecording() {
		if (m_saved)
			return;

		if (m_audioController == null) {
			m_saved = true;
			return;
		}

		if (m_audioController.getAudioStatus() != WsGlobal.WS_AUDIO_STATUS_STOPPED) {
			return;
		}

		m_isShow = false;
		SaveJobInfo();

		WsAndroidMDApplication.stopBluetoothSco();

		if (m_audioController != null) {
			m_audioController.StopAll();
			m_audioController.Release();
		}
		m_audioController = null;

		if (m_job != null) {
			int profiling = WsAndroidMDDbAdapter.getWsTableSettingProfiling();
			if (m_job.mNewJob && m_job.IsEmpty() && profiling!=WsGlobal.WS_PROFILING_PRIOR_RECORDING) {
				WsAndroidMDDbAdapter.DeleteJob(m_job);
			} else {
				m_job.mNewJob = false;
			}
		}
		m_job = null;

		RestoreAudioMode();

		m_saved = true;
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while playing or recording; super.finish is called directly because the
		// teardown has already run.
		if (m_audioController.getAudioStatus() != WsGlobal.WS_AUDIO_STATUS_STOPPED) {
			return;
		}

		SaveAndStopRecording();

		super.finish();
	}

	@Override
	public void finish() {
		// Every call of finish, including the one in sendJob, runs the guarded teardown before the
		// activity closes.
		m_isShow = false;
		SaveAndStopRecording();
		super.finish();
	}

	/**
	 * Writes back the snapshot from saveAudioMode and unmutes the streams muted for recording; any
	 * exception is swallowed so a failing restore does not stop a closing path.
	 */
	private void RestoreAudioMode() {
		try {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.setMode(m_audioMode);
			am.setBluetoothA2dpOn(m_BluetoothA2dpOn);
			am.setBluetoothScoOn(m_BluetoothScoOn);
			am.setMicrophoneMute(m_MicrophoneMute);
			am.setSpeakerphoneOn(m_SpeakerphoneOn);
			SetAudioModeMuteForRecording(false);
		} catch (Exception e) {
		}
	}

	/**
	 * On press, unless the controller is recording or playing, the direction is set by comparing
	 * the view with m_ivRewind and the first tick is scheduled 200 ms later; moves are ignored and
	 * any other action cancels the ticks. It returns false so the button's own press handling
	 * still runs.
	 */
	private void SetRewindForwardTouchListener(ImageButton bt) {
		if (bt != null) {
			bt.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int act = event.getAction();

					if (act == MotionEvent.ACTION_DOWN) {
						m_stopRepeatMessage = false;

						// no seeking while recording or playing
						int status = m_audioController.getAudioStatus();
						if (status == WsGlobal.WS_AUDIO_STATUS_RECORDING
								|| status == WsGlobal.WS_AUDIO_STATUS_PLAYING) {
							return false;
						}

						m_repeatForRewindButton = v.equals(m_ivRewind);
						m_handler.removeCallbacks(m_updateTask);
						m_handler.postAtTime(m_updateTask,
								SystemClock.uptimeMillis()
										+ repeatButtonInterval * 2);

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						return false;
					} else {
						m_handler.removeCallbacks(m_updateTask);
					}

					return false;
				}
			});
		}
	}

	private void saveAudioMode() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		m_audioMode = am.getMode();
		m_BluetoothA2dpOn = am.isBluetoothA2dpOn();
		m_BluetoothScoOn = am.isBluetoothScoOn();
		m_MicrophoneMute = am.isMicrophoneMute();
		m_SpeakerphoneOn = am.isSpeakerphoneOn();
	}

	/**
	 * After the profile screen, a draft, new-dictation, send or delete result also closes this
	 * screen, except under PRIOR_RECORDING profiling; super.finish skips the teardown in the
	 * finish override. The job fields are reloaded in either case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_JOB_PROFILE_VIEW) {
			int profiling = WsAndroidMDDbAdapter
					.getWsTableSettingProfiling();
			if (profiling != WsGlobal.WS_PROFILING_PRIOR_RECORDING
					&& (resultCode == WsGlobal.WS_ACTIVITY_RESULT_DRAFT || resultCode == WsGlobal.WS_ACTIVITY_RESULT_CREATE_NEW_DICTATION
							|| resultCode == WsGlobal.WS_ACTIVITY_RESULT_SEND || resultCode == WsGlobal.WS_ACTIVITY_RESULT_DELETE)) {
				super.finish();
			}

			LoadJobInfo();
		} else if (requestCode == ACTIVITY_BARCODE_SCAN_VIEW) {
			if (resultCode == RESULT_OK) {
				// The scanned text is stored only when MRN editing is enabled; the box then shows
				// m_job.mSUBJECTID, so when editing is disabled the old subject reappears.
				String scanJobId = data.getStringExtra("SCAN_RESULT");
				UpdateJobKeyFields(scanJobId);
				m_editSubject.setText(m_job.mSUBJECTID);
			}
		}
	}

	/**
	 * Plays the raw silence resource once; the player releases itself when playback completes.
	 */
	private void PlaySilenceAudio() {
		final MediaPlayer mp = MediaPlayer.create(this, R.raw.silence);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				mp.release();
			}
		});
		mp.start();
	}

	/**
	 * Does the same as profile_OnClick: it saves the job, then opens the profile screen.
	 */
	private void JobProfileClicked() {
		if (!WsAndroidMDApplication.CanDispatchEvent()) {
			return;
		}

		SaveJobInfo();

		Intent i = new Intent();
		i.setClass(this, com.lorvavo.wsandroidmd.jobview.WsJobProfile.class);
		startActivityForResult(i, ACTIVITY_JOB_PROFILE_VIEW);
	}

	/**
	 * Writes the chosen work type's ID into the job and refreshes the key fields; an exception,
	 * such as a bad position, leaves the job unchanged.
	 */
	private void JobTypeSelected(int pos) {
		try {
			WsTableWorktype wt = m_jobtype_adapter.getItem(pos);
			m_job.mWORKTYPE = wt.mWTID;

			LoadJobKeyFields();
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the application context; the speakerphone state comes from the static m_speakerOn,
	 * which both callers also pass in.
	 */
	private void setSpeaker(boolean ison) {
		try {
			AudioManager am = (AudioManager) WsAndroidMDApplication.mContext
					.getSystemService(Context.AUDIO_SERVICE);
			am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			am.setSpeakerphoneOn(m_speakerOn);
		} catch (Exception ex) {
		}
	}

	/**
	 * Passing true silences the listed streams for the length of a recording; RestoreAudioMode
	 * passes false to undo it.
	 */
	private void SetAudioModeMuteForRecording(boolean isMuted) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		am.setStreamMute(AudioManager.STREAM_ALARM, isMuted);
		am.setStreamMute(AudioManager.STREAM_MUSIC, isMuted);
		am.setStreamMute(AudioManager.STREAM_NOTIFICATION, isMuted);
		am.setStreamMute(AudioManager.STREAM_RING, isMuted);
		am.setStreamMute(AudioManager.STREAM_SYSTEM, isMuted);
		am.setStreamMute(AudioManager.STREAM_VOICE_CALL, isMuted);
		am.setStreamMute(AudioManager.STREAM_SYSTEM, isMuted);
	}

	/**
	 * With the Bluetooth setting on and a headset connected, it routes through SCO in call mode
	 * and returns true; otherwise it uses normal mode with SCO off. Any exception leaves the
	 * result false.
	 */
	private boolean setAudioModeForRecording() {
		boolean result = false;

		try {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			boolean blueToothEnabled = WsAndroidMDDbAdapter.blueTooth();

			if (blueToothEnabled && WsAndroidMDApplication
					.isBluetoothHeadsetConnected()) {
				am.setSpeakerphoneOn(true);
				am.setMode(AudioManager.MODE_IN_CALL);
				am.setBluetoothScoOn(true);
				result = true;
			} else {
				am.setSpeakerphoneOn(true);
				am.setMode(AudioManager.MODE_NORMAL);
				am.setBluetoothScoOn(false);
			}

		} catch (Exception ex) {
		}
		return result;
	}

	public void HideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder windowToken = m_editSubject.getWindowToken();
		inputManager.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * The pending command is cleared before it is dispatched, so when the handler calls
	 * NeedWaitingForProcessingCommand again it sees the stopped status and goes ahead. For
	 * example, a send tapped while playing stops playback, the status change reaches
	 * setAudioButtonState, and send_OnClick then runs.
	 */
	private void ProcessWaitingCommand() {
		if (m_processingCommand == processingCommandNone)
			return;

		int command = m_processingCommand;
		m_processingCommand = processingCommandNone;

		switch (command) {
		case processingCommandNone:
			break;

		case processingCommandProfile:
			MenuOnProfile();
			break;

		case processingCommandSend:
			send_OnClick();
			break;

		case processingCommandDraft:
			savetodraft_OnClick();
			break;

		case processingCommandDelete:
			trash_OnClick();
			break;

		case processingCommandBack:
			onBackPressed();
			break;
		}
	}

	/**
	 * Returns false and clears the queue when there is no controller or the audio is idle.
	 * Otherwise it records the command, stops the audio and returns true, so the caller returns
	 * and waits for the replay.
	 */
	private boolean NeedWaitingForProcessingCommand(int nextCommand) {
		if (m_audioController == null) {
			m_processingCommand = processingCommandNone;
			return false;
		}

		int status = m_audioController.getAudioStatus();

		if (status != WsGlobal.WS_AUDIO_STATUS_PLAYING
				&& status != WsGlobal.WS_AUDIO_STATUS_RECORDING) {
			m_processingCommand = processingCommandNone;
			return false;
		}

		m_processingCommand = nextCommand;
		m_audioController.StopAll();

		return true;
	}

	/**
	 * Editing controls are usable only while stopped; the dimmed alpha of 0.45 shows when they are
	 * disabled.
	 */
	private void SetOtherControlsState(int status) {
		boolean enable = (status == WsGlobal.WS_AUDIO_STATUS_STOPPED);

		boolean isReadOnly = m_job.isReadOnly();

		m_spinner_jobtype.setEnabled(enable && !isReadOnly);
		m_editSubject.setEnabled(enable && !isReadOnly);
		
		// This overrides the line just above: the subject box is enabled only while stopped and
		// m_isMRNNumberEnabled, which already excludes read-only jobs.
		if (enable && m_isMRNNumberEnabled) {
			m_editSubject.setTextColor(Color.BLACK);
			m_editSubject.setEnabled(true);
		} else {
			m_editSubject.setTextColor(Color.GRAY);
			m_editSubject.setEnabled(false);
		}

		if(enable && !isReadOnly) {
			setSpinnerTextColor(Color.BLACK);
		}else {
			setSpinnerTextColor(Color.GRAY);
		}

		m_llInsertParent.setEnabled(enable);
		m_llSpeakerParent.setEnabled(enable);
		m_rlOverflow.setEnabled(enable);
		m_ivBack.setEnabled(enable);
		m_ivSend.setEnabled(enable);

		float alpha = (enable) ? 1.0f : 0.45f;
		m_llInsertParent.setAlpha(alpha);
		m_llSpeakerParent.setAlpha(alpha);
		m_rlOverflow.setAlpha(alpha);
		m_ivBack.setAlpha(alpha);
		m_ivSend.setAlpha(alpha);

		m_llBarcodeScanner.setEnabled(enable);
		m_llBarcodeScanner.setAlpha(alpha);
	}

	/**
	 * Rebuilds the transport buttons from the controller's status, but only while the screen is
	 * shown and the views exist. Then it refreshes the other controls and replays any queued
	 * command.
	 */
	@Override
	public void setAudioButtonState() {
		WsAndroidMDApplication.SetLastActivityDateTime();

		if (m_ivPlay != null && m_ivRecorder != null && m_isShow) {
			int audioStatus = m_audioController.getAudioStatus();
			m_recording = audioStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING;

			// On the special device the LEDs are turned off for every status except recording,
			// which sets them in the recording case below.
			if (m_isPhilipsDevice) {
				if (audioStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING) {
				} else {
					SwitchLed.turnOffRedLED();
					SwitchLed.turnOffGreenLED();
				}
			}

			// anything but playing or recording is idle
			switch (m_audioController.getAudioStatus()) {
			// Stopped, and any status other than playing or recording, is the idle state:
			// everything is enabled, repeat ticks are allowed, and the audio routing is restored.
			// The record button's enabled state is changed only for draft jobs.
			default:
				m_stopRepeatMessage = false;
				m_ivPlay.setEnabled(true);
				if (m_job.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT) {
					boolean isReadOnly = m_job.isReadOnly();
					if (isReadOnly) {
						m_ivRecorder.setEnabled(false);
					} else {
						m_ivRecorder.setEnabled(true);
					}
				}
				m_seekBar.setEnabled(true);
				m_ivRecorder.setKeepScreenOn(false);
				m_ivPlay.setImageResource(R.drawable.new_play);
				m_ivRecorder
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.new_recording_normal_selector));
				m_ivForward.setImageResource(R.drawable.new_forward);
				m_ivForward.setEnabled(true);
				m_ivRewind.setImageResource(R.drawable.new_rewind);
				m_ivRewind.setEnabled(true);

				RestoreAudioMode();
				break;

			case WsGlobal.WS_AUDIO_STATUS_PLAYING:
				m_ivPlay.setEnabled(true);
				m_ivPlay.setImageResource(R.drawable.new_play_stop);
				m_ivRecorder.setEnabled(false);
				m_ivRecorder
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.new_recording_normal_selector));
				m_ivForward.setImageResource(R.drawable.new_forward_disable);
				m_ivForward.setEnabled(false);
				m_ivRewind.setImageResource(R.drawable.new_rewind_disable);
				m_ivRewind.setEnabled(false);
				m_seekBar.setEnabled(false);
				m_ivRecorder.setKeepScreenOn(true);
				// Stops any repeat ticks while playing, because seeking is blocked then.
				m_stopRepeatMessage = true;
				break;

			case WsGlobal.WS_AUDIO_STATUS_RECORDING:
				m_ivPlay.setEnabled(false);
				m_ivPlay.setImageResource(R.drawable.new_play_disable);
				m_ivRecorder
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.new_recording_recording_selector));
				m_ivRecorder.setEnabled(true);
				m_seekBar.setEnabled(false);
				m_ivRecorder.setKeepScreenOn(true);
				m_ivForward.setImageResource(R.drawable.new_forward_disable);
				m_ivForward.setEnabled(false);
				m_ivRewind.setImageResource(R.drawable.new_rewind_disable);
				m_ivRewind.setEnabled(false);

				m_stopRepeatMessage = true;
				// On the special device, green shows that recording is in insert mode and red that
				// it is in overwrite mode.
				if (m_isPhilipsDevice) {
					if (m_insertOn) {
						SwitchLed.turnOffRedLED();
						SwitchLed.turnOnGreenLED();
					} else {
						SwitchLed.turnOnRedLED();
						SwitchLed.turnOffGreenLED();
					}
				}
				break;
			}

			SetOtherControlsState(m_audioController.getAudioStatus());

			ProcessWaitingCommand();
		}
	}

	/**
	 * Formats milliseconds as H:MM:SS from one hour up, otherwise as MM:SS.t with tenths. For
	 * example, 3,723,400 ms gives 3723 s, which is 1 h, 2 min and 3 s, shown as "1:02:03"; 65,432
	 * ms gives 1 min and 5 s with (65432 - 65000) / 100 = 4 tenths, shown as "01:05.4".
	 */
	public static String ConvertTimeString(long ms) {
		String conString;

		long totalLength = ms / 1000;
		long hour = totalLength / 3600;
		long minute = (totalLength - (hour * 3600)) / 60;
		long second = totalLength - (hour * 3600) - (minute * 60);
		long ten = (ms - (hour * 3600000) - (minute * 60000) - (second * 1000)) / 100;
		if (hour > 0) {

			conString = String
					.format("%d:%02d:%02d", hour, minute, second);
		} else {
			conString = String.format("%02d:%02d.%d", minute, second, ten);
		}

		return conString;
	}

	/**
	 * During recording the bar's max and progress both follow the growing total, so the thumb
	 * stays at the recording point.
	 */
	@Override
	public void onRecordingProgressChanged(long progress, long totalLenght) {
		if (!m_isShow) {
			return;
		}

		WsAndroidMDApplication.SetLastActivityDateTime();

		m_seekBar.setMax((int) totalLenght);
		int total = m_seekBar.getMax();
		m_textTotalSeconds.setText(ConvertTimeString(total));
		m_textPosition.setText(ConvertTimeString(progress));
		m_seekBar.setProgress((int) progress);
	}

	/**
	 * Fills the spinner, reloads the subject and asks for any missing permission; each request may
	 * show a system dialog. A controller released by a closing path is treated as stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		setJobTypeSpinner();
		resetJobTypeForSpinner();
		LoadJobKeyFields();

		if (!m_allowRecording) {
			m_allowRecording = RequesAppPermission(
					Manifest.permission.RECORD_AUDIO,
					MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
			RequesAppPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS,
					MY_PERMISSIONS_MODIFY_AUDIO_SETTINGS);
		}

		if (!m_allowAccessStorage) {
			m_allowAccessStorage = RequesAppPermission(
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					MY_PERMISSIONS_REQUEST_ACCESS_STORAGE);
		}

		if (!m_allowAccessCamera) {
			m_allowAccessCamera = RequesAppPermission(
					Manifest.permission.CAMERA, MY_PERMISSIONS_REQUEST_CAMERA);
		}

		SetOtherControlsState(m_audioController != null ? m_audioController
				.getAudioStatus() : WsGlobal.WS_AUDIO_STATUS_STOPPED);
	}

	/**
	 * Returns whether the permission is granted now. If not, it starts an asynchronous request and
	 * returns false, and the real answer arrives later in onRequestPermissionsResult.
	 */
	private boolean RequesAppPermission(final String permission,
			int requestCode) {
		boolean hasPermission = ActivityCompat.checkSelfPermission(this,
				permission) == PackageManager.PERMISSION_GRANTED;
		if (!hasPermission) {
			ActivityCompat.requestPermissions(this,
					new String[] { permission }, requestCode);
		}
		return hasPermission;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission,
			int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
			// Each request asks for one permission, so only the first result is read; an empty
			// result array, as when the request is cancelled, counts as denied.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				m_allowRecording = true;
			} else {
				m_allowRecording = false;
			}

			break;
		}

		case MY_PERMISSIONS_REQUEST_ACCESS_STORAGE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				m_allowAccessStorage = true;
			} else {
				m_allowAccessStorage = false;
			}

			break;
		}

		case MY_PERMISSIONS_REQUEST_CAMERA: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				m_allowAccessCamera = true;
			} else {
				m_allowAccessCamera = false;
			}

			break;
		}

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// When background recording is off, leaving the screen stops the recording through the
		// normal toggle path; when it is on, recording continues and only the subject and current
		// length are stored.
		if (m_recording) {
			boolean backgroundRecording = WsAndroidMDDbAdapter
					.BackgroundRecording();
			if (backgroundRecording == false) {
				recording_OnClick();
			} else {
				if (m_job != null && !m_job.isReadOnly()) {
					UpdateJobKeyFields((m_editSubject.getText().toString()).trim());

					if (m_audioController != null) {
						m_job.mTIME_MS = (int) m_audioController.getAudioTotalLength();
						m_job.Dehydrate();
					}
				}
			}
		}

		// Cleared last so the progress and status callbacks stop touching the views while the
		// screen is hidden.
		m_isShow = false;

		super.onPause();
	}

	@Override
	protected void onResume() {
		m_isShow = true;

		super.onResume();
		// Reopens the dispatch gate and drops any command queued before the pause.
		WsAndroidMDApplication.ResetCanDispatchEvent();

		m_processingCommand = processingCommandNone;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The function keys are handled only on the special device; elsewhere every key goes to
		// the default handling.
		if (!m_isPhilipsDevice) {
			return super.onKeyDown(keyCode, event);
		}

		int audioStatus = m_audioController.getAudioStatus();

		switch (keyCode) {
		case KeyEvent.KEYCODE_F1:
			// F1 stops any recording or playback and then starts repeat rewind ticks after 200 ms;
			// the ticks run only while m_stopRepeatMessage is false.
			m_comefromRewind = true;

			if (audioStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING) {
				recording_OnClick();
			} else if (audioStatus == WsGlobal.WS_AUDIO_STATUS_PLAYING) {
				play_OnClick();
			}

			// The old chain is removed before a new one is posted, so at most one repeat chain
			// runs.
			m_handler.removeCallbacks(m_updateTask);

			m_repeatForRewindButton = true;
			m_handler.postAtTime(m_updateTask,
					SystemClock.uptimeMillis() + repeatButtonInterval * 2);

			return true;

		// F2 toggles playback, F3 stops whichever of recording or playback is active, and F4
		// toggles recording; each first cancels the repeat task.
		case KeyEvent.KEYCODE_F2:
			m_handler.removeCallbacks(m_updateTask);

			play_OnClick();

			return true;

		case KeyEvent.KEYCODE_F3:
			m_handler.removeCallbacks(m_updateTask);

			m_comefromRewind = false;

			if (audioStatus == WsGlobal.WS_AUDIO_STATUS_RECORDING) {
				recording_OnClick();
			} else if (audioStatus == WsGlobal.WS_AUDIO_STATUS_PLAYING) {
				play_OnClick();
			}

			m_handler.removeCallbacks(m_updateTask);

			return true;

		case KeyEvent.KEYCODE_F4:
			m_handler.removeCallbacks(m_updateTask);

			m_comefromRewind = false;

			recording_OnClick();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void overflow_OnClick() {
		ShowPopupWindowMenu();
	}

	// Menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Adds a "Scan barcode" item for editable jobs. The class test is exact, so only a plain
		// EditText gets it, and the item is enabled only when the scanner app is available.
		boolean isReadOnly = m_job.isReadOnly();
		if (isReadOnly) {
			return;
		}

		Class<?> classType = v.getClass();
		if (classType == EditText.class) {
			boolean zxingAvailable = WsAndroidMDApplication.mZXingAvaialbe;

			MenuItem barcode = menu.add(0, R.id.barcodescanid, 0, "Scan barcode");
			barcode.setEnabled(zxingAvailable);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Starts the scanner intent; the result comes back to onActivityResult under
		// ACTIVITY_BARCODE_SCAN_VIEW.
		if (item.getItemId() == R.id.barcodescanid) {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			startActivityForResult(intent, ACTIVITY_BARCODE_SCAN_VIEW);
			return false;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// Any key or touch on the screen dismisses an open overflow popup and refreshes the
		// activity time.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}

		WsAndroidMDApplication.SetLastActivityDateTime();
	}

	/**
	 * Logs the touch point, then tests whether it falls inside the visible rectangle of the
	 * subject box.
	 */
	private boolean CheckIfTouchOnTextEdit(int x, int y) {
		String msg = String.format("x=%d,y=%d", x, y);
		Log.d("lorvavo", msg);

		boolean result = false;
		Rect r = new Rect();
		m_editSubject.getGlobalVisibleRect(r);
		if (r.contains(x, y)) {
			result = true;
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		// The activity sees only touches no view consumed; a touch outside the subject box hides
		// the keyboard.
		if (!CheckIfTouchOnTextEdit(x, y)) {
			HideKeyboardRemoveFocus();
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Waits for the audio to stop if needed, then returns a DRAFT result, saves, releases the
	 * controller and deletes a new empty job whatever the profiling setting. super.finish bypasses
	 * the teardown in the finish override.
	 */
	private void savetodraft_OnClick() {
		if (NeedWaitingForProcessingCommand(processingCommandDraft))
			return;

		setResult(WsGlobal.WS_ACTIVITY_RESULT_DRAFT, null);

		m_isShow = false;
		SaveJobInfo();
		WsAndroidMDApplication.stopBluetoothSco();

		if (m_audioController != null) {
			m_audioController.StopAll();
			m_audioController.Release();
		}
		m_audioController = null;

		if (m_job.mNewJob && m_job.IsEmpty()) {
			WsAndroidMDDbAdapter.DeleteJob(m_job);
		} else {
			m_job.mNewJob = false;
		}

		RestoreAudioMode();

		super.finish();
	}

	/**
	 * A job can be sent only when its total length is strictly greater than
	 * WS_JOB_MINIMUM_JOB_LENGTH; with no controller it cannot.
	 */
	private boolean canSend() {
		boolean result = false;

		if (m_audioController != null) {
			if (m_audioController.getAudioTotalLength() > WsGlobal.WS_JOB_MINIMUM_JOB_LENGTH) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * A read-only job is not queued again but still returns a SEND result; finish then runs the
	 * guarded teardown.
	 */
	private void sendJob() {
		boolean isReadOnly = m_job.isReadOnly();
		if (!isReadOnly) {

			SaveJobInfo();

			WsAndroidMDDbAdapter.UpdateJobStatusQueue(m_job, WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX);

			WsAndroidMDApplication.mSyncWithServe.SyncTablesAndUploadJobs();
		}

		setResult(WsGlobal.WS_ACTIVITY_RESULT_SEND, null);
		finish();
	}

	/**
	 * Deletes the job and closes through super.finish, so the teardown in the finish override does
	 * not run.
	 */
	private void deleteJob() {
		WsAndroidMDDbAdapter.DeleteJob(m_job);

		setResult(WsGlobal.WS_ACTIVITY_RESULT_DELETE, null);
		super.finish();
	}

	private void ShowPopupWindowMenu() {
		boolean canAddJob = false;

		// Adding a job is offered only for a sent job tied to a census or a visit; when both IDs
		// are 0 it is withheld.
		if (m_job.mSTATUS == WsGlobal.WS_JOB_LOCAL_STATUS_SENT) {
			canAddJob = true;
		}
		if (m_job.mCENSUSID == 0 && m_job.mVISITID == 0) {
			canAddJob = false;
		}

		LayoutInflater inflater = (LayoutInflater) WsNewRecordView.this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.pop_recordingview_menu,
				null);

		int profiling = WsAndroidMDDbAdapter.getWsTableSettingProfiling();

		mPopupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mPopupWindow.setElevation(5.0f);
		}

		LinearLayout actionJobProfile = (LinearLayout) customView
				.findViewById(R.id.action_jobprofile);
		if (actionJobProfile != null) {
			// The profile item stays only when profiling is NONE; otherwise the item and its
			// separator are removed from the inflated menu.
			if (profiling != WsGlobal.WS_PROFILING_NONE) {
				ViewGroup parent = (ViewGroup) actionJobProfile.getParent();
				parent.removeView(actionJobProfile);

				LinearLayout profileSeperator = (LinearLayout) customView
						.findViewById(R.id.jobprofile_seperator);
				if (profileSeperator != null) {
					parent = (ViewGroup) profileSeperator.getParent();
					parent.removeView(profileSeperator);
				}
			} else {
				actionJobProfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						mPopupWindow = null;
						profile_OnClick();
					}
				});
			}
		}

		LinearLayout actionDelete = (LinearLayout) customView
				.findViewById(R.id.action_delete);
		if (actionDelete != null) {
			actionDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					mPopupWindow = null;
					trash_OnClick();
				}
			});
		}

		LinearLayout actionDraft = (LinearLayout) customView
				.findViewById(R.id.action_jobDraft);
		if (actionDraft != null) {
			boolean isReadOnly = m_job.isReadOnly();
			if (isReadOnly) {
				ViewGroup parent = (ViewGroup) actionDraft.getParent();
				parent.removeView(actionDraft);
			} else {
				actionDraft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						mPopupWindow = null;
						MenuOnDraft();
					}
				});
			}
		}

		LinearLayout actionAdd = (LinearLayout) customView
				.findViewById(R.id.action_add);
		if (canAddJob == false) {
			ViewGroup parent = (ViewGroup) actionAdd.getParent();
			parent.removeView(actionAdd);

			LinearLayout addSeperator = (LinearLayout) customView
					.findViewById(R.id.add_seperator);
			if (addSeperator != null) {
				parent = (ViewGroup) addSeperator.getParent();
				parent.removeView(addSeperator);
			}
		} else {
			if (actionAdd != null) {
				actionAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						mPopupWindow = null;
						MenuOnAdd();
					}
				});
			}
		}

		// Places the popup at the top right, with its top at the overflow icon's top plus the
		// icon's height, so it opens just below the icon.
		final int[] location = new int[2];
		m_ivOverflow.getLocationInWindow(location);
		int height = m_ivOverflow.getHeight();
		mPopupWindow.showAtLocation(m_ivOverflow, Gravity.TOP | Gravity.RIGHT,
				0, location[1] + height);
	}

	/**
	 * Does the same draft save as savetodraft_OnClick, including the wait for the audio to stop.
	 */
	private void MenuOnDraft() {
		if (NeedWaitingForProcessingCommand(processingCommandDraft))
			return;

		setResult(WsGlobal.WS_ACTIVITY_RESULT_DRAFT, null);

		m_isShow = false;
		SaveJobInfo();
		WsAndroidMDApplication.stopBluetoothSco();

		if (m_audioController != null) {
			m_audioController.StopAll();
			m_audioController.Release();
		}
		m_audioController = null;

		if (m_job.mNewJob && m_job.IsEmpty()) {
			WsAndroidMDDbAdapter.DeleteJob(m_job);
		} else {
			m_job.mNewJob = false;
		}

		RestoreAudioMode();

		super.finish();
	}

	/**
	 * The checks run in order: wait for the audio to stop, reject a recording that is too short
	 * with an alert, silently ignore jobs that are not drafts, then send, either after a
	 * confirmation dialog or at once, depending on the setting.
	 */
	private void send_OnClick() {
		if (NeedWaitingForProcessingCommand(processingCommandSend))
			return;

		if (!canSend()) {
			WsAndroidMDApplication.createDialogOKAlert(this,
					(String) getText(R.string.app_fullname),
					"No dictation has been recorded.").show();
			return;
		}

		if (m_job.mSTATUS != WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT) {
			return;
		}

		boolean confirmEndJob = WsAndroidMDDbAdapter.confirmEndJob();
		if (confirmEndJob) {
			SaveJobInfo();

			// Refreshes the buttons after SaveJobInfo stopped the audio, before the dialog
			// appears.
			setAudioButtonState();
			Dialog dialog = WsAndroidMDApplication.createDialogOKCancelAlert(
					this, (String) getText(R.string.app_fullname),
					"Send current job.", "Send", "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendJob();
						}
					}, null);
			dialog.show();
		} else {
			sendJob();
		}
	}

	private void MenuOnScanBarcode() {
		// Without camera permission the first tap only asks for it, and the user taps again once
		// it is granted.
		if (!m_allowAccessCamera) {
			m_allowAccessCamera = RequesAppPermission(
					Manifest.permission.CAMERA, MY_PERMISSIONS_REQUEST_CAMERA);
			return;
		}
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		startActivityForResult(intent, ACTIVITY_BARCODE_SCAN_VIEW);
	}

	/**
	 * Waits for the audio to stop if needed, saves the job, then deletes it, either after a
	 * confirmation dialog or at once, depending on the stored setting.
	 */
	private void trash_OnClick() {
		if (NeedWaitingForProcessingCommand(processingCommandDelete))
			return;

		boolean showDeleteMessage = WsAndroidMDDbAdapter.confirmDeleteJob();
		if (showDeleteMessage) {
			SaveJobInfo();

			setAudioButtonState();

			Dialog dialog = WsAndroidMDApplication.createDialogOKCancelAlert(
					this, (String) getText(R.string.app_fullname),
					"Delete current job.", "Delete", "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteJob();
						}
					}, null);
			dialog.show();
		} else {
			SaveJobInfo();
			deleteJob();
		}
	}

	/**
	 * Queues the profile command when audio is active; otherwise it opens the profile screen at
	 * once.
	 */
	private void MenuOnProfile() {
		if (NeedWaitingForProcessingCommand(processingCommandProfile))
			return;

		profile_OnClick();
	}

	/**
	 * Asks for confirmation before closing this job and starting a new dictation.
	 */
	private void MenuOnAdd() {
		Dialog dialog = WsAndroidMDApplication.createDialogOKCancelAlert(this,
				(String) getText(R.string.app_fullname),
				"Are you sure to create new dictation?", "Create", "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						StartDictationNewDictation();
					}
				}, null);
		dialog.show();
	}

	private void SetAudioSeekBar() {

	}

	/**
	 * Shows the subject in the box, and in the title either the patient as "last, first" or "New
	 * Patient" when no record matches. Exceptions are swallowed, so a failed lookup leaves the
	 * previous title.
	 */
	private void LoadJobKeyFields() {
		try {
			m_editSubject.setText(m_job.mSUBJECTID);

			if (m_tvRecordViewTitle == null) {
				return;
			}

			WsTablePatient pt = WsTablePatient
					.getPatientRecord(m_job.mSUBJECTID);
			if (pt == null) {
				m_tvRecordViewTitle.setText("New Patient");
			} else {
				m_tvRecordViewTitle
						.setText(pt.mLASTNAME + ", " + pt.mFIRSTNAME);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The new key is stored only when MRN editing is enabled, so typed or scanned values are
	 * dropped for read-only jobs and jobs linked to a visit, a census or a source object.
	 */
	private void UpdateJobKeyFields(String newKey) {
		try {
			if (m_isMRNNumberEnabled)
				m_job.mSUBJECTID = newKey;
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the controller's total length into the job and the bar. A read-only job starts at
	 * position 0, and an editable one at the end, where the next recording will begin; for
	 * example, a 90,000 ms job shows "01:30.0" on both labels.
	 */
	private void LoadJobInfo() {
		m_job.mTIME_MS = (int) m_audioController.getAudioTotalLength();

		LoadJobKeyFields();

		m_seekBar.setMax(m_job.mTIME_MS);

		boolean isReadOnly = m_job.isReadOnly();
		if(isReadOnly) {
			m_seekBar.setProgress(0);
			m_textPosition.setText(ConvertTimeString(0));
		}else {
			m_seekBar.setProgress(m_job.mTIME_MS);
			m_textPosition.setText(ConvertTimeString(m_job.mTIME_MS));
		}
		m_textTotalSeconds.setText(ConvertTimeString(m_job.mTIME_MS));

		// Subject editing is allowed only for an editable job with no visit ID, no census ID and
		// no sourceObj.
		m_isMRNNumberEnabled = m_job.mVISITID == 0 && m_job.mCENSUSID == 0
				&& isReadOnly == false && m_job.sourceObj == null;
		m_editSubject.setEnabled(m_isMRNNumberEnabled);
		
		boolean visible = WsAndroidMDApplication.mZXingAvaialbe
				&& m_isMRNNumberEnabled;
		
		// The scan button is hidden when the scanner is missing or editing is off; nothing in this
		// class makes it visible again.
		if (visible == false) {
			m_llBarcodeScanner.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Stops the audio first, so callers can use it to stop as well. It then returns for read-only
	 * jobs, and otherwise stores the subject and current length and calls Dehydrate on the job;
	 * any exception ends the save silently.
	 */
	private void SaveJobInfo() {
		try {
			if (m_audioController != null) {
				m_audioController.StopAll();
			}

			if (m_job.isReadOnly())
				return;

			UpdateJobKeyFields((m_editSubject.getText().toString()).trim());

			if (m_audioController == null || m_job == null)
				return;

			m_job.mTIME_MS = (int) m_audioController.getAudioTotalLength();
			m_job.Dehydrate();
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns a CREATE_NEW_DICTATION result, releases the audio, deletes the job if it is new and
	 * empty, and hands the job to the application through mJobForNewDictation before closing
	 * without the teardown in the finish override.
	 */
	private void StartDictationNewDictation() {
		setResult(WsGlobal.WS_ACTIVITY_RESULT_CREATE_NEW_DICTATION, null);

		m_isShow = false;
		WsAndroidMDApplication.stopBluetoothSco();

		if (m_audioController != null) {
			m_audioController.StopAll();
			m_audioController.Release();
		}
		m_audioController = null;

		if (m_job.mNewJob && m_job.IsEmpty()) {
			WsAndroidMDDbAdapter.DeleteJob(m_job);
		} else {
			m_job.mNewJob = false;
		}

		RestoreAudioMode();

		((WsAndroidMDApplication) getApplication()).mJobForNewDictation = m_job;

		super.finish();
	}
}
