/*
 * Builds and runs the settings screen. Each stored setting whose ID is below 1000 becomes one row:
 * a spinner, text field, switch, numeric picker or read-only text. A network-check button row
 * comes after them. Spinners, switches and pickers update their WsTableSetting from
 * WsAndroidMDDbAdapter and call Dehydrate on it as soon as they change. The doctor ID, password
 * and URL fields are compared and written only when the screen is left, its state is saved or the
 * network is checked. Changing the department reloads the worktype list for that department, and
 * any change to a connection field makes the save step clear two lookup tables and start a resync.
 * The network check runs on a worker thread and posts its toast back through a Handler.
 */
package com.lorvavo.wsandroidmd.setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.WsAndroidMDApplication;
import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDepartment;
import com.lorvavo.wsandroidmd.database.WsTableSetting;
import com.lorvavo.wsandroidmd.database.WsTableWorktype;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.util.WsConvert;
import com.lorvavo.wsandroidmd.webservice.WsMobService;
import com.lorvavo.wsandroidmd.webservice.WsNetworkManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Builds its rows once in onCreate. After that the activity's fields hold the views and adapters
 * that the selection handlers, the save step and the picker popup share.
 */
public class WsSetting  extends Activity {
	private static final int ABOUT_DIALOG_KEY = 0;
	/**
	 * Request code for the barcode scan activity; onActivityResult only uses a result that carries
	 * this code.
	 */
	private static final int ACTIVITY_BARCODE_SCAN_VIEW = 1;
    /**
     * Request code sent with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;
	/**
	 * Row views in display order; onCreate attaches them to LinearLayout01 in this order, and
	 * getNetworkConnectionView appends the check button row last.
	 */
	private ArrayList<View> m_list_row_items = new ArrayList<View>();
	
	//Cached setting db
	private ArrayList<WsTableSetting> m_settings = null;
	//Department adapter
	private ArrayAdapter<String> m_dept_adapter = null;
	/**
	 * Refilled in place by ResetWorktypeAdapterForDept whenever the department changes, so the
	 * worktype spinner bound to it updates without being rebound.
	 */
	private ArrayAdapter<String> m_worktype_adapter = null; 
	private ArrayAdapter<String> m_deptworktype_adapter = null;
	/**
	 * Fixed-choice adapters. The selection handlers turn each entry's position into a stored
	 * value, so the order of entries in createSpinnerAdapters must match those handlers.
	 */
	private ArrayAdapter<String> m_network_adapter = null;
	private ArrayAdapter<String> m_profiling_adapter = null;
	/**
	 * For screen timeout the stored value is the position in this list itself, so inserting an
	 * entry would shift the meaning of every stored value after it.
	 */
	private ArrayAdapter<String> m_screentimeout = null;
	private ArrayAdapter<String> m_recording_quality_adapter = null;
	/**
	 * SaveEditViewTextToDB and CheckNetworkConnect read all three fields directly, so the doctor
	 * ID, password and URL rows must all have been built before either runs.
	 */
	private EditText m_text_doctorID=null;
	private EditText m_text_password=null;	
	private EditText m_text_url=null;
	
	/**
	 * Value labels of the numeric picker rows, kept so the picker's change listener can show the
	 * new number beside the matching title.
	 */
	private TextView m_tv_max_search_rec=null;
	private TextView m_tv_max_download_rec=null;
	private TextView m_tv_max_sent_rec=null;
	private TextView m_tv_day_cache_forward=null;
	private TextView m_tv_day_cache_backward=null;
	/**
	 * Record-count pickers move in steps of this size: picker index n stands for n*5 records.
	 */
	private final static int NUMERIC_PICKER_STEP = 5;
	
 	/**
 	 * Written by the network-check worker thread and read by updateResults on the UI thread after
 	 * the Handler post.
 	 */
 	private String m_toastMsg = "";
 	/**
 	 * Created while the activity is constructed on the UI thread, so runnables posted from the
 	 * worker thread run on the main looper.
 	 */
 	private final Handler m_handler = new Handler();
	/**
	 * True between onStart and onStop; updateResults shows its toast only while this holds.
	 */
	private boolean m_active = false;
	/**
	 * Whether the camera may be used for barcode scanning; set in onCreate from the platform level
	 * and updated from the permission request result.
	 */
	private boolean m_allowAccessCamera=false;
	
	/**
	 * Copies of the field text taken on the UI thread before the worker thread starts; the worker
	 * passes m_url to the availability check.
	 */
	private String m_doctorID="";
	private String m_pwd="";
	private String m_url="";
    /**
     * Worktype ID last stored; ResetWorktypeAdapterForDept uses it to keep the same worktype
     * selected when the department changes.
     */
    private int m_currentSelectedWorktypeID = 0;
    /**
     * Null until the worktype row is built; while it is null, ResetWorktypeAdapterForDept only
     * refills the adapter and selects nothing.
     */
    private Spinner m_worktypeSpinner = null;
	/**
	 * Number picker popup currently shown, or null; ShowPopupWindowMenu and onUserInteraction
	 * dismiss it before dropping the reference.
	 */
	private PopupWindow mPopupWindow;
	//
	private boolean m_connectInfoChanged=false;
	//
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
		// Window features must be requested before setContentView adds content, which is why both
		// requests come before the layout is set further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().setBackgroundDrawableResource(android.R.color.white);
		//
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Load the worktypes of the current department
	    WsTableSetting deptSetting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DEPARTMENT);
	    String dept = deptSetting.mSettingValue;
	    // The worktype list is set for this department before createSpinnerAdapters runs, because
	    // that method fills the worktype adapter from getWorktypeOfDept.
	    int deptID = WsConvert.parseInt(dept, 0);
	    //
	    WsAndroidMDDbAdapter.setWorktypeForDept(deptID);
		//get department and worktype, and build the adapter for spinner
        createSpinnerAdapters();
        //Camera permission has to be requested at runtime from Android 6
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Only set up front here; onContextItemSelected asks for the permission the first time
			// a scan is chosen.
			m_allowAccessCamera = false;
		}
		else{
			m_allowAccessCamera = true;
		}
        //
		ArrayList<WsTableSetting> cacheSettings = WsAndroidMDDbAdapter.getSetting();
		//
		m_settings = new ArrayList<WsTableSetting>();
		//
		for (int i = 0; i < cacheSettings.size(); i++)
		{
			// LoadDisplayValue runs on every setting, shown or not, before its row is built,
			// because the default row displays mDisplayValue.
			WsTableSetting setting = cacheSettings.get(i);
			//
			setting.LoadDisplayValue();
			//IDs from 1000 on are extra settings that are not shown
			if(setting.mS_ID<1000)
			{
				// m_settings keeps only the shown settings, in the same order as their rows.
				m_settings.add(setting);				
				//
				View item = getListViewRowView(setting);
				// The adapters created above must exist by now, since the spinner rows bind them
				// while being built.
				m_list_row_items.add(item);
			}
		}
		// Appended after all setting rows, so the network-check button is always the last row on
		// screen.
		getNetworkConnectionView();

		// The row views were inflated with no parent earlier and are attached to LinearLayout01
		// only from here on.
		setContentView(R.layout.settingview);
		//Setting settings
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout=(LinearLayout)findViewById(R.id.LinearLayout01);
		// Dividers go only between rows: with 3 rows, i runs 0 to 2 and dividers follow rows 0 and
		// 1, giving 2 dividers.
		int _size=m_list_row_items.size();
		for(int i=0;i<_size;i++)
		{
			View view=m_list_row_items.get(i);
			layout.addView(view);
			//add line divider
			if(i<_size-1)
			{
				View rowView = inflater.inflate(R.layout.view_divider, null);
				// Each divider is a full-width view 2 pixels tall.
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
				layout.addView(rowView, lp);
			}
		}
	    //Hookup the cancel button
	  	RelativeLayout cancelButtonParent = (RelativeLayout)findViewById(R.id.btCancelParent);
	    //
	  	cancelButtonParent.setOnClickListener(new View.OnClickListener()
	  	{
	  		public void onClick(View v)
	  		{
	  			// Goes through onBackPressed so the field save and the service version request run
	  			// before the activity closes.
	  			onBackPressed();
				WsAndroidMDApplication.SetLastActivityDateTime();
	  		}
	  	});
	  	
	  	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
    }
    /**
     * The edited fields are also saved here, so text typed before the activity is paused or killed
     * still goes through SaveEditViewTextToDB.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		//Auto save when Activity is paused, on IPC intent
    	SaveEditViewTextToDB();
    	//
	    super.onSaveInstanceState(outState);
	}
    @Override
    public void onRestoreInstanceState(Bundle outState)
    {
	    super.onRestoreInstanceState(outState);
	}
    @Override
    public void finish()
    {
    	// Saves before closing. onBackPressed calls super.finish directly, so a back press does
    	// not save twice.
    	SaveEditViewTextToDB();
    	super.finish();
    }
    /**
     * Saves, asks WsMobService for the web service version with a null argument, then closes
     * through super.finish, skipping the overridden finish and its second save.
     */
    @Override
	public void onBackPressed()
	{
	    //
    	SaveEditViewTextToDB();
	    //
		WsMobService.GetWebServiceVersion(null);
		////////
		super.finish();
	}
	//Methods
    private View getListViewRowView(WsTableSetting setting)
	{
		//Get view for a setting row
		View rowView;
		// Builds one row per setting ID and wires its control. Rows are inflated with no parent
		// and attached later in onCreate.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		//
		switch (setting.mS_ID)
		{
			case WsGlobal.SETTING_ID_DEPARTMENT: //department
			{
				TextView textView;
				rowView = inflater.inflate(R.layout.tablerow_spinner, null);
				//
				Spinner sp_dept = (Spinner)rowView.findViewById(R.id.rowspinner);
				textView = (TextView)rowView.findViewById(R.id.txtLabel);
				textView.setText(setting.mDisplayTitle);
				//
				sp_dept.setAdapter(m_dept_adapter);
				//
				sp_dept.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
						// Android reports a spinner's first selection to its listener once the
						// spinner is laid out. DeptSelected therefore also runs when the screen
						// opens and writes the shown department back.
						DeptSelected(pos);
					}
					public void onNothingSelected(AdapterView<?> parent)
					{
					   return;
					}
				});
				// The stored ID is matched against the authorised departments by mDEPTID to find
				// the spinner position.
				int deptID=WsConvert.parseInt(setting.mSettingValue, 0);
				ArrayList<WsTableDepartment> depts = WsAndroidMDDbAdapter.getDepartmentAuthor();
				int selectIndex=-1;
				for(int i=0; i<depts.size(); i++)
				{
					if(deptID == depts.get(i).mDEPTID)
					{
						selectIndex=i;
						break;
					}
				}
				if(selectIndex>-1)
					sp_dept.setSelection(selectIndex);
				else
				{
					// When the stored department is not in the list, the first entry is shown and
					// its ID is used to load worktypes; with an empty list deptID stays as parsed.
					sp_dept.setSelection(0);
					if(depts.size()>0)
						deptID=depts.get(0).mDEPTID;
				}
				// ResetWorktypeAdapterForDept then loads the worktypes of this department; if the
				// worktype row is not built yet, it only refills the adapter.
				sp_dept.setPrompt("Choose Department");
				//After loading dept, we have to load worktype using current dept values
				ResetWorktypeAdapterForDept(deptID);
			}
			break;
			case WsGlobal.SETTING_ID_WORKTYPE: //worktype
			{
				TextView textView;
				// This spinner is kept in m_worktypeSpinner so a later department change can
				// reselect it.
				rowView = inflater.inflate(R.layout.tablerow_spinner, null);
				//
				Spinner sp_worktype = (Spinner)rowView.findViewById(R.id.rowspinner);
				//save for reuse
	            m_worktypeSpinner = sp_worktype;
				textView = (TextView)rowView.findViewById(R.id.txtLabel);
				textView.setText(setting.mDisplayTitle);
				//
				sp_worktype.setAdapter(m_worktype_adapter);
				//
				sp_worktype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
						WorktypeSelected(pos);
					}
					public void onNothingSelected(AdapterView<?> parent)
					{
					   return;
					}
				});
				//
				int workID=WsConvert.parseInt(setting.mSettingValue, -1);
			    // -1 is passed as the parse fallback. If no worktype ID equals the parsed value,
			    // setSelection is skipped and the spinner keeps its default position.
			    m_currentSelectedWorktypeID = workID;
			    //
				ArrayList<WsTableWorktype> workTypes = WsAndroidMDDbAdapter.getWorktypeOfDept();
				// The list comes from getWorktypeOfDept, so it reflects the department last passed
				// to setWorktypeForDept in onCreate or by the department row.
				int selectIndex=-1;
				for(int i=0; i<workTypes.size();i++)
				{
					if(workID==workTypes.get(i).mWTID)
					{
						selectIndex=i;
						break;
					}
				}
				if(selectIndex>-1)
					sp_worktype.setSelection(selectIndex);
				sp_worktype.setPrompt("Choose Work Type");
			}
			break;
			case WsGlobal.SETTING_ID_PROFILING: //profiling
			{
				TextView textView;
				rowView = inflater.inflate(R.layout.tablerow_spinner, null);
				//
				Spinner sp_profiling = (Spinner)rowView.findViewById(R.id.rowspinner);
				//
				textView = (TextView)rowView.findViewById(R.id.txtLabel);
				textView.setText(setting.mDisplayTitle);
				//
				sp_profiling.setAdapter(m_profiling_adapter);
				//
				sp_profiling.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
					    profilingSelected(pos);
					}
					public void onNothingSelected(AdapterView<?> parent)
					{
					   return;
					}
				});
				// Positions follow the adapter order None, Prior to recording, After recording.
				// Any other stored value shows None.
				int selectedIndex=0;
				//
				if(setting.mSettingValue.compareToIgnoreCase(Integer.toString(WsGlobal.WS_PROFILING_PRIOR_RECORDING))==0)
					selectedIndex=1;
				if(setting.mSettingValue.compareToIgnoreCase(Integer.toString(WsGlobal.WS_PROFILING_AFTER_RECORDING))==0)
					selectedIndex=2;
				//
				sp_profiling.setSelection(selectedIndex);
				sp_profiling.setPrompt("Choose profiling");
			}
			break;
			case WsGlobal.SETTING_ID_SCREEN_TIMEOUT: //screen timeout
			{
				TextView textView;
				rowView = inflater.inflate(R.layout.tablerow_spinner, null);
				//
				Spinner sp_screentimeout = (Spinner)rowView.findViewById(R.id.rowspinner);
				//
				textView = (TextView)rowView.findViewById(R.id.txtLabel);
				textView.setText(setting.mDisplayTitle);
				//
				sp_screentimeout.setAdapter(m_screentimeout);
				//
				sp_screentimeout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
					    ScreenTimeoutSelected(pos);
					}
					public void onNothingSelected(AdapterView<?> parent)
					{
					   return;
					}
				});
				// The stored value is the list position itself, clamped into range: with 6
				// entries, "9" shows position 5 and "-2" shows position 0.
				int intVal=WsConvert.parseInt(setting.mSettingValue, 0);
				if(intVal>=m_screentimeout.getCount()-1)
					intVal=m_screentimeout.getCount()-1;
				if(intVal<0)
					intVal=0;
				//
				sp_screentimeout.setSelection(intVal);
				sp_screentimeout.setPrompt("Choose inactivity timeout");
				//A timeout set by the server admin cannot be changed here
				if(intVal!=0)
				{
					// When a timeout is chosen and the server timeout setting parses to a non-zero
					// value, the spinner is disabled. With position 0 it always stays enabled.
					WsTableSetting serverSetting=WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_SCREEN_TIMEOUT);
					if(serverSetting!=null)
					{
                        int serverAdminValue=WsConvert.parseInt(serverSetting.mSettingValue, 0);
                        if(serverAdminValue!=0)
                            sp_screentimeout.setEnabled(false);
					}
				}
			}
			break;
			case WsGlobal.SETTING_ID_NETWORK_CONNECTION: //network connection
			{
				TextView textView;
				rowView = inflater.inflate(R.layout.tablerow_spinner, null);
				//
				Spinner sp_network = (Spinner)rowView.findViewById(R.id.rowspinner);
				//
				textView = (TextView)rowView.findViewById(R.id.txtLabel);
				textView.setText(setting.mDisplayTitle);
				//
				sp_network.setAdapter(m_network_adapter);
				//
   				sp_network.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
						networkSelected(pos);
					}
					public void onNothingSelected(AdapterView<?> parent)
					{
					   return;
					}
				});
				//
				sp_network.setSelection(setting.mSettingValue.compareTo(Integer.toString(WsGlobal.WS_NETWORK_CONNECTION_WIFI_ONLY))==0?0:1);
				sp_network.setPrompt("Choose network connection");
			}
			break;
			case WsGlobal.SETTING_ID_URL: //url
			{
				// The URL field gets a context menu whose Scan barcode item can fill it from a
				// scan returned in onActivityResult.
				rowView = inflater.inflate(R.layout.tablerow_text_input2, null);
				TextView label = (TextView)rowView.findViewById(R.id.txtLabel);
				if(label != null)	label.setText(setting.mDisplayTitle);
				//
				EditText text = (EditText)rowView.findViewById(R.id.tablerow_edit);
				text.setText(setting.mSettingValue);
				//
				if (setting.mS_ID==WsGlobal.SETTING_ID_URL)
						m_text_url=text;
				//context menu offers barcode scanning
				registerForContextMenu(text);
			}
			break;
			case WsGlobal.SETTING_ID_MAX_SEARCH_RECORDS: //max search records
			case WsGlobal.SETTING_ID_MAX_DOWNLOAD_RECS: //max download records
			case WsGlobal.SETTING_ID_MAX_SENT_RECORDS: //max sent records
			case WsGlobal.SETTING_ID_DAYS_TO_CACHE_FORWARD: //days cached forward
			case WsGlobal.SETTING_ID_DAYS_TO_CACHE_BACKWARD: //days cached backward
			{
				TextView textView;
				// All five numeric settings share one layout. The setting object is kept as the
				// row's tag for the picker popup.
				rowView = inflater.inflate(R.layout.tablerow_numeric_picker, null);
				rowView.setTag(setting);
				//
				LinearLayout rl = rowView.findViewById(R.id.rlTopID);
				// A click opens the number picker popup for this setting; ShowPopupWindowMenu
				// reads the setting back from the tag of the view it is given.
				rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ShowPopupWindowMenu(v);
					}
				});
				//
				textView = (TextView)rowView.findViewById(R.id.txtLabel);
				if(textView != null)	textView.setText(setting.mDisplayTitle);
				//
				textView = (TextView)rowView.findViewById(R.id.txtValue);
				// The value label shows the raw stored number, not mDisplayValue, and is kept
				// below so picker changes can update it.
				if(textView != null)	textView.setText(setting.mSettingValue);
				//
				switch(setting.mS_ID)
                {
                    case WsGlobal.SETTING_ID_MAX_SEARCH_RECORDS:
                        m_tv_max_search_rec = textView;
                        break;
                    case WsGlobal.SETTING_ID_MAX_DOWNLOAD_RECS:
                        m_tv_max_download_rec = textView;
                        break;
                    case WsGlobal.SETTING_ID_MAX_SENT_RECORDS:
                        m_tv_max_sent_rec = textView;
                        break;
					case WsGlobal.SETTING_ID_DAYS_TO_CACHE_FORWARD:
						m_tv_day_cache_forward = textView;
						break;
					case WsGlobal.SETTING_ID_DAYS_TO_CACHE_BACKWARD:
						m_tv_day_cache_backward = textView;
						break;
                }
				//
			}
			break;
			case WsGlobal.SETTING_ID_DOCTOR_ID: //doctor id
			{
	   			rowView = inflater.inflate(R.layout.tablerow_text_input, null);
					 
	   			TextView label = (TextView)rowView.findViewById(R.id.txtLabel);
	   			if(label != null)	label.setText(setting.mDisplayTitle);
				//
	   			EditText text = (EditText)rowView.findViewById(R.id.tablerow_edit);
	   			// Clearing the transformation shows the doctor ID as plain text, whatever the
	   			// shared layout sets.
	   			text.setText(setting.mSettingValue);
	   			//
				text.setTransformationMethod(null);
				if (setting.mS_ID == WsGlobal.SETTING_ID_DOCTOR_ID)
						m_text_doctorID = text;
	  		}
			break;
			//
			case WsGlobal.SETTING_ID_DOCTOR_PASSWORD: //doctor password
			{
	   			// Shares the doctor ID layout, but the text is masked with
	   			// PasswordTransformationMethod.
	   			rowView = inflater.inflate(R.layout.tablerow_text_input, null);
				TextView label = (TextView)rowView.findViewById(R.id.txtLabel);
	   			if(label != null)	label.setText(setting.mDisplayTitle);
				//
	   			EditText text = (EditText)rowView.findViewById(R.id.tablerow_edit);
	   			text.setText(setting.mSettingValue);
	   			//
				if (setting.mS_ID == WsGlobal.SETTING_ID_DOCTOR_PASSWORD)
	   				text.setTransformationMethod(PasswordTransformationMethod.getInstance());
				else 
					text.setTransformationMethod(null);
				//
				if(setting.mS_ID == WsGlobal.SETTING_ID_DOCTOR_PASSWORD)
					m_text_password = text;
	  		}
	  		break;
			//Toggle button
			case WsGlobal.SETTING_ID_CONFIRM_DELETE: //confirm delete job
			case WsGlobal.SETTING_ID_CONFIRM_END_JOB: //confirm end job
			case WsGlobal.SETTING_ID_BEEP_FOR_RECORDING: //beep for recording
			case WsGlobal.SETTING_ID_CONFIRM_BACKGROUND_RECORDING: //background recording
			case WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND: //cache days skip weekend
			{
				TextView textView;
				// From Lollipop on a Switch layout is used; older platforms get a ToggleButton
				// layout. Both branches wire the same five settings the same way.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
					rowView = inflater.inflate(R.layout.tablerow_togglebutton, null);
					//
					textView = (TextView)rowView.findViewById(R.id.txtLabel);
					if(textView != null)	textView.setText(setting.mDisplayTitle);
					//
					Switch toggle = (Switch)rowView.findViewById(R.id.tablerow_switch);
					//
					if (setting.mS_ID == WsGlobal.SETTING_ID_CONFIRM_DELETE){
						// Each listener fetches the setting again by ID, sets "1" or "0", calls
						// Dehydrate and reloads the display value. It is attached before
						// setChecked below, so setting the initial state to checked also runs it
						// once.
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_DELETE);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.confirmDeleteJob())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
					if (setting.mS_ID == WsGlobal.SETTING_ID_CONFIRM_END_JOB){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_END_JOB);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.confirmEndJob())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
					if (setting.mS_ID == WsGlobal.SETTING_ID_CONFIRM_BACKGROUND_RECORDING){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_BACKGROUND_RECORDING);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.BackgroundRecording())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
					//
					if (setting.mS_ID == WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.cacheDaysSkipWeekEnd())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
					//
					if (setting.mS_ID == WsGlobal.SETTING_ID_BEEP_FOR_RECORDING){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_BEEP_FOR_RECORDING);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.BeepForRecording())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
				} else {
					rowView = inflater.inflate(R.layout.tablerow_togglebutton2, null);
					//
					textView = (TextView)rowView.findViewById(R.id.txtLabel);
					if(textView != null)	textView.setText(setting.mDisplayTitle);
					//
					ToggleButton toggle = (ToggleButton)rowView.findViewById(R.id.tablerow_switch);
					// Captions are cleared so the ToggleButton shows no on/off text next to the
					// label.
					toggle.setText(null);
					toggle.setTextOn(null);
					toggle.setTextOff(null);
					//
					if (setting.mS_ID == WsGlobal.SETTING_ID_CONFIRM_DELETE){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_DELETE);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.confirmDeleteJob())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
					if (setting.mS_ID == WsGlobal.SETTING_ID_CONFIRM_END_JOB){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_END_JOB);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.confirmEndJob())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
					if (setting.mS_ID == WsGlobal.SETTING_ID_CONFIRM_BACKGROUND_RECORDING){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_CONFIRM_BACKGROUND_RECORDING);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.BackgroundRecording())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
					if (setting.mS_ID == WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DAYS_CACHE_EXTENDED_WEEKEND);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.cacheDaysSkipWeekEnd())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
					//
					if (setting.mS_ID == WsGlobal.SETTING_ID_BEEP_FOR_RECORDING){
						toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_BEEP_FOR_RECORDING);
								if (isChecked) setting.mSettingValue = "1";
								else          setting.mSettingValue = "0";
								//
								setting.Dehydrate();
								setting.LoadDisplayValue();
							}
						});
						//
						if(WsAndroidMDDbAdapter.BeepForRecording())	toggle.setChecked(true);
						else									  toggle.setChecked(false);
					}
				}
			}
			break;
			case WsGlobal.SETTING_ID_RECORDING_QUALITY: //recording quality
			{
				TextView textView;
				rowView = inflater.inflate(R.layout.tablerow_spinner, null);
				//
				Spinner sp_recording_quality = (Spinner)rowView.findViewById(R.id.rowspinner);
				//
				textView = (TextView)rowView.findViewById(R.id.txtLabel);
				textView.setText(setting.mDisplayTitle);
				//
				sp_recording_quality.setAdapter(m_recording_quality_adapter);
				//
				sp_recording_quality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
					{
						recordingQualitySelected(pos);
					}
					public void onNothingSelected(AdapterView<?> parent)
					{
					   return;
					}
				});
				//
				int selectedIndex=0;
				//
				if(setting.mSettingValue.compareToIgnoreCase(Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_MEDIUM))==0)
					selectedIndex=1;
				// Positions follow the adapter order Normal, Medium, High; a value matching
				// neither Medium nor High shows Normal.
				if(setting.mSettingValue.compareToIgnoreCase(Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_HIGH))==0)
					selectedIndex=2;
				//
				sp_recording_quality.setSelection(selectedIndex);
				sp_recording_quality.setPrompt("Choose recording quality");
				//A quality set by the server cannot be changed here
				WsTableSetting extraSetting=WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SERVER_RecordingQuality);
				// Any non-empty server value disables the spinner; a missing or empty one leaves
				// it enabled.
				if(extraSetting!=null)
				{
					if(extraSetting.mSettingValue.length()>0)
						sp_recording_quality.setEnabled(false);
					else
						sp_recording_quality.setEnabled(true);
				}
				else{
					sp_recording_quality.setEnabled(true);
				}
			}
			break;
			default:
			{
				// Any other setting ID gets a read-only row showing its title and the display
				// value loaded in onCreate.
				rowView = inflater.inflate(R.layout.settingview_row_text, null);
				TextView label = (TextView)rowView.findViewById(R.id.txtLabel);
				TextView value = (TextView)rowView.findViewById(R.id.txtValue);
				if(label != null)	label.setText(setting.mDisplayTitle);
				if(value != null)	value.setText(setting.mDisplayValue);
			}
			break;
				}
				// Every case assigns rowView, so a row is returned for any setting ID.
				return rowView;
				}
	
	//Assistant methods
	
	private void createSpinnerAdapters()
	{
		// create the adapter for the department
		m_dept_adapter = new ArrayAdapter<String>(WsSetting.this,R.layout.spinner_item);
		// Each spinner adapter uses the app's spinner_item layout for the closed spinner and the
		// platform dropdown item layout for its open list.
		m_dept_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//
		ArrayList<WsTableDepartment> depts = WsAndroidMDDbAdapter.getDepartmentAuthor(); // get all departments
		// Names are added in the order getDepartmentAuthor returns them, so spinner position i is
		// entry i of that list, which DeptSelected relies on.
		for(int i = 0; i < depts.size(); i++)
		{
			WsTableDepartment dept=depts.get(i);
			m_dept_adapter.add(dept.mDEPTDESC);
		}
		//get worktypes
		m_worktype_adapter = new ArrayAdapter<String>(WsSetting.this,R.layout.spinner_item);
		m_worktype_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//
		ArrayList<WsTableWorktype> workTypes = WsAndroidMDDbAdapter.getWorktypeOfDept();
		// Filled from the worktypes set for the department in onCreate;
		// ResetWorktypeAdapterForDept later replaces this content.
		for(int i = 0; i < workTypes.size(); i++)
		{
		   WsTableWorktype workType = workTypes.get(i);
		   m_worktype_adapter.add(workType.mWTDESC);
		}
		// create the adapter for profiling
		m_profiling_adapter = new ArrayAdapter<String>(WsSetting.this,R.layout.spinner_item);
		m_profiling_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Positions 0, 1 and 2 here are the ones profilingSelected maps to the profiling
		// constants.
		m_profiling_adapter.add("None");
		m_profiling_adapter.add("Prior to recording");
		m_profiling_adapter.add("After recording");
		//
		// create the adapter for network
		m_network_adapter = new ArrayAdapter<String>(WsSetting.this,R.layout.spinner_item);
		m_network_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Position 0 is Wifi only and 1 is All available, matching networkSelected.
		m_network_adapter.add("Wifi only");
		m_network_adapter.add("All available");
		// create the adapter for screen timeout
		m_screentimeout = new ArrayAdapter<String>(WsSetting.this,R.layout.spinner_item);
		m_screentimeout.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//
		m_screentimeout.add("None");
		m_screentimeout.add("5 minutes");
		m_screentimeout.add("10 minutes");
		m_screentimeout.add("15 minutes");
		m_screentimeout.add("30 minutes");
		m_screentimeout.add("60 minutes");
		//
		// create the adapter for recording quality
		m_recording_quality_adapter = new ArrayAdapter<String>(WsSetting.this,R.layout.spinner_item);
		m_recording_quality_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Positions 0 to 2 match recordingQualitySelected's mapping to the quality constants.
		m_recording_quality_adapter.add("Normal");
		m_recording_quality_adapter.add("Medium");
		m_recording_quality_adapter.add("High");
	}
	 @Override
	 public boolean onMenuItemSelected(int featureId, MenuItem item) {
	     return super.onMenuItemSelected(featureId, item);
	 }
	private void WorktypeSelected(int position)
	{
		try
		{
	      // The list is fetched again so position indexes the same list the adapter was filled
	      // from. An out-of-range position throws, the empty catch swallows it and the setting
	      // stays unchanged.
	      ArrayList<WsTableWorktype> workTypes = WsAndroidMDDbAdapter.getWorktypeOfDept();
	      WsTableWorktype workType = workTypes.get(position);
	      //
	      if (workType != null)
	      {
	  	    WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_WORKTYPE);
		    setting.mSettingValue=Integer.toString(workType.mWTID);
	  	    setting.Dehydrate();
	  	    setting.LoadDisplayValue();
	  	    // Remembered so a later department change can keep this worktype selected.
	  	    this.m_currentSelectedWorktypeID = workType.mWTID;
	      }
		}catch(Exception ex){}
	}
	private void ResetWorktypeAdapterForDept(int _deptID)
	{
		// Sets the department whose worktypes getWorktypeOfDept returns from now on.
		WsAndroidMDDbAdapter.setWorktypeForDept(_deptID);
		// Read before any selection changes, so the previously chosen worktype can be looked up in
		// the new list.
		int workID=this.m_currentSelectedWorktypeID;
		int selectedIndex=0;
        ArrayList<WsTableWorktype> workTypes = WsAndroidMDDbAdapter.getWorktypeOfDept();
		// Clearing and refilling the existing adapter updates the bound spinner in place.
		m_worktype_adapter.clear();
		for(int i = 0; i < workTypes.size(); i++)
		{
		   WsTableWorktype workType = workTypes.get(i);
    	   m_worktype_adapter.add(workType.mWTDESC);
   	   }
		//select the first worktype matching the current one
		for(int i = 0; i < workTypes.size(); i++)
		{
			// Example: if the remembered ID is 12 and the new list holds it at position 3,
			// position 3 is selected; if it is absent, position 0 and that department's first
			// worktype are used.
			if(workID==workTypes.get(i).mWTID)
			{
				selectedIndex=i;
				break;
			}
		}
		//
		//reset the selection
		if(this.m_worktypeSpinner==null)return;
		this.m_worktypeSpinner.setSelection(selectedIndex);				
		// Called directly because setSelection to an unchanged position does not notify the
		// listener, yet the stored worktype must follow the new list.
		WorktypeSelected(selectedIndex);
	}
	
	private void DeptSelected(int position)
	{
       try
       {
           // Departments are fetched again so position matches the adapter order; any failure,
           // such as a position out of range, is swallowed.
           ArrayList<WsTableDepartment> depts = WsAndroidMDDbAdapter.getDepartmentAuthor(); // get all departments
		   WsTableDepartment dept = depts.get(position);
		   //
		   if (dept != null)
		   {
		   	  WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DEPARTMENT);
		   	  setting.mSettingValue=Integer.toString(dept.mDEPTID);
		   	  setting.Dehydrate();
		   	  setting.LoadDisplayValue();
		   	  // Worktypes are reloaded after the department is stored, so the stored worktype is
		   	  // one that belongs to it.
		   	  ResetWorktypeAdapterForDept(dept.mDEPTID);
		   }
       }catch(Exception e){}
	}
	private void ScreenTimeoutSelected(int position)
	{
		// Stores the position, not a minute count, then refreshes the application's
		// mScreenLogonTimeOut from getScreenTimeout. Example: choosing "15 minutes" stores "3".
		WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_SCREEN_TIMEOUT);
		//
        setting.mSettingValue=String.valueOf(position);
        setting.Dehydrate();
        //
        WsAndroidMDApplication.mScreenLogonTimeOut.set(WsAndroidMDDbAdapter.getScreenTimeout());
	}
	private void profilingSelected(int position)
	{
		WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_PROFILING);
		//
		switch (position) {
		case 1:
			setting.mSettingValue = Integer.toString(WsGlobal.WS_PROFILING_PRIOR_RECORDING);
			break;
		case 2:
			setting.mSettingValue = Integer.toString(WsGlobal.WS_PROFILING_AFTER_RECORDING);
			break;
		// An unexpected position falls through default into case 0 and stores the None constant.
		default:
		case 0:
			setting.mSettingValue = Integer.toString(WsGlobal.WS_PROFILING_NONE);
			break;
		}
		setting.Dehydrate();
		setting.LoadDisplayValue();
	}
	private void networkSelected(int position)
	{
		// Only position 1 selects All available; every other position stores Wifi only.
		WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_NETWORK_CONNECTION);
		//
        if(position==1)
            setting.mSettingValue=Integer.toString(WsGlobal.WS_NETWORK_CONNECTION_ALL_AVAILABLE);
        else
            setting.mSettingValue=Integer.toString(WsGlobal.WS_NETWORK_CONNECTION_WIFI_ONLY);
        //
        setting.Dehydrate();
	    setting.LoadDisplayValue();
	}
	private void recordingQualitySelected(int position)
	{
		// Positions 1 and 2 store Medium and High; any other position stores Normal.
		WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_RECORDING_QUALITY);
		//
        if(position==1)
            setting.mSettingValue=Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_MEDIUM);
		else if(position==2)
            setting.mSettingValue=Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_HIGH);
		else
			setting.mSettingValue=Integer.toString(WsGlobal.WS_AUDIO_RECORDING_QUALITY_NORMAL);
        setting.Dehydrate();
	    setting.LoadDisplayValue();
	}
	private void HideSoftKeyboard()
	{
        try
       	{
        	// Each call hides the keyboard for one field. An exception from any call skips the
        	// remaining ones and is swallowed.
        	WsRootView.HideSoftKeyboardForTextEdit(WsSetting.this, m_text_doctorID);
			WsRootView.HideSoftKeyboardForTextEdit(WsSetting.this, m_text_password);
			WsRootView.HideSoftKeyboardForTextEdit(WsSetting.this,m_text_url);
       	}catch(Exception ex){}
	}
    
	private void CheckNetworkConnect()
	{
		// Runs on the UI thread. It copies the fields, saves any changed connection field the way
		// SaveEditViewTextToDB does, then starts the check on a worker thread.
		HideSoftKeyboard();
		//
		m_doctorID=m_text_doctorID.getText().toString();
		m_pwd=m_text_password.getText().toString();
		// Line breaks are stripped from the URL, both in the copy for the worker thread and in the
		// value compared and stored below.
		m_url=m_text_url.getText().toString().replace("\n", "");
		//
		WsTableSetting setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID);
		//
		String temp=m_text_doctorID.getText().toString();
		// The doctor ID is compared ignoring case, so a change only in letter case is not stored.
		if(temp.compareToIgnoreCase(setting.mSettingValue)!=0)
		{
			setting.mSettingValue=temp;
			setting.Dehydrate();
			setting.LoadDisplayValue();
			//
			m_connectInfoChanged=true;
		}
		setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_PASSWORD);
		temp=m_text_password.getText().toString();
		// The password is compared case-sensitively, so any change to it is stored.
		if(temp.compareTo(setting.mSettingValue)!=0)
		{
			setting.mSettingValue=temp;
			setting.Dehydrate();
			setting.LoadDisplayValue();
			//
			m_connectInfoChanged=true;
		}
		//        
		setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_URL);
		temp=m_text_url.getText().toString().replace("\n", "");
		// A new URL also triggers a service version request with a null argument before the
		// connection test starts.
		if(temp.compareToIgnoreCase(setting.mSettingValue)!=0)
		{
			setting.mSettingValue=temp;
			setting.Dehydrate();
			setting.LoadDisplayValue();
		    m_connectInfoChanged = true;
		    //Read the serv version first
            WsMobService.GetWebServiceVersion(null);
		}
       //
       this.setProgressBarIndeterminateVisibility(true);
       //
       final Thread t = new Thread(new Runnable()
	   {
		   public void run() 
		   {
		   		 try
		   		 {
		   			 // Exceptions from the worker are swallowed here; CheckNetworkConnectThread
		   			 // posts its own result in its finally block.
		   			 CheckNetworkConnectThread();
		   		 }catch (Exception ex){}
		   }
	   }, "CheckNetworkConnection");
       //start the thread
       t.start();
       //
	}
	
	private void CheckNetworkConnectThread()
	{
		//Run on another thread
		try
		{
			// A reachable server is followed by a credential check. Only the reply "OK", in any
			// letter case, counts as success; any other reply text becomes the toast message.
			if(WsNetworkManager.IsNetworkAvailable(m_url)) //try connecting to the server
			{
    			String logonResult = WsMobService.CheckUserIDAndPassword();
    			if(logonResult.compareToIgnoreCase("OK")==0)
    			{
					//check to see if ws service supports table updating
					if(!WsMobService.IsSupportTableUpdating())
					{
						// The logon succeeded but the service lacks table updating, so the app is
						// set offline. The return still passes through finally, so the message is
						// posted.
						WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
						m_toastMsg="AndroidMD requires WsMobService version 4.3.1.2 or later";
						return;
					}
					//
					m_toastMsg ="Network connection is OK.";
					///
    				WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_on);
    			}
	   			else
	   			{
					m_toastMsg=logonResult;
	   				WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
	   			}
			}
			else
			{
   				// getText returns the app name as a CharSequence, which is joined into the
   				// message.
   				m_toastMsg=getText(R.string.app_name)+" WsMobServer is not available!";
   				WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
			}
		}
		catch(Exception e)
	   	{
	   		// Any exception sets the app offline and puts its message into the toast text.
	   		WsAndroidMDApplication.SetIsOnLine(WsGlobal.WS_ONLINE_off);
	   		//
	   		m_toastMsg="Network connection failed, unknown reason!: "+e.getMessage();
	   	}
		finally
	   	{
	   		// Posting to m_handler moves the result display to the UI thread; this runs on every
	   		// path, including the early return.
	   		m_handler.post(m_updateResults);
	   	}
	 }
	private void SaveEditViewTextToDB()
	{
      	// Uses the same comparisons as CheckNetworkConnect: doctor ID and URL ignore case, the
      	// password does not, and URL line breaks are stripped.
      	WsTableSetting setting;
      	String temp;
		//Get and store all setting values
		//
		//save doctor id
		setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_ID);
		temp=m_text_doctorID.getText().toString();
		if(temp.compareToIgnoreCase(setting.mSettingValue)!=0)
  		{
  			setting.mSettingValue=temp;
  			setting.Dehydrate();
  			setting.LoadDisplayValue();
			//
			m_connectInfoChanged=true;
  		}
		//Save password & url
		//
		setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_DOCTOR_PASSWORD);
		temp=m_text_password.getText().toString();
		if(temp.compareTo(setting.mSettingValue)!=0)
		{
			setting.mSettingValue=temp;
			setting.Dehydrate();
			setting.LoadDisplayValue();
			m_connectInfoChanged=true;
		}
		//        
		setting = WsAndroidMDDbAdapter.getWsTableSetting(WsGlobal.SETTING_ID_URL);
		temp=m_text_url.getText().toString().replace("\n", "");
  		if(temp.compareToIgnoreCase(setting.mSettingValue)!=0)
  		{
  			setting.mSettingValue=temp;
  			setting.Dehydrate();
  			setting.LoadDisplayValue();
			m_connectInfoChanged=true;
  		}
		// m_connectInfoChanged is only ever set to true in this class, so once a connection field
		// has changed, every later call repeats the clean-up and resync.
		if(m_connectInfoChanged)
		{
			//Drop cached lookup data and resync with the server
			WsAndroidMDDbAdapter.execSQLCommand("delete from deptworktype");
			// Both tables are emptied and the last lookup sync date is set to null before
			// SyncTablesAndUploadJobs starts.
			WsAndroidMDDbAdapter.execSQLCommand("delete from tableupdating");
			WsAndroidMDApplication.mSyncWithServe.SetLastLookupTableSyncedDate(null);
			//
			WsAndroidMDApplication.mSyncWithServe.SyncTablesAndUploadJobs();
		}
	}
    //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
			// Only a successful result for the barcode request is used. Its SCAN_RESULT extra
			// replaces the URL text, which is stored later by SaveEditViewTextToDB.
			if (resultCode == RESULT_OK && requestCode == ACTIVITY_BARCODE_SCAN_VIEW) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				m_text_url.setText(contents);
			}
		} catch (Exception e) {
		}
		finally
		{
				// The superclass handler runs whatever happened above.
				super.onActivityResult(requestCode, resultCode, intent);
		}
	}
    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	//
	private boolean RequesAppPermission(String appPermission, int permissionCode)
	{
		// Returns true only if the permission is already granted. Otherwise it starts the request
		// and returns false; the answer arrives later in onRequestPermissionsResult.
		if(ActivityCompat.checkSelfPermission(this,appPermission)!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{appPermission}, permissionCode);
			return false;
		}
		else
		{
			return true;
		}
	}
    public boolean onContextItemSelected(MenuItem item)
	{
		// Without camera access, the first choice of Scan barcode only asks for the permission and
		// returns, so the user has to pick the item again after granting it.
		if(item.getItemId()== R.id.barcodescanid) 
		{
			if(!m_allowAccessCamera)
			{
				m_allowAccessCamera = this.RequesAppPermission(Manifest.permission.CAMERA, MY_PERMISSIONS_REQUEST_CAMERA);
				if(!m_allowAccessCamera)
					return false;
			}
			//
			Intent intent=new Intent("com.google.zxing.client.android.SCAN");
            // The scan intent goes through the overridden startActivityForResult, which adds the
            // startedActivity extra; the result comes back to onActivityResult.
            startActivityForResult(intent, ACTIVITY_BARCODE_SCAN_VIEW);
            return false;
		}
		else{
	        return super.onContextItemSelected(item);
		}
    }
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only the first grant result is checked, since the request asked for one permission.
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
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		// Any touch or key event the activity receives closes an open number picker popup and
		// refreshes the last activity time.
		if(this.mPopupWindow!=null)
		{
			this.mPopupWindow.dismiss();
			this.mPopupWindow=null;
		}
		//
		WsAndroidMDApplication.SetLastActivityDateTime();
	}
	/**
	 * Every intent started for a result from this activity carries the startedActivity extra set
	 * to WS_ACTIVITY_SETTING.
	 */
	public void startActivityForResult(Intent intent,int requestCode){
		//Mark our intent with an extra tag
		intent.putExtra("startedActivity", WsGlobal.WS_ACTIVITY_SETTING);
		//
		super.startActivityForResult(intent, requestCode);
	}
    @Override
    protected void onStart()
    {
    	super.onStart();        
    	// Enables the network-check toast, reports the start to the application and makes this
    	// activity the application's mTopActivity.
    	m_active=true;        
    	WsAndroidMDApplication application=(WsAndroidMDApplication)getApplication();
    	//
    	application.ApplicationActivityOnStart();
		//Set current menu for application
		WsAndroidMDApplication.mTopActivity=this;
		//
		WsAndroidMDApplication.SetLastActivityDateTime();
    }
    @Override
    protected void onResume(){
		// mTopActivity is set on every resume as well as in onStart.
		super.onResume();
		//Set current menu for application
		WsAndroidMDApplication.mTopActivity=this;
	}
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// After stop, updateResults shows no toast but still hides the progress indicator.
    	m_active=false;                
    	WsAndroidMDApplication application=(WsAndroidMDApplication)getApplication();
    	//
    	application.saveApplicationForegroundState();
    }
  	@Override
  	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {

  		menu.setHeaderTitle(getText(R.string.app_fullname));

		// The exact-class check matches a plain EditText, such as the URL field registered in
		// getListViewRowView. The item is still added but disabled when mZXingAvaialbe is false.
		if (view.getClass() == EditText.class) {
			//ONLY enable if zxing exists
			boolean zxingEnable=WsAndroidMDApplication.mZXingAvaialbe;
			MenuItem menuitem = menu.add(0, R.id.barcodescanid, 0, "Scan barcode");
			menuitem.setEnabled(zxingEnable);
		}
		super.onCreateContextMenu(menu, view, menuInfo);
  	}
    
  	//Shows the network check result on the UI thread
    final Runnable m_updateResults = new Runnable() {
		// Posted by CheckNetworkConnectThread through m_handler so the result is shown on the UI
		// thread.
		public void run() {
			updateResults();
		}
	};
	
	private void AboutButtonClick()
	{
		// Uses the Activity managed-dialog API with ABOUT_DIALOG_KEY.
		showDialog(ABOUT_DIALOG_KEY);
	}
	private void updateResults()
	{
		try
		{
			//Back to the UI thread
           if(m_active) Toast.makeText(WsSetting.this, m_toastMsg, Toast.LENGTH_SHORT).show();
		   //
           this.setProgressBarIndeterminateVisibility(false);
           //  
		}catch(Exception ex){}
	}
	//Finding the screen location of a view
	public static Rect locateView(View v)
	{
	  // Returns the view's bounds in screen coordinates, or null for a null view. Example: a 200
	  // by 50 view at screen point (100, 300) gives Rect(100, 300, 300, 350).
	  int[] loc_int = new int[2];
	  if (v == null) return null;
	      try
	      {
	          v.getLocationOnScreen(loc_int);
	      } catch (NullPointerException npe) {
	          //Happens when the view doesn't exist on screen anymore.
	          return null;
	      }
	      Rect location = new Rect();
	      location.left = loc_int[0];
	      location.top = loc_int[1];
	      location.right = location.left + v.getWidth();
	      location.bottom = location.top + v.getHeight();
	      return location;
	}
	//
	private void ShowPopupWindowMenu(View view)
	{
		// The setting kept as the tag decides the picker range and which value label is updated.
		WsTableSetting setting=(WsTableSetting)view.getTag();
		//
		if(this.mPopupWindow!=null)
		{
			// Any popup already open is dismissed first, so at most one is shown.
			this.mPopupWindow.dismiss();
			this.mPopupWindow=null;
		}
 	   	LayoutInflater inflater = (LayoutInflater)getSystemService( LAYOUT_INFLATER_SERVICE );
 	   	View popupView = inflater.inflate(R.layout.pop_numeric_picker, null);
 	   	//
		this.mPopupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
 	   	//
 	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
 	    	this.mPopupWindow.setElevation(5.0f);
 	   //
 	   int tmpIntVal=Integer.parseInt(setting.mSettingValue);
 	   //
		NumberPicker numberPicker =(NumberPicker)popupView.findViewById(R.id.numericpicker);
 	   // The stored value is parsed with Integer.parseInt, so a non-numeric value throws before
 	   // the popup is shown. The tag carries the setting to the change listener.
 	   numberPicker.setTag(setting);
 	   // Blocking descendant focus stops the picker's text field from taking focus and opening the
 	   // keyboard.
 	   numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
 	   setDividerColor(numberPicker);
 	   //record counts are picked in steps of NUMERIC_PICKER_STEP
 	   if(setting.mS_ID==WsGlobal.SETTING_ID_MAX_SEARCH_RECORDS||setting.mS_ID==WsGlobal.SETTING_ID_MAX_DOWNLOAD_RECS||setting.mS_ID==WsGlobal.SETTING_ID_MAX_SENT_RECORDS)
		 {
		 	//
            numberPicker.setMaxValue(20);
			numberPicker.setMinValue(1);
			//
			int tmpIntVal1=tmpIntVal/NUMERIC_PICKER_STEP;
			if(tmpIntVal1<1)
				tmpIntVal1=1;
			numberPicker.setValue((tmpIntVal1<20)?tmpIntVal1:20);
			String[] nums=new String[20];
			// The displayed labels are 5, 10, up to 100, so picker value i shows i*5.
			for(int i=0;i<nums.length;i++)
   				nums[i]=String.valueOf(NUMERIC_PICKER_STEP+i*NUMERIC_PICKER_STEP);
			numberPicker.setDisplayedValues(nums);
		 }
		 else{ //range (1-7)
            // Day counts use the stored value directly, clamped to 1 to 7: 0 shows 1 and 10 shows
            // 7.
            numberPicker.setMaxValue(7);
			numberPicker.setMinValue(1);
			if(tmpIntVal<1)
				tmpIntVal=1;
			numberPicker.setValue((tmpIntVal<7)?tmpIntVal:7);
		 }
		numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The setting is read from the picker's tag; a missing tag makes the change a
				// no-op.
				Object tag=picker.getTag();
				if(tag==null) return;
				//
				WsTableSetting setting=(WsTableSetting)tag;
				//
				if(setting.mS_ID==WsGlobal.SETTING_ID_MAX_SEARCH_RECORDS||setting.mS_ID==WsGlobal.SETTING_ID_MAX_DOWNLOAD_RECS||setting.mS_ID==WsGlobal.SETTING_ID_MAX_SENT_RECORDS)
				{
					// Record-count indexes are turned back into counts: index 8 stores and shows
					// 40.
					newVal=(newVal)*NUMERIC_PICKER_STEP;
				}
				//
				switch(setting.mS_ID)
                {
                    case WsGlobal.SETTING_ID_MAX_SEARCH_RECORDS:
                        m_tv_max_search_rec.setText(String.valueOf(newVal));
                        break;
                    case WsGlobal.SETTING_ID_MAX_DOWNLOAD_RECS:
                        m_tv_max_download_rec.setText(String.valueOf(newVal));
                        break;
                    case WsGlobal.SETTING_ID_MAX_SENT_RECORDS:
                        m_tv_max_sent_rec.setText(String.valueOf(newVal));
                        break;
					case WsGlobal.SETTING_ID_DAYS_TO_CACHE_FORWARD:
						m_tv_day_cache_forward.setText(String.valueOf(newVal));
						break;
					case WsGlobal.SETTING_ID_DAYS_TO_CACHE_BACKWARD:
						m_tv_day_cache_backward.setText(String.valueOf(newVal));
						break;
                }
                //
                setting.mSettingValue=String.valueOf(newVal);
                // The stored text is updated and Dehydrate called on every picker step, without a
                // LoadDisplayValue call.
                setting.Dehydrate();
			}
		});
 	   //
 	   int[] location = new int[2];
 	   view.getLocationInWindow(location);
		// Density converts 72 dp into pixels for the vertical shift: at density 2.0 the popup's
		// top is placed 144 px above the view's top, at the view's right edge.
		final float scale = getResources().getDisplayMetrics().density;
		
 	    //Calculate the best location
 	   Rect r = locateView(view);
 	   //show the popup to the right of the view, shifted upwards
 	   mPopupWindow.showAtLocation(view, Gravity.TOP, r.right, (int) (r.top - 72*scale));
	}
	//set the divider of the number picker
	@SuppressLint("NewApi")
	private static void setDividerColor(NumberPicker np)
	{
			// Sets the picker's private mSelectionDivider field through reflection to a
			// ColorDrawable of the given color, once per child view. If the field cannot be read
			// or set, the exception is logged as a warning and the picker keeps its own divider.
			if (np == null) return;
	        // Replace the private mSelectionDivider drawable with a gray ColorDrawable
	        //
	        int colorValue = 0;
	        final int count = np.getChildCount();
	        for(int i = 0; i < count; i++){
	            try{
	                Field f = np.getClass().getDeclaredField("mSelectionDivider");
	                f.setAccessible(true);
					colorValue=Color.parseColor("#707070");
					ColorDrawable colorDrawable = new ColorDrawable(colorValue);
	                f.set(np, colorDrawable);
	                //
	                np.invalidate();
	            }
	            catch(Exception e){
	                Log.w("setDividerColor", e);
	            }
	        }
	}
	//
	private void getNetworkConnectionView()
	{
		// Builds the final row, whose button saves changed connection fields and tests the server
		// through CheckNetworkConnect.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	//    
    	View rowView = inflater.inflate(R.layout.tablerow_check_network, null);
    	//
    	Button button = (Button)rowView.findViewById(R.id.button_check_network);
    	button.setText("Check Network Connection");
    	button.setOnClickListener(new View.OnClickListener()
   	   	{    	   
        	public void onClick(View view)
        	{
        		CheckNetworkConnect();
				WsAndroidMDApplication.SetLastActivityDateTime();
        	}
        });
    	//
		m_list_row_items.add(rowView);
	}
}
