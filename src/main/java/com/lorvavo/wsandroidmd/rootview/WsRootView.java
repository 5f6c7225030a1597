/*
 * Hosts the app's main screen: four tabs (schedule, census, jobs, search) that share one ListView
 * and a swappable header fragment, plus a multi-select edit mode that deletes, restores or sends
 * checked rows. onCreate wires the views, builds one adapter per tab and registers runnables on
 * the shared sync object, then starts a server sync whose callbacks refresh the list and network
 * indicators. Tapping a row outside edit mode finds or creates a dictation job, stores it on the
 * application object and starts the profile or recorder activity. Much of the state is static or
 * lives on the application object, such as the auto-lock dialog, the instance count and the
 * current job, so it outlives any single instance of this screen.
 */
package com.lorvavo.wsandroidmd.rootview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.WsSyncWithServer;
import com.lorvavo.wsandroidmd.audioview.WsNewRecordView;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTable;
import com.lorvavo.wsandroidmd.database.WsTableCensus;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.database.WsTableSchedule;
import com.lorvavo.wsandroidmd.database.WsTableSetting;
import com.lorvavo.wsandroidmd.jobview.WsJobProfile;
import com.lorvavo.wsandroidmd.setting.WsSetting;
import com.lorvavo.wsandroidmd.util.AutoLockDialog;
import com.lorvavo.wsandroidmd.view.WsCensusAdapter;
import com.lorvavo.wsandroidmd.view.WsJobAdapter;
import com.lorvavo.wsandroidmd.view.WsPatientAdapter;
import com.lorvavo.wsandroidmd.view.WsPatientInfoAdapter;
import com.lorvavo.wsandroidmd.view.WsScheduleAdapter;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class WsRootView extends FragmentActivity  implements AdapterView.OnItemClickListener {
	
	/**
	 * Pull-to-refresh wrapper around the list; it may be absent from the layout, so onCreate only
	 * configures it when found.
	 */
	SwipeRefreshLayout mSwipeRefreshLayout;

	View  m_bandCensus;
	View  m_bandJobs;
	View  m_bandSchedule;
	View  m_bandSearch;

	TextView  m_tvJobs;
	TextView  m_tvSearch;

	ListView m_listView;

	RelativeLayout  m_rlDeleteButton;
	RelativeLayout  m_rlRestoreButton;
	RelativeLayout  m_rlSendButton;
	
	TextView  m_tvEditBackTitle;
	TextView  m_tvEditDeleteNo;
	TextView  m_tvEditSendNo;
	TextView  m_tvEditRestoreNo;

	private LinearLayout m_llrvcontrolheadertop= null; 
	private LinearLayout m_llrvcontrolheadertopedit = null; 
	private LinearLayout m_llRootViewTopID = null; 

	private RelativeLayout m_rlListviewParent = null; 
	
	/**
	 * Static tab visibility flags read by resetTabs on every onStart, so values set while this
	 * screen is hidden take effect when it returns.
	 */
	public static boolean m_bShowCensus = false;
	public static boolean m_bShowSchedule = true;
	
	/**
	 * Static tab captions; resetTabs copies the top-level ones into the tab TextViews on each
	 * onStart.
	 */
	public static String m_strTabCensus= "Census";
	public static String m_strTabCensusMyPatient= "My Patients";
	public static String m_strTabCensusAllPatient= "All Patients";
	public static String m_strTabCensusDeptPatient= "Dept Patients";
	
	public static String m_strTabSchedule= "Schedule";

	public static String m_strTabJobs = "Jobs";
	public static String m_strTabJobsToDo ="To Do";
	public static String m_strTabJobsDraft ="Draft"; 
	public static String m_strTabJobsOutbox ="Outbox";
	public static String m_strTabJobsSent ="Sent";


	public static AtomicBoolean mScreenCheckThreadRunning = new AtomicBoolean(false);

	/**
	 * Set by checkIfDeviceIsSamsungEdge; static so other code can read them without a reference to
	 * this screen.
	 */
	public static AtomicBoolean mIsSamsungEdgeDevice = new AtomicBoolean(false);
	public static AtomicBoolean mIsPhilipsDevice = new AtomicBoolean(false);

	/**
	 * True only when the system 12/24 hour setting reads "24"; it keeps its previous value when
	 * the setting is missing.
	 */
	public static AtomicBoolean mIs24HourFormat = new AtomicBoolean(false); 
	
	/**
	 * Static so the lock dialog outlives the instance that showed it; onCreate force-dismisses any
	 * leftover one, and CheckAudoLockScreen skips when one already exists.
	 */
	public static AutoLockDialog m_autoLockDialog = null;

	/**
	 * Dialog ids for showDialog; they must differ from DIALOG_PATIENTINFO (4), because
	 * onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int ABOUT_DIALOG_KEY = 10;

	private RelativeLayout m_tabCensus = null;
	private RelativeLayout m_tabSchedule = null;
	private TextView m_tvTabSchedule = null;
	private TextView m_tvTabCensus = null;
	private TextView m_tvTabJobs = null;

	private ImageButton m_btAddNew = null;


	/**
	 * Created on the UI thread, so runnables posted through it, such as m_updateNetworkResults,
	 * run on the UI thread.
	 */
	private final Handler m_handler = new Handler(); 

	private WsScheduleAdapter m_listScheduleAdapter = null;
	private WsCensusAdapter m_listCensusAdapter = null;
	private WsJobAdapter m_listJobsAdapter = null;
	private WsPatientAdapter m_listPatientAdapter = null;
	public WsPatientInfoAdapter m_patientInfoAdapter = null;

	/**
	 * Adapter currently attached to m_listView; ResetTab and SetListAdapts repoint it, and item
	 * clicks, edit-mode counts and refreshes all go through it.
	 */
	private BaseAdapter m_listAdapter = null; 

	private TextView m_tvDoctor = null; 

	
	/**
	 * Overflow menu popup; set only while it is showing and cleared on any user interaction or
	 * menu choice.
	 */
	private PopupWindow mPopupWindow;
	
	
	/**
	 * Row picked for a schedule or census dictation; kept in a field because the confirmation
	 * dialog's callback runs later and reads it from here.
	 */
	private Object m_listViewSelectedItem = null;
	/**
	 * Sets the manufacturer flag by comparing Build.MANUFACTURER without regard to case, then sets
	 * the edge-device flag to true on every call.
	 */
	private void checkIfDeviceIsSamsungEdge() {
		if (Build.MANUFACTURER.equalsIgnoreCase("Philips"))
			mIsPhilipsDevice.set(true);
		else
			mIsPhilipsDevice.set(false);
		
		mIsSamsungEdgeDevice.set(true);
	}
	/**
	 * Stores the default display's height and width in the application's static fields, after
	 * refreshing the device flags.
	 */
	private void getDeviceResolution(){
		checkIfDeviceIsSamsungEdge();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WsAndroidMDApplication.mDeviceScreenHeight = wm.getDefaultDisplay().getHeight();
		WsAndroidMDApplication.mDeviceScreenWidth = wm.getDefaultDisplay().getWidth();
	}
	
	/**
	 * Reads the system 12/24 hour setting; a null value leaves mIs24HourFormat as it was, and any
	 * exception is swallowed.
	 */
	private void getTime12_24HourSetting() {
		try
		{
			String hourSetting = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
			if (hourSetting != null)
				mIs24HourFormat.set(hourSetting.compareToIgnoreCase("24") == 0);
		}
		catch(Exception e)
		{
			
		}
	}
	
	
	/**
	 * Shows or hides the census and schedule tabs from the static flags and refreshes the three
	 * top-level captions; the jobs and search tabs are not hidden here.
	 */
	private void resetTabs() {
		if(m_bShowCensus)
		{
			m_tabCensus.setVisibility(View.VISIBLE);
		}
		else
		{
			m_tabCensus.setVisibility(View.GONE);
		}
		if(m_bShowSchedule)
		{
			m_tabSchedule.setVisibility(View.VISIBLE);
		}
		else
		{
			m_tabSchedule.setVisibility(View.GONE);
		}

		m_tvCensus.setText(m_strTabCensus);
		m_tvSchedule.setText(m_strTabSchedule);
		m_tvJobs.setText(m_strTabJobs);
	
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();

		// onCreate returns before building the adapters when the database reported a fatal error,
		// so without this guard m_listAdapter would be null below.
		if(WsAndroidMDDbAdapter.mFotalError)
			return;


		// Marks this as the top activity, which CheckAudoLockScreen and the auto-lock dialog
		// depend on.
		WsAndroidMDApplication.mTopActivity = this;
		
		m_listAdapter.notifyDataSetChanged();
		resetTabs();
		
		// Clears the app-starting flag only after the first successful start of this screen.
		WsAndroidMDApplication.mAppStarting.set(false);
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		// Same guard as onStart: with a fatal database error the adapters were never created.
		if(WsAndroidMDDbAdapter.mFotalError)
			return;


		WsAndroidMDApplication.mTopActivity = this;

		m_listAdapter.notifyDataSetChanged();
		// Each return to the foreground checks whether the inactivity timeout has passed and, if
		// so, shows the lock dialog.
		CheckAudoLockScreen();
	}




	/**
	 * Every activity launched for a result from here, including settings, recorder and job
	 * profile, carries a "startedActivity" extra naming this screen as the launcher.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra("startedActivity", WsGlobal.WS_ACTIVITY_WSANDROIDMD);
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Request codes for the three child activities; onActivityResult returns without action for
	 * all of them when no follow-up job is pending.
	 */
	private final int ACTIVITY_SETTING = 1;
	private final int ACTIVITY_RECORDER_VIEW = 2;
	private final int ACTIVITY_JOB_PROFILE_VIEW = 3;

	/**
	 * Static count of live instances of this screen; onCreate raises it, onBackPressed and
	 * ClearAllStacks lower it.
	 */
	private static int m_stackCount = 0;

	/**
	 * When an instance already exists (count above zero), lowers the count, finishes every
	 * activity in this task affinity and returns true so onCreate stops early; otherwise returns
	 * false.
	 */
	private boolean ClearAllStacks(){
		if(m_stackCount>0)
		{
			m_stackCount--;
			ActivityCompat.finishAffinity(this); 
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A fatal database error shows a single-button dialog whose dismissal ends the process,
		// and skips all other setup.
		if(WsAndroidMDDbAdapter.mFotalError)
		{
			Dialog errorDlg = WsAndroidMDApplication.createDialogOKCancelAlert(this, (String) getText(R.string.app_fullname),
					WsAndroidMDDbAdapter.mFotalErrorMessage, "Exit",null,null,null);
			errorDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					System.exit(0);
				}});
			errorDlg.show();
			return;
		}

		// Window features must be requested before setContentView, which is why they come first
		// here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS);
		

		// Registers this instance on the application object so other components can reach the root
		// screen.
		WsAndroidMDApplication app = (WsAndroidMDApplication) this.getApplication(); 
		app.mWsRootView = this;
		// A lock dialog left from an earlier instance is force-dismissed, and the last-activity
		// time and logon flag are reset so the new instance starts unlocked.
		if(m_autoLockDialog!=null)
		{
			m_autoLockDialog.ForceDismiss();
			m_autoLockDialog = null;
			WsAndroidMDApplication.mLastActivityDate.set(0);
			WsAndroidMDApplication.mLogonScreenDialogShow.set(false);
		}
		// If another instance was counted, this one finishes the task and stops; only the first
		// instance goes on to build the UI.
		if(ClearAllStacks())
			return;
		m_stackCount++;

		// Records whether any installed app handles the barcode scan intent, for later use by
		// other screens.
		WsAndroidMDApplication.mZXingAvaialbe = WsAndroidMDApplication.getIntentAvailable(this, "com.google.zxing.client.android.SCAN");

		setContentView(R.layout.activity_ws_root_view);


		GetControlID();

		// The sync object calls these runnables after network and table updates; they must be set
		// before WsGlobalLoading starts a sync.
		WsAndroidMDApplication.m_updateNetworkStatus = m_updateNetworkStatus;
		WsAndroidMDApplication.mSyncWithServe.m_updateResults = m_updateResults;

		m_patientInfoAdapter = new WsPatientInfoAdapter(this);

		m_listView =(ListView)findViewById(R.id.JobListView);

		// Adapters must exist before SetListAdapts attaches the schedule adapter and before
		// ResetTab switches between them.
		CreateListAdaptor();
		SetListAdapts();
		
        mSwipeRefreshLayout =
                (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if(mSwipeRefreshLayout!=null)
        {
	        mSwipeRefreshLayout.setColorSchemeResources(
	                android.R.color.holo_blue_bright,     
	                android.R.color.holo_blue_dark,     
	                android.R.color.holo_green_dark
	                );
	        mSwipeRefreshLayout.setOnRefreshListener(
	                new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	Log.i ("lorvavo", "refresh");
	                // The sync is posted 10 ms later on a new Handler; the spinner is then stopped
	                // at once, without waiting for the sync to finish.
	                new Handler().postDelayed(new Runnable(){
	                	public void run(){
	                		OnRefresh();
	                		mSwipeRefreshLayout.setRefreshing(false);
	                	}}, 10);
	            } } );
        }
		// Starts the first sync with the server after registering the result callbacks.
		WsGlobalLoading();
		
		getDeviceResolution();
		// Selects the schedule tab (index 0), which also installs its header fragment and adapter.
		ResetTab(0);
		resetTabs();
	}

	/**
	 * Builds the two managed dialogs on first showDialog; unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		// The patient info dialog is built with placeholder items from a resource array;
		// onPrepareDialog replaces its list adapter with m_patientInfoAdapter each time it is
		// shown.
		case DIALOG_PATIENTINFO:

		{
			AlertDialog.Builder builder; 

			builder = new AlertDialog.Builder( new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog)  );

			TextView tvTitle = WsAndroidMDApplication.getAlertDialogTitleView(this,"Patient Info");
			builder.setCustomTitle(tvTitle);


			builder.setItems(R.array.select_dialog_items, null);

			builder.setPositiveButton("Close", null);

			final AlertDialog dlgInfo = builder.create();
			return dlgInfo;
		}	 

		// About dialog: picks a landscape or portrait layout from the current orientation.
		case ABOUT_DIALOG_KEY: { 
			boolean bLandscape = (this.getResources().getConfiguration().orientation  == Configuration.ORIENTATION_LANDSCAPE);

			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView;

			if(bLandscape)
				textEntryView = factory.inflate(R.layout.formatted_dialog_landscape, null);
			else
				textEntryView = factory.inflate(R.layout.formatted_dialog, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog));

			builder.setIcon(R.drawable.empty); 

			// Fallback version shown when the package lookup below throws.
			String s = "2.0.0";
			try {
				PackageInfo pckage;
				pckage = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
				// Version is versionName, a dot, then versionCode; for example "3.1" with code 45
				// shows as "Version 3.1.45".
				s = pckage.versionName + "." + String.valueOf(pckage.versionCode);

				TextView tvRC = (TextView) textEntryView.findViewById(R.id.tvVersion);
				tvRC.setText("Version "+s);
			} catch (Exception e){}

			// Landscape puts the version in the title; portrait shows only the app name there,
			// leaving the version in the layout's text view.
			if(bLandscape)
				builder.setCustomTitle( WsAndroidMDApplication.getAlertDialogTitleView(this, getText(R.string.app_fullname)+" Version "+ s));
			else
				builder.setCustomTitle( WsAndroidMDApplication.getAlertDialogTitleView(this, String.valueOf(getText(R.string.app_fullname))));

			builder.setView(textEntryView);
			builder.setPositiveButton("Close",
					null);
			AlertDialog dlgAbout = builder.create();

			// Removing the dialog on dismiss makes the next showDialog rebuild it, so a changed
			// orientation picks the matching layout.
			dlgAbout.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					WsRootView.this.removeDialog(ABOUT_DIALOG_KEY);
				}
			});


			return dlgAbout; 
		}


		}
		return null;  
	}


	/**
	 * One adapter per tab; census starts in "my patients" mode and jobs in "to do" mode.
	 */
	private void CreateListAdaptor() {

		m_listScheduleAdapter = new WsScheduleAdapter(this);
		m_listCensusAdapter = new WsCensusAdapter(WsCensusAdapter.CENSUS_MY_PATIENT,this);
		m_listJobsAdapter =  new WsJobAdapter(WsJobAdapter.JOBS_TODO,this);
		m_listPatientAdapter = new WsPatientAdapter(this);
	}

	/**
	 * Dialog id for patient info; also checked in onPrepareDialog.
	 */
	private static final int DIALOG_PATIENTINFO = 4;
	
	/**
	 * Clearing the lookup-table-done flag makes the next sync fetch the lookup tables again before
	 * uploading jobs.
	 */
	private void OnRefresh(){
		WsAndroidMDApplication.mSyncWithServe.SetSyncLookupTableDone(false);
		WsAndroidMDApplication.mSyncWithServe.SyncTablesAndUploadJobs();
	}

	
	/**
	 * Registers the list and network result callbacks on the shared sync object, then starts
	 * syncing tables and uploading jobs.
	 */
	private void WsGlobalLoading()
	{
		WsAndroidMDApplication.mSyncWithServe.m_updateResults = m_updateResults; 
		WsAndroidMDApplication.mSyncWithServe.m_updateNetworkResults = m_updateNetworkResults;
		WsAndroidMDApplication.mSyncWithServe.SyncTablesAndUploadJobs();
	}

	View m_vOnline = null;
	ProgressBar m_progress = null;
	public ImageView m_imbOverflow = null;
	

	/**
	 * Wraps updateNetworkStatus so the sync code can post it to run later.
	 */
	final Runnable m_updateNetworkStatus = new Runnable() {
		public void run() {
			updateNetworkStatus();
		}
	};

	/**
	 * Spins the network progress bar while the network is busy and stops it otherwise.
	 */
	public void updateNetworkStatus() {
		boolean busy = WsAndroidMDApplication.NetworkIsBusy();
		m_progress.setIndeterminate(busy);
	}

	final Runnable m_updateNetworkResults = new Runnable() {
		public void run() {
			updateNetworkResultsInUi();
		}
	};

	/**
	 * Posts through m_handler so the online indicator is updated on the UI thread even when called
	 * from elsewhere.
	 */
	public void JustUpdateNetworkResults(){
			m_handler.post(m_updateNetworkResults);
	}
	/**
	 * Any exception while reading the online state is ignored, leaving the indicator unchanged.
	 */
	public void updateNetworkResultsInUi() {
		try
		{
			setOnlineIndicator(WsAndroidMDApplication.IsOnLine());
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Picks the on, off or undetermined indicator; any status other than WS_ONLINE_on or
	 * WS_ONLINE_off shows undetermined.
	 */
	public void setOnlineIndicator(int status) {
		if(m_vOnline==null)
			return;

		getResources().getDrawable(R.drawable.textview_shadow_grey);
		Drawable indicator;
		if(status==WsGlobal.WS_ONLINE_on)
			indicator = getResources().getDrawable(R.drawable.onlineindicator_on);
		else if(status==WsGlobal.WS_ONLINE_off)
			indicator = getResources().getDrawable(R.drawable.onlineindicator_off);
		else
			indicator = getResources().getDrawable(R.drawable.onlineindicator_undetermine);
		m_vOnline.setBackgroundDrawable(indicator);
	}

	/**
	 * Run by the sync object after it updates tables, to refresh the list and header.
	 */
	final Runnable m_updateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};



	/**
	 * Refreshes the active list and the doctor name, then checks the hash support flags from the
	 * sync.
	 */
	public void updateResultsInUi() {
		m_listAdapter.notifyDataSetChanged();

		WsTableSetting doctorName = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_NAME);
		m_tvDoctor.setText(doctorName.mSettingValue);
		// When the server requires hash support but the device lacks it, a dialog is shown and its
		// dismissal ends the process.
		if(!WsSyncWithServer.m_isDeviceSupportHash.get() 
				&& WsSyncWithServer.m_isSupportHash.get())
		{
			Dialog errorDlg = WsAndroidMDApplication.createDialogOKCancelAlert(this, 
					(String) WsRootView.this.getText(R.string.app_fullname),
					WsSyncWithServer.m_isDeviceHashFotalErrorMessage, 
					"Exit",null,null,null);
			errorDlg.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dialog) {
					System.exit(0);
				}});
			errorDlg.show();
		}
	}


	/**
	 * Back first leaves edit mode; only outside edit mode does it lower the instance count and
	 * finish.
	 */
	@Override
	public void onBackPressed(){
		if(m_editMode)
		{
			SetEditMode();
		}
		else
		{
			m_stackCount--;
			super.finish();
		}
	}

	/**
	 * Any touch closes the overflow popup and records activity time, which the auto-lock timeout
	 * is measured from.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if(mPopupWindow!= null){
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		WsAndroidMDApplication.SetLastActivityDateTime();
	}

	/**
	 * Initial list setup: the schedule adapter is attached and published as the application's
	 * active job adapter, and this activity handles row clicks.
	 */
	private void SetListAdapts() {
		m_listAdapter = m_listScheduleAdapter;
		m_listView.setAdapter(m_listAdapter);
		m_listView.setOnItemClickListener(this);

		WsAndroidMDApplication.mActiveJobAdapter = m_listAdapter;
		m_listAdapter.notifyDataSetChanged();


		m_patientInfoAdapter = new WsPatientInfoAdapter(this);

		m_listView.setBackgroundResource(android.R.color.white); 

		{
			m_listView.setCacheColorHint(Color.TRANSPARENT); 
			// Divider gradient runs transparent, opaque black, transparent, giving a 1-pixel line
			// that fades at both ends.
			m_listView.setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
					new int[] {0,0xFF000000,0}));
			m_listView.setDividerHeight(1);
		}

		m_listView.setTextFilterEnabled(true);

		// Multiple choice mode is set here, while the checked state shown in edit mode is kept in
		// each row's mChecked field.
		m_listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		// A long press enters edit mode and checks the pressed row; it always returns true, so the
		// press is consumed and no click follows.
		m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int pos, long id) {
				if(!m_editMode)
				{
					SetEditMode();
					SetSelectedItem(pos);
					return true;
				}
				else
					return true;
			}
		});
	}


	/**
	 * True while the multi-select edit header is showing; SetEditMode is the only place that flips
	 * it.
	 */
	boolean m_editMode  = false; 


	/**
	 * Marks the row at pos as checked and refreshes the counts; it does nothing outside edit mode
	 * or when the current tab has no selectable list, as on search.
	 */
	private void SetSelectedItem(int pos){
		if(!m_editMode)
			return;

		ArrayList<?> al = getCurrentList();
		if(al==null)
			return;

		WsTable wst = (WsTable)m_listAdapter.getItem(pos);

		if(wst==null)
			return;

		wst.mChecked = true;

		m_listAdapter.notifyDataSetChanged();
		UpdateJobCounts();
	}

	/**
	 * Toggles edit mode, switching the top header between the normal bar and the edit bar and
	 * telling all three row adapters.
	 */
	private void SetEditMode(){

		// On the search tab (3) edit mode can only be left, never entered, because search rows
		// cannot be selected.
		if(m_curTab==3)
		{
			if(!m_editMode)
				return;
		}
		// Toggles rather than sets, so callers that finish an action here (delete, restore, send,
		// back) rely on edit mode being on to turn it off.
		m_editMode = !m_editMode  ;	 

		if(m_editMode)
		{
			m_btAddNew.setVisibility(View.INVISIBLE);
			m_listCensusAdapter.mEditMode  = true;
			m_listScheduleAdapter.mEditMode  = true; 
			m_listJobsAdapter.mEditMode  = true;

			// Entering edit mode clears every row's edit flags first, so no selection carries over
			// from an earlier session.
			m_listCensusAdapter.cleanRecorderEditFlags();
			m_listScheduleAdapter.cleanRecorderEditFlags();
			m_listJobsAdapter.cleanRecorderEditFlags();

			String strTitle = "";

			switch(m_curTab){
			case 0:
				strTitle = "Schedule";
				break; 
			case 1:
				strTitle = "Census";
				break;
			case 2:
				strTitle = "Jobs";
				break;
			case 3:
				strTitle = "Search";
				break;

			}

			m_tvEditBackTitle.setText(strTitle);

			this.m_llrvcontrolheadertop.setVisibility(View.INVISIBLE);
			this.m_llrvcontrolheadertopedit.setVisibility(View.VISIBLE);

			UpdateJobCounts();
		}
		else
		{
			// Leaving edit mode does not clear the rows' checked flags; they are cleared on the
			// next entry.
			m_btAddNew.setVisibility(View.VISIBLE);

			m_listCensusAdapter.mEditMode  = false;
			m_listScheduleAdapter.mEditMode  = false;
			m_listJobsAdapter.mEditMode  = false;

			this.m_llrvcontrolheadertop.setVisibility(View.VISIBLE);
			this.m_llrvcontrolheadertopedit.setVisibility(View.INVISIBLE);
		}

		// Redraw and relayout are needed because the two header bars swap visibility without
		// changing size.
		m_listAdapter.notifyDataSetChanged();

		m_rlListviewParent.invalidate();
		this.m_llRootViewTopID.invalidate();
		this.m_llRootViewTopID.requestLayout();
	}


	TextView m_tvCensus;
	TextView m_tvSchedule;
	/**
	 * Tab label views indexed 0 schedule, 1 census, 2 jobs, 3 search, the same order ResetTab,
	 * SetSubFragment and SetEditMode use.
	 */
	TextView[] m_arrTabTexts = new TextView[4];

	/**
	 * Current tab index, 0 to 3 in the same order as m_arrTabTexts.
	 */
	int m_curTab = 0;
	/**
	 * Selection bands under each tab, same index order; ResetTab shows only the current one.
	 */
	View[] m_arrBand = new View[4];

	WsRootViewHeaderCensus m_fragCensus = null;
	WsRootViewHeaderSchedule m_fragScedule = null;
	WsRootViewHeaderJobs m_fragJobs = null;
	WsRootViewHeaderSearch m_fragSearch = null; 

	/**
	 * Looks up every view, wires the tab, overflow, new-job and edit-bar buttons, and fills the
	 * tab arrays; it must run after setContentView.
	 */
	private void GetControlID(){
		m_rlListviewParent = (RelativeLayout) this.findViewById(R.id.listviewparent);
		m_llRootViewTopID = (LinearLayout) this.findViewById(R.id.RootViewTopID);
		m_llrvcontrolheadertop = (LinearLayout) this.findViewById(R.id.rvcontrolheadertop);
		m_llrvcontrolheadertopedit = (LinearLayout) this.findViewById(R.id.rvcontrolheadertopedit);
		
		m_llrvcontrolheadertop.setVisibility(View.VISIBLE);
		m_llrvcontrolheadertopedit.setVisibility(View.INVISIBLE);
		m_llRootViewTopID.requestLayout();


		m_vOnline = findViewById(R.id.vOnline);

		m_progress = (ProgressBar) findViewById(R.id.progressNetwork);

		// SRC_IN tints the progress animation white while keeping its shape.
		Drawable drawable = m_progress.getIndeterminateDrawable();

		drawable.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);

		m_progress.setIndeterminate(true);

		// One header fragment per tab; SetSubFragment swaps them into the header container.
		m_fragCensus = new WsRootViewHeaderCensus();
		m_fragScedule = new WsRootViewHeaderSchedule();
		m_fragJobs = new WsRootViewHeaderJobs();
		m_fragSearch = new WsRootViewHeaderSearch(); 

		m_tvSchedule = (TextView)this.findViewById(R.id.textSchedule);
		m_tvCensus = (TextView)this.findViewById(R.id.textCensus);
		m_tvJobs = (TextView)this.findViewById(R.id.textJobs);
		m_tvSearch = (TextView)this.findViewById(R.id.textSearch);

		m_tvDoctor = (TextView)this.findViewById(R.id.tvDoctor);
		// Shows the doctor name stored in settings; updateResultsInUi refreshes it after each
		// sync.
		WsTableSetting doctorName = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_NAME);
		m_tvDoctor.setText(doctorName.mSettingValue);

			m_bandSchedule = findViewById(R.id.bandSchedule);
			m_bandCensus = findViewById(R.id.bandCensus);
			m_bandJobs = findViewById(R.id.bandJobs);
			m_bandSearch = findViewById(R.id.bandSearch);

		m_imbOverflow = (ImageView) this.findViewById(R.id.ivActionOverflow);

		// Tapping the overflow area opens the settings/about popup; the area is optional in the
		// layout.
		LinearLayout actionOverflowParent = (LinearLayout)findViewById(R.id.ActionOverflowParent);
		if (actionOverflowParent != null) {
			actionOverflowParent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ShowPopupWindowMenu();
				}
			});
		}
		
		m_tabSchedule = (RelativeLayout)this.findViewById(R.id.btSchedule);
		if(m_tabSchedule!=null)
		{
			m_tabSchedule.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					ResetTab(0);
				}});
		}
		m_tvSchedule = (TextView)this.findViewById(R.id.textSchedule);

		m_tabCensus = (RelativeLayout)this.findViewById(R.id.btCensus);
		if(m_tabCensus!=null)
		{
			m_tabCensus.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					ResetTab(1);
				}});
		}
		m_tvCensus = (TextView)this.findViewById(R.id.textCensus);

		RelativeLayout button = (RelativeLayout)this.findViewById(R.id.btJobs);
		if(button!=null)
		{
			button.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					ResetTab(2);

				}});
		}
		m_tvJobs = (TextView)this.findViewById(R.id.textJobs);

		button = (RelativeLayout)this.findViewById(R.id.btSearch);
		if(button!=null)
		{
			button.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					ResetTab(3);

				}});
		}

		// Fills the band array in tab order; ResetTab indexes it directly, so each slot must be a
		// view found in the layout.
		m_arrBand[0] = m_bandSchedule;
		m_arrBand[1] = m_bandCensus;
		m_arrBand[2] = m_bandJobs;
		m_arrBand[3] = m_bandSearch;

		// Fills the label array in the same order as the bands.
		m_arrTabTexts[0] = m_tvSchedule;
		m_arrTabTexts[1] = m_tvCensus;
		m_arrTabTexts[2] = m_tvJobs;
		m_arrTabTexts[3] = m_tvSearch;

		// Floating button that starts a dictation job with no linked schedule, census or patient.
		m_btAddNew = (ImageButton)this.findViewById(R.id.btNewJob); 
		if(m_btAddNew!=null)
		{
			m_btAddNew.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					OnNewJob();
				}});
		}

		m_tvEditBackTitle = (TextView)this.findViewById(R.id.lbTitle);
		m_tvEditDeleteNo = (TextView)this.findViewById(R.id.DeleteNo);
		m_tvEditSendNo = (TextView)this.findViewById(R.id.SendNo);
		m_tvEditRestoreNo = (TextView)this.findViewById(R.id.RestoreNo);

		// The edit bar's back button leaves edit mode through the same toggle.
		RelativeLayout parentbtBack = (RelativeLayout)this.findViewById(R.id.btBackParent);
		if(parentbtBack!=null)
		{
			parentbtBack.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					SetEditMode();
				}});
		}
		

		m_rlDeleteButton = (RelativeLayout)this.findViewById(R.id.llDelete);
		if(m_rlDeleteButton!=null)
		{
			m_rlDeleteButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					DeleteSelectedItems();
				}});
		}

		m_rlRestoreButton = (RelativeLayout)this.findViewById(R.id.llRestore);
		if(m_rlRestoreButton!=null)
		{
			m_rlRestoreButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					RestoreSelectedItems();
				}});
		}

		m_rlSendButton = (RelativeLayout)this.findViewById(R.id.llSend);
		if(m_rlSendButton!=null)
		{
			m_rlSendButton.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					SendSelectedItems();
				}});
		}
	}

	/**
	 * Asks for confirmation only when the delete-confirmation setting is on; otherwise deletes the
	 * checked rows at once.
	 */
	private void DeleteSelectedItems(){
		if(WsAndroidMDDbAdapter.confirmDeleteJob())
			WsAndroidMDApplication.createDialogOKCancelAlert(this, (String) getText(R.string.app_fullname),
					"Are you sure to delete selected jobs?", "Delete", "Cancel",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteSelectedJobs();
				}
			}, null).show();
		else
		{
			deleteSelectedJobs();
		}
	}

	/**
	 * Restores the checked rows, then toggles edit mode off.
	 */
	private void RestoreSelectedItems(){
		restoreSelectedJobs();
		SetEditMode();
	}

	/**
	 * Sends the checked rows, asking first when the end-job confirmation setting is on; both
	 * branches leave edit mode after sending.
	 */
	private void SendSelectedItems(){
		if(WsAndroidMDDbAdapter.confirmEndJob())
			WsAndroidMDApplication.createDialogOKCancelAlert(this, (String) getText(R.string.app_fullname),
					"Send selected jobs?", "Send", "Cancel",
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendSelectedJobs();
					SetEditMode();
				}
			}, null).show();
		else
		{
			sendSelectedJobs();
			SetEditMode();
		}
	}

	/**
	 * Builds a fresh popup each time with Settings and About entries; each entry closes the popup
	 * before acting.
	 */
	private void ShowPopupWindowMenu(){
		LayoutInflater layoutInflator = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		int layoutId;
		
		layoutId = R.layout.pop_rootview_menu;

		final View popUpView = layoutInflator.inflate(layoutId, null); // inflating popup layout
		// The popup is sized to its content.
		mPopupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); // Creation of popup
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			mPopupWindow.setElevation(5.0f);

		TextView tvSettings = (TextView)popUpView.findViewById(R.id.tvSettings);
		tvSettings.setText("Settings  ");
		
		TextView tvAbout = (TextView)popUpView.findViewById(R.id.tvAbout);
		tvAbout.setText("About");

		LinearLayout ll = (LinearLayout)popUpView.findViewById(R.id.action_setting);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
				setting_OnClick();
			}
		});
		
		ll = (LinearLayout)popUpView.findViewById(R.id.action_about);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
				about_OnClick();
			}
		});

		// show the menu right-aligned just below the overflow icon
		int[] coord = new int[2];
		m_imbOverflow.getLocationInWindow(coord);
		int h = m_imbOverflow.getHeight();
		
		// With the overflow icon's top at y 48 in the window and a height of 96, the popup's top
		// edge is placed at y 144, flush to the right edge.
		mPopupWindow.showAtLocation(m_imbOverflow, Gravity.TOP|Gravity.RIGHT, 0, h+coord[1]);

	}

	/**
	 * Switches the visible tab: updates bands and bold labels, swaps the header fragment and
	 * attaches that tab's adapter to the shared list.
	 */
	public void ResetTab(int i) {
		this.m_curTab = i;

		// Loops over all four tabs; only the chosen index gets a visible band and a bold label.
		for (int j = 0; j < 4; j++)
			if (j == m_curTab )  
			{
				m_arrBand[j].setVisibility(View.VISIBLE);
				m_arrTabTexts[j].setTypeface(null,Typeface.BOLD);
			} else {
				m_arrBand[j].setVisibility(View.INVISIBLE);
				m_arrTabTexts[j].setTypeface(null,Typeface.NORMAL);
			}

		this.SetSubFragment(m_curTab);
		
		// Chooses the adapter by tab; the same index order is used in SetSubFragment.
		switch(m_curTab){
		case 0:
			m_listAdapter = m_listScheduleAdapter;
			break;
		case 1:
			m_listAdapter = m_listCensusAdapter;
			break;
		case 2:
			m_listAdapter = m_listJobsAdapter;
			break;
		// Index 3, and any other value, falls through to the patient search adapter.
		default:
			m_listAdapter = m_listPatientAdapter;
			break;
		}
		
		m_listView.setAdapter(m_listAdapter);
		if(m_listAdapter!=null){
			m_listAdapter.notifyDataSetChanged();
		}
		
	}

	/**
	 * Reloads the census adapter for the given patient filter type; the null check covers calls
	 * made before the adapters are created.
	 */
	public void LoadCensusList(int type){
		if(m_listCensusAdapter==null)
			return;

		m_listCensusAdapter.LoadPatient(type); 
		m_listCensusAdapter.notifyDataSetChanged();

	}

	/**
	 * Reloads the jobs adapter for the given job list type, with the same null guard.
	 */
	public void LoadJobsList(int type){
		if(m_listJobsAdapter==null)
			return;
		m_listJobsAdapter.LoadAdapterType(type); 
		m_listJobsAdapter.notifyDataSetChanged();

	}

	/**
	 * Replaces the header container's fragment with the one for the given tab.
	 */
	public void SetSubFragment(int itab) {

		{
			// A new census header is built on every call, so only it gets the intent's extras as
			// arguments; the other headers keep their first instances.
			m_fragCensus = new WsRootViewHeaderCensus();
		}
		// Only layouts that include the header container get a header fragment.
		if (findViewById(R.id.flHeaderTop3) != null) {

			// pass the Intent's extras to the fragment as arguments
			m_fragCensus.setArguments(getIntent().getExtras());

			FragmentTransaction t = getSupportFragmentManager().beginTransaction();

			switch(itab)
			{
			case 0:
				t.replace(R.id.flHeaderTop3, m_fragScedule);
				break;
			case 1:
				t.replace(R.id.flHeaderTop3, m_fragCensus);
				break;
			case 2:
				t.replace(R.id.flHeaderTop3, m_fragJobs);
				break;
			default:
				t.replace(R.id.flHeaderTop3, m_fragSearch);
				break;
			}

			// commit schedules the replacement, so the new header appears after this method
			// returns.
			t.commit();
		}
	}



	/**
	 * Runs when a child activity returns; any follow-up job the child left on the application
	 * object is consumed and cleared first.
	 */
	@Override	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

		WsAndroidMDApplication WsApp = (WsAndroidMDApplication)this.getApplication(); 
		WsTableDictation selected = WsApp.mJobForNewDictation;

		WsApp.mJobForNewDictation = null;

		// With no follow-up job every request code returns without action.
		if (selected == null) {


			switch(requestCode) {
			case ACTIVITY_SETTING:
			{
			}
			return;
			case ACTIVITY_RECORDER_VIEW:
			{
			}
			return;
			case ACTIVITY_JOB_PROFILE_VIEW:
			{
			}
			return;


			} 

			return; 
		}


		// A follow-up job copies the source and ids of the returned job into a new draft and opens
		// it at once.
		WsApp.mJob = getNewDictationJobFromDictation(selected);
		WsApp.mOpenedJobNo.set((int)(WsApp.mJob.mRowid));
		StartDictationJob();


		// Reloads today's schedule or the census when the new job links to a visit or census row,
		// so their status reflects the new draft.
		if(selected.mVISITID>0)
			WsAndroidMDDbAdapter.LoadScheduleFromCurrentDate();
		if(selected.mCENSUSID>0)
			WsAndroidMDDbAdapter.LoadCensus();
	}


	/**
	 * Row click: in edit mode it toggles the row's checked mark; otherwise it opens a dictation
	 * job for the row's type.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Object  item = m_listAdapter.getItem(position); 

		// The tick icon is updated in place on the clicked view instead of redrawing the whole
		// list.
		if(m_editMode)
		{
			ImageView imageView = (ImageView)v.findViewById(R.id.imgJobRowCheck);

			// Patient search rows cannot be selected in edit mode.
			if(item instanceof WsTablePatient)
			{
				return;
			}
			if(item instanceof WsTableDictation)
			{
				WsTableDictation tableDic = (WsTableDictation) item; 

				tableDic.mChecked = !tableDic.mChecked;
				if(imageView!=null){
					if(tableDic.mChecked)
						imageView.setImageResource(R.drawable.jobrow_tick);
					else
						imageView.setImageResource(R.drawable.jobrow_untick);
				}
				UpdateJobCounts();
				return;
			}
			if(item instanceof WsTableCensus)
			{
				WsTableCensus tableCensus = (WsTableCensus)item; 

				tableCensus.mChecked = !tableCensus.mChecked;
				if(imageView!=null){
					if(tableCensus.mChecked)
						imageView.setImageResource(R.drawable.jobrow_tick);
					else
						imageView.setImageResource(R.drawable.jobrow_untick);
				}
				UpdateJobCounts();
				return;
			}
			if(item instanceof WsTableSchedule)
			{
				WsTableSchedule tableSchedule = (WsTableSchedule)item; 
				tableSchedule.mChecked = !tableSchedule.mChecked;
				if(imageView!=null){
					if(tableSchedule.mChecked)
						imageView.setImageResource(R.drawable.jobrow_tick);
					else
						imageView.setImageResource(R.drawable.jobrow_untick);
				}
				UpdateJobCounts();
				return;
			}
		}
		else
		{
			// Outside edit mode each row type starts its own job path: patients always get a new
			// job, job rows open that job, and census and schedule rows reuse a linked job or
			// create one.
			if(item instanceof WsTablePatient)
			{
				StartDictationJobForPatient((WsTablePatient) item);
				return;
			}
			if(item instanceof WsTableDictation)
			{
				StartDictationJobFromJob((WsTableDictation) item);
				return;
			}
			if(item instanceof WsTableCensus)
			{
				StartDictationJobForCensus((WsTableCensus)item);
				return;
			}
			if(item instanceof WsTableSchedule)
			{
				StartDictationJobForSchedule((WsTableSchedule)item);
				return;
			}
		}
	}

	/**
	 * Rebinds the patient info list each time the dialog opens, so it shows the adapter's current
	 * contents.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {


		if(id==DIALOG_PATIENTINFO)
		{	 
			AlertDialog dlg = (AlertDialog)dialog;

			ListView lv = dlg.getListView();
			if(lv!=null)
				lv.setAdapter(m_patientInfoAdapter);

		}
	}

	public void ShowPatientInfo(){

		showDialog(DIALOG_PATIENTINFO);

	}
	/**
	 * Hides the soft keyboard for the given text field; it returns early when the input method is
	 * not active and ignores any exception.
	 */
	public static void HideSoftKeyboardForTextEdit(Context context, EditText edMsg){
		try{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		if(!imm.isActive())
			return;
		imm.hideSoftInputFromWindow(edMsg.getWindowToken(), 0);
		}
		catch (Exception e)
		{
			
		}
	}


	/**
	 * Creates a job with no schedule source and opens it.
	 */
	private void OnNewJob() {
		WsAndroidMDApplication WsApp = (WsAndroidMDApplication)this.getApplication();
		WsApp.mJob = getDictationJobForSchedule(null);
		WsApp.mOpenedJobNo.set((int)(WsApp.mJob.mRowid));
		StartDictationJob();
	}

	/**
	 * Creates, inserts and adds to the draft list a new job that copies the source object and
	 * subject, visit and census ids of dic.
	 */
	private WsTableDictation getNewDictationJobFromDictation(WsTableDictation dic) {

		WsTableDictation dictation = null;

		dictation = WsAndroidMDDbAdapter.createANewJob(null);


		dictation.sourceObj = dic.sourceObj;
		dictation.mSUBJECTID = dic.mSUBJECTID;
		dictation.mVISITID = dic.mVISITID;
		dictation.mCENSUSID = dic.mCENSUSID;

		dictation.mrnEditable = false;
		dictation.mNewJob = true;

		dictation.Insert();

		// The new job is added to the in-memory draft list so the jobs tab shows it without a
		// reload.
		WsAndroidMDDbAdapter.getDictationDraft().add(dictation);

		WsAndroidMDDbAdapter.UpdateScheduleCensusStatus(dictation);

		return dictation;
	}


	/**
	 * Returns the schedule's existing job when its id resolves; otherwise creates and inserts a
	 * new draft and links the schedule to it. With null, as OnNewJob passes, it always creates a
	 * new unlinked job.
	 */
	private WsTableDictation getDictationJobForSchedule(WsTableSchedule schedule) {
		WsTableDictation dictation = null;

		if (schedule != null)
			if (schedule.mDictationJobID > 0)
				dictation = WsAndroidMDDbAdapter.getWsTableDictation(schedule.mDictationJobID);

		// Reused jobs are not reinserted; only their source object is refreshed.
		if (dictation != null) {
			dictation.sourceObj = schedule;
			return dictation;
		}

		// Only a new job reaches here, either because the schedule has no job id above zero or
		// because the lookup returned null.
		dictation = WsAndroidMDDbAdapter.createANewJob(schedule);

		dictation.sourceObj = schedule;
		if(dictation.sourceObj!=null)
		{
			dictation.mSUBJECTID = schedule.mSUBJECTID;
			dictation.mVISITID = schedule.mVISITID;
		}


		dictation.mrnEditable = false;
		dictation.mNewJob = true;

		dictation.Insert();

		WsAndroidMDDbAdapter.getDictationDraft().add(dictation);

		// The schedule stores the new job's row id, is marked draft and saved, and leaves the
		// to-do list.
		if (schedule != null) {
			schedule.mDictationJobID = (int) dictation.mRowid;
			schedule.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DRAFT;
			schedule.Dehydrate();
			WsAndroidMDDbAdapter.RemoveScheduleFromToDoList(schedule, dictation);
			WsAndroidMDDbAdapter.UpdateScheduleCensusStatus(dictation);
		}

		return dictation;
	}

	/**
	 * Opens the job profile screen first when profiling is set to come before recording; otherwise
	 * goes straight to the recorder.
	 */
	private void StartDictationJob() {
		Intent intent = new Intent();
		
		// Both paths go through the overridden startActivityForResult, so the intent carries the
		// launcher extra.
		if(WsAndroidMDDbAdapter.getWsTableSettingProfiling()==WsGlobal.WS_PROFILING_PRIOR_RECORDING)
		{
			intent.setClass(this, WsJobProfile.class);
			startActivityForResult(intent, ACTIVITY_JOB_PROFILE_VIEW);
		}
		else
		{
			intent.setClass(this, WsNewRecordView.class);
			startActivityForResult(intent, ACTIVITY_RECORDER_VIEW);
		}
	}

	

	/**
	 * Ignores deleted schedule rows; a completed row with no linked job asks before creating a new
	 * dictation.
	 */
	private void StartDictationJobForSchedule(WsTableSchedule selected) {
		// Stored before the null check so the confirmation callback below can find it.
		m_listViewSelectedItem = selected;
		if(m_listViewSelectedItem==null)
			return;
		if(selected.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_DELETED)
			return;

		// Example: a row with status completed and job id 0 shows the confirmation; with job id 12
		// it opens job 12 at once.
		if(selected.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED && selected.mDictationJobID<=0)
			WsAndroidMDApplication.createDialogOKCancelAlert(this,(String)getText(R.string.app_fullname),  "Are you sure you want to create new dictation?",
				"Create",
				"Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StartDictationJobForSchedule2();
					}
				}
				, null).show();
		else
			StartDictationJobForSchedule2();
	}

	/**
	 * Second step for schedules, called at once or from the dialog's Create button.
	 */
	private void StartDictationJobForSchedule2() {
		if(m_listViewSelectedItem==null)
			return;
		// The selection field is shared with the census path, so the type is checked again before
		// the cast.
		if(!(m_listViewSelectedItem instanceof WsTableSchedule))
			return;

		WsTableSchedule selected = (WsTableSchedule) m_listViewSelectedItem;

		WsAndroidMDApplication WsApp = (WsAndroidMDApplication)this.getApplication();
		WsApp.mJob = getDictationJobForSchedule(selected);
		WsApp.mOpenedJobNo.set((int)(WsApp.mJob.mRowid));
		StartDictationJob();
	}
	

	/**
	 * Census version of getDictationJobForSchedule: reuses a linked job or creates a draft and
	 * links the census row, but leaves the to-do list alone.
	 */
	private WsTableDictation getDictationJobForCensus(WsTableCensus census) {
		WsTableDictation dictation = null;

		if (census != null)
			if (census.mDictationJobID> 0)
				dictation = WsAndroidMDDbAdapter.getWsTableDictation(census.mDictationJobID);

		if (dictation != null) {
			dictation.sourceObj = census;
			return dictation;
		}

		dictation = WsAndroidMDDbAdapter.createANewJob(census);

		if(census!=null)
		{
			dictation.mSUBJECTID = census.mSUBJECTID;
			dictation.mCENSUSID = census.mCENSUSID;
		}

		dictation.mrnEditable = false;
		dictation.mNewJob = true;
		dictation.sourceObj = census;

		dictation.Insert();

		WsAndroidMDDbAdapter.getDictationDraft().add(dictation);

		if (census != null) {

			census.mDictationJobID =(int) dictation.mRowid;
			census.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DRAFT;
			census.Dehydrate();

			WsAndroidMDDbAdapter.UpdateScheduleCensusStatus(dictation);
		}



		return dictation;
	}

	/**
	 * Same rules as the schedule path: deleted rows are ignored and completed rows without a job
	 * ask for confirmation.
	 */
	private void StartDictationJobForCensus(WsTableCensus selected) {
		m_listViewSelectedItem = selected;
		if(m_listViewSelectedItem==null)
			return;
		if(selected.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_DELETED)
			return;

		if(selected.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED && selected.mDictationJobID<=0)
			WsAndroidMDApplication.createDialogOKCancelAlert(this,(String)getText(R.string.app_fullname),  "Are you sure you want to create new dictation?",
				"Create",
				"Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StartDictationJobForCensus2();
					}
				}
				, null).show();
		else
			StartDictationJobForCensus2();
		return; 
	}

	/**
	 * Second step for census rows, with the same type check on the shared selection field.
	 */
	private void StartDictationJobForCensus2() {
		if(m_listViewSelectedItem==null)
			return;
		if(!(m_listViewSelectedItem instanceof WsTableCensus))
			return;

		WsTableCensus selected = (WsTableCensus)m_listViewSelectedItem;

		WsAndroidMDApplication WsApp = (WsAndroidMDApplication)this.getApplication(); 
		WsApp.mJob = getDictationJobForCensus(selected);
		WsApp.mOpenedJobNo.set((int)(WsApp.mJob.mRowid));

		StartDictationJob();	
	}
	

	/**
	 * Patient rows always get a new job; a patient with a row id below 1 is not stored yet and is
	 * inserted after the job.
	 */
	private WsTableDictation getDictationJobForPatient(WsTablePatient patient) {
		WsTableDictation dictation = null;

		dictation = WsAndroidMDDbAdapter.createANewJob(patient);

		if(patient!=null)
		{
			dictation.mSUBJECTID = patient.mSUBJECTID;
		}

		dictation.mrnEditable = false;
		dictation.mNewJob = true;
		dictation.sourceObj = patient;

		dictation.Insert();

		if(patient!=null)
		{
			if(patient.mRowid<1)
				patient.Insert();
		}

		WsAndroidMDDbAdapter.getDictationDraft().add(dictation);


		return dictation;
	}


	/**
	 * Builds a new job for the patient and opens it.
	 */
	private void StartDictationJobForPatient(WsTablePatient patient) {
		WsAndroidMDApplication WsApp = (WsAndroidMDApplication)this.getApplication();
		WsApp.mJob = getDictationJobForPatient(patient);
		WsApp.mOpenedJobNo.set((int)(WsApp.mJob.mRowid));
		StartDictationJob();
	}

	
	/**
	 * Opens an existing job as is, first filling in its source object when that is missing.
	 */
	private void StartDictationJobFromJob(WsTableDictation dictation) {
		WsAndroidMDApplication WsApp = (WsAndroidMDApplication)this.getApplication(); 
		LoadMissingSourceObjForJob(dictation);
		WsApp.mJob = dictation;
		WsApp.mOpenedJobNo.set((int)(WsApp.mJob.mRowid));
		StartDictationJob(); 
	}


	/**
	 * Fills a missing source from the ids in priority order visit, census, subject; only the first
	 * match is loaded.
	 */
	private void LoadMissingSourceObjForJob(WsTableDictation dictation) {
		if(dictation.sourceObj!=null)
			return;
		if(dictation.mVISITID>0)
		{
			dictation.sourceObj = WsAndroidMDDbAdapter.getWsTableSchedule(dictation.mVISITID);
			return; 
		}
		if(dictation.mCENSUSID>0)
		{
			dictation.sourceObj = WsAndroidMDDbAdapter.getWsTableCensus(dictation.mCENSUSID);
			return;
		}
		if(dictation.mSUBJECTID!=null)
		{
			dictation.sourceObj = WsAndroidMDDbAdapter.getWsTablePatient(dictation.mSUBJECTID);
			return;
		}
	}


	/**
	 * Opens settings; no action follows its return.
	 */
	private void setting_OnClick(){
		Intent intent = new Intent();
		intent.setClass(WsRootView.this, WsSetting.class);
		startActivityForResult(intent, ACTIVITY_SETTING);
	}

	private void about_OnClick(){
		showDialog(ABOUT_DIALOG_KEY);
	}
	
	/**
	 * Returns the backing list of the current adapter, or null for the patient search adapter,
	 * which none of the three checks match.
	 */
	private ArrayList<?> getCurrentList() {
		ArrayList<?> ret = null;

		if (m_listAdapter instanceof WsScheduleAdapter )
		{
			ret = m_listScheduleAdapter.getCurrentList();
		}
		
		if (m_listAdapter instanceof WsCensusAdapter )
		{
			ret = m_listCensusAdapter.getCurrentList();
		}
		
		if (m_listAdapter instanceof WsJobAdapter)
		{
			ret = m_listJobsAdapter.getCurrentList();
		}
		return ret;
	}

	/**
	 * Counts the checked rows each edit-bar action applies to, shows the counts and dims and
	 * disables any button with a count of zero.
	 */
	private void UpdateJobCounts() {
		ArrayList<?> table = getCurrentList();

		int deleteCount = 0;
		int sendCount = 0;
		int restoreCount = 0;
		// Example: a checked draft job with mTIME_MS 1200 counts toward delete and send; a checked
		// deleted schedule whose job lookup returns null counts toward restore only, giving delete
		// 1, send 1, restore 1.
		for (int i = 0; i < table.size(); i++) {
			WsTable item = (WsTable) table.get(i);

			if(item.mChecked)
			{
				if(canDelete(item))
					deleteCount++;
				if(canSend(item))
					sendCount++;
				if(canRestore(item))
					restoreCount++;
			}
		}

		m_tvEditDeleteNo.setText(String.valueOf(deleteCount));
		

		 m_tvEditSendNo.setText(String.valueOf(sendCount));
		 m_tvEditRestoreNo.setText(String.valueOf(restoreCount));

		// Buttons with nothing to act on are drawn at 40% opacity and ignore clicks.
		if(deleteCount>0)
		{
			m_rlDeleteButton.setClickable(true);
			m_rlDeleteButton.setAlpha(1.0f);
		}
		else
		{
			m_rlDeleteButton.setClickable(false);
			m_rlDeleteButton.setAlpha(0.4f);
		}

		if(restoreCount>0)
		{
			m_rlRestoreButton.setClickable(true);
			m_rlRestoreButton.setAlpha(1.0f);
		}
		else
		{
			m_rlRestoreButton.setClickable(false);
			m_rlRestoreButton.setAlpha(0.4f);
		}

		if(sendCount>0)
		{
			m_rlSendButton.setClickable(true);
			m_rlSendButton.setAlpha(1.0f);
		}
		else
		{
			m_rlSendButton.setClickable(false);
			m_rlSendButton.setAlpha(0.4f);
		}
	}

	/**
	 * Sendable means the row's own or linked job has mTIME_MS over 500 and local draft status.
	 */
	private boolean canSend(WsTable item) {
		WsTableDictation dic;
		boolean isCompleted = false;

		if(item instanceof WsTableDictation) 
		{
			dic = (WsTableDictation) item;
			// For a job row, mTIME_MS of exactly 500 is not enough; it must be 501 or more.
			if(dic.mTIME_MS>500 && dic.mSTATUS==WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT)
				isCompleted = true;
		}

		if(item instanceof WsTableSchedule) 
		{
			WsTableSchedule sw =(WsTableSchedule)item; 
			dic = WsAndroidMDDbAdapter.getWsTableDictation(sw.mDictationJobID);
			if(dic!=null&&	dic.mTIME_MS>500&& dic.mSTATUS==WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT)
				isCompleted = true;
		}

		if(item instanceof WsTableCensus) 
		{
			WsTableCensus ct = (WsTableCensus) item;
			dic = WsAndroidMDDbAdapter.getWsTableDictation(ct.mDictationJobID);
			if(dic!=null && dic.mTIME_MS>500 && dic.mSTATUS==WsGlobal.WS_JOB_LOCAL_STATUS_DRAFT)
				isCompleted = true;
		}

		return isCompleted;
	}

	/**
	 * Only schedule or census rows with deleted status can be restored; job rows never count.
	 */
	private boolean canRestore(WsTable item) {
		boolean isCompleted = false;

		if(item instanceof WsTableSchedule) 
		{
			WsTableSchedule sw =(WsTableSchedule)item;
			if(sw.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_DELETED)
				isCompleted = true;
		}

		if(item instanceof WsTableCensus) 
		{
			WsTableCensus ct = (WsTableCensus) item;
			if(ct.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_DELETED)
				isCompleted = true;
		}

		return isCompleted;
	}



	/**
	 * Job rows can always be deleted; schedule and census rows cannot when already deleted or when
	 * completed without a linked job.
	 */
	private boolean canDelete(WsTable item) {
		boolean isCompleted = false;

		if(item instanceof WsTableDictation) 
		{
			return true;
		}

		if(item instanceof WsTableSchedule) 
		{
			WsTableSchedule sw =(WsTableSchedule)item; 

			if(sw.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_DELETED)
				return false; 
			
			if(sw.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED && sw.mDictationJobID<=0)
				return false; 
			
			return true;
		}

		if(item instanceof WsTableCensus) 
		{
			WsTableCensus ct = (WsTableCensus) item;
			if(ct.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_DELETED)
				return false; 
			
			if(ct.mSTATUS==WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED && ct.mDictationJobID<=0)
				return false; 
			
			return true;
		}

		return isCompleted;
	}


	/**
	 * Deletes every checked row that passes canDelete, reloads the schedule data, refreshes and
	 * leaves edit mode.
	 */
	private void deleteSelectedJobs() {
		ArrayList<?> table = getCurrentList();


		for (int i = 0; i < table.size(); i++) {
			WsTable item = (WsTable) table.get(i);

			if(item.mChecked)
			{
				if(canDelete(item))
				{
					if(item instanceof WsTableSchedule)
					{
						WsTableSchedule sw =(WsTableSchedule) item;
						
						// A dictated row goes back to completed rather than deleted, so it stays
						// visible but can no longer be deleted.
						if(sw.mDICTATED == 1)
							sw.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
						else
							sw.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DELETED;
						
						sw.Dehydrate();

						// The status is saved before the linked job is removed; the link is then
						// cleared and the row saved again.
						WsTableDictation dic= WsAndroidMDDbAdapter.getWsTableDictation(sw.mDictationJobID);
						if(dic!=null)
						{
							WsAndroidMDDbAdapter.DeleteJob(dic);
							
							sw.mDictationJobID = 0;
							sw.Dehydrate();
						}

					}
					else if(item instanceof WsTableCensus)
					{
						WsTableCensus ct =( WsTableCensus) item;
						
						if(ct.mDICTATED == 1)
							ct.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_COMPLETED;
						else
							ct.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_DELETED;

						ct.Dehydrate();

						WsTableDictation dic = WsAndroidMDDbAdapter.getWsTableDictation(ct.mDictationJobID);
						if(dic!=null)
						{
							WsAndroidMDDbAdapter.DeleteJob(dic);
							ct.mDictationJobID=0;
							ct.Dehydrate();							
						}
					}
					else if(item instanceof WsTableDictation)
					{
						WsTableDictation dic = (WsTableDictation) item;
						WsAndroidMDDbAdapter.DeleteJob(dic);
					}
				}
			}
		}
		//and reload census and schedule

		WsAndroidMDDbAdapter.LoadScheduleFromCurrentDate();
		WsAndroidMDDbAdapter.LoadScheduleToDo();

		m_listAdapter.notifyDataSetChanged();

		// Called only from edit mode, so the toggle turns edit mode off.
		SetEditMode();
	}


	/**
	 * Returns checked deleted schedule and census rows to normal status and saves every checked
	 * row of those types.
	 */
	private void restoreSelectedJobs() {
		ArrayList<?> table = getCurrentList();


		for (int i = 0; i < table.size(); i++) {
			WsTable item = (WsTable) table.get(i);

			if(item.mChecked)
			{
				if(item instanceof WsTableSchedule)
				{
					WsTableSchedule sw =(WsTableSchedule) item;
					if(sw.mSTATUS == WsGlobal.WS_SERVER_JOB_STATUS_DELETED)
						sw.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_NORMAL;
					
					sw.Dehydrate();
				}
				else if(item instanceof WsTableCensus)
				{
					WsTableCensus ct =( WsTableCensus) item;
					
					if(ct.mSTATUS == WsGlobal.WS_SERVER_JOB_STATUS_DELETED)
						ct.mSTATUS = WsGlobal.WS_SERVER_JOB_STATUS_NORMAL;

					ct.Dehydrate();
				}
			}
		}
		m_listAdapter.notifyDataSetChanged();
	}

	/**
	 * Moves each sendable checked row's job to the outbox queue, then starts a sync to upload it.
	 */
	private void sendSelectedJobs() {
		ArrayList<?> table = getCurrentList();
		WsTableDictation dictation;
		boolean hasScheduleStatusChangedToQueus = false;

		for (int i = 0; i < table.size(); i++) {
			WsTable item = (WsTable) table.get(i);

			if(item.mChecked)
			{
				if(canSend(item))
				{
					dictation = null;

					if(item instanceof WsTableSchedule)
					{
						WsTableSchedule sw =(WsTableSchedule) item;
						dictation= WsAndroidMDDbAdapter.getWsTableDictation(sw.mDictationJobID);
					}
					if(item instanceof WsTableCensus)
					{
						WsTableCensus ct =( WsTableCensus) item;
						dictation = WsAndroidMDDbAdapter.getWsTableDictation(ct.mDictationJobID);
					}
					if(item instanceof WsTableDictation)
					{
						dictation = (WsTableDictation) item;
					}

					if(dictation!=null)
					{
						WsAndroidMDDbAdapter.UpdateJobStatusQueue(dictation,WsGlobal.WS_JOB_LOCAL_STATUS_OUTBOX);
						hasScheduleStatusChangedToQueus = true;
					}
				}
			}
		}
		// The sync starts only when at least one job was queued.
		if(hasScheduleStatusChangedToQueus)
		{
			WsAndroidMDApplication.mSyncWithServe.SyncTablesAndUploadJobs();//will send data to server
		}
		m_listAdapter.notifyDataSetChanged();
	}

	/**
	 * Tracks screen on and off broadcasts; each screen-on also triggers a sync, ignoring any
	 * error.
	 */
	private class ScreenReceiver extends BroadcastReceiver {

		public boolean wasScreenOn = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				wasScreenOn = false;
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				wasScreenOn = true;
				try
				{
					WsAndroidMDApplication.mSyncWithServe.SyncTablesAndUploadJobs();
				}
				catch(Exception e){}
			}


		}
	}

	/**
	 * Reuses the existing lock dialog if there is one; otherwise creates it on the top activity
	 * and marks the logon dialog as showing. Errors are swallowed.
	 */
	private void ShowAutoLockDialog() {
		try
		{
			Log.i("lorvavo", "ShowAutoLockDialog start");
			if(m_autoLockDialog!=null)
			{
				m_autoLockDialog.show();
				Log.i("lorvavo", "ShowAutoLockDialog m_autoLockDialog.show(), just return");
				return;
			}
			// Built on the top activity rather than this one, so it appears over whichever screen
			// is in front.
			m_autoLockDialog = new AutoLockDialog(WsAndroidMDApplication.mTopActivity);
			WsAndroidMDApplication.mLogonScreenDialogShow.set(true);
			m_autoLockDialog.show();
			Log.i("lorvavo", "ShowAutoLockDialog m_autoLockDialog.show()");
		}
		catch(Exception e){}
		finally
		{
			Log.i("lorvavo", "ShowAutoLockDialog finish");
		}
	}
	/**
	 * Shows the lock dialog on the UI thread when the inactivity timeout has passed, unless no
	 * activity is on top.
	 */
	public void CheckAudoLockScreen() {
		Log.i ("lorvavo", "CheckAudoLockScreen: appforeground=" + WsAndroidMDApplication.m_foreground.get());

		if(WsAndroidMDApplication.mTopActivity==null)  
			return;
		// A lock dialog already exists, so nothing more is shown.
		if (m_autoLockDialog != null) 
			return;
		if(WsAndroidMDApplication.IsTimeOutForScreenLogon())
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowAutoLockDialog();
					Log.i("lorvavo", "new check thread for ShowAutoLockDialog");
				}
			});
		}
	}
}
