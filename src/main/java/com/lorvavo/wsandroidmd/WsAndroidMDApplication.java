/*
 * Holds the app's process-wide state in static fields: the SQLCipher database adapter, storage,
 * device ID, the online and network-busy flags, and the foreground and logon-timeout timestamps.
 * onCreate opens the database and storage, and stops there if that sets the fatal-error flag.
 * Otherwise it clears the lookup-table sync flag, chooses a device ID and registers one broadcast
 * receiver. On connectivity broadcasts the receiver either marks the app offline or starts a
 * server sync. Static helpers build Holo-themed alert dialogs and check whether any activity can
 * handle an intent action.
 */
package com.lorvavo.wsandroidmd;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.constant.WsGlobal;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.storage.WsStorage;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.sqlcipher.database.SQLiteDatabase;

public class WsAndroidMDApplication extends Application
{
	public static final int S_HEADSET_EXTRA_STATE_DISCONNECTED	= 0;
	public static final int S_HEADSET_EXTRA_STATE_CONNECTING		= 1;
	public static final int S_HEADSET_EXTRA_STATE_CONNECTED			= 2;
	public static final int WS_HEADSET_EXTRA_STATE_ERROR				= -1;

	/**
	 * These action and extra strings are added to the receiver's filter in registerReceivers, but
	 * onReceive only acts on the connectivity action.
	 */
	public static final String WS_HEADSET_STATE_CHANGED				= "android.bluetooth.headset.action.STATE_CHANGED";
	public static final String WS_HEADSET_STATE_EXTRA			= "android.bluetooth.headset.extra.STATE";
	public static final String	WS_ACTION_SCO_AUDIO_STATE_CHANGED	= "android.media.SCO_AUDIO_STATE_CHANGED";
	public static final String	WS_EXTRA_SCO_AUDIO_STATE			= "android.media.extra.SCO_AUDIO_STATE";
	
	/**
	 * Shared sync object: SetIsOnLine, onCreate and the connectivity receiver all call into it.
	 */
	public static WsSyncWithServer mSyncWithServe = new WsSyncWithServer();
	/**
	 * Set in onCreate and null before it, so static callers can reach the instance.
	 */
	public static WsAndroidMDApplication mApp = null;
	public static volatile int mDeviceScreenWidth  = 0;
	public static volatile int mDeviceScreenHeight = 0;
	public static volatile boolean mZXingAvaialbe = false;
	/**
	 * Kept as is when neither getDeviceSerialNo nor getUniqueDeviceID replaces it.
	 */
	public static String mDeviceID = "android_1234";
	/**
	 * Null when the ID came from the SIM serial fallback, or when no lookup succeeded.
	 */
	public static String mDeviceIDForKey = null;
	
	public static AtomicBoolean mNeedResetTabNames = new AtomicBoolean(true);
	public static AtomicBoolean mNeedResetJobTypesForDept = new AtomicBoolean(true);

	/**
	 * Starts at WS_ONLINE_off and changes only through SetIsOnLine, which also notifies the sync
	 * object.
	 */
	private static AtomicInteger m_online = new AtomicInteger(WsGlobal.WS_ONLINE_off);
	/**
	 * Checked by IsTimeOutForScreenLogon; set by ApplicationActivityOnStart and
	 * saveApplicationForegroundState.
	 */
	public static AtomicBoolean m_foreground = new AtomicBoolean(true);
	private static AtomicBoolean  m_networkIsBusy = new AtomicBoolean(false);
	private static AtomicBoolean  m_networkChangedThreadRunning = new AtomicBoolean(false);
	
	private static AtomicBoolean  m_startBluetoothSco = new AtomicBoolean(false);
	private static AtomicBoolean  mBluetoothHeadsetConnected = new AtomicBoolean(false);
	private static AtomicBoolean  mScoAudioStateConnected = new AtomicBoolean(false);
	
	/**
	 * Timeout in whole minutes; any value below 1 turns the logon timeout off.
	 */
	public static AtomicInteger mScreenLogonTimeOut = new AtomicInteger(1);   // 1 minutes
	/**
	 * Wall-clock milliseconds of the last user activity; stays 0 until SetLastActivityDateTime
	 * runs.
	 */
	public static AtomicLong mLastActivityDate = new AtomicLong(0);	
	public static Activity mTopActivity = null;
	public static BaseAdapter mActiveJobAdapter = null;
	public static String mPattientLabel = "MRN";
	private static AtomicBoolean m_canDispatchEvent = new AtomicBoolean(false);
	private static AtomicLong m_elapsedRealtime = new AtomicLong(0);

	// Application context
	public static Context mContext = null;
	public static AtomicBoolean mNeedReloadScheduleJobs = new AtomicBoolean(false);
	public static AtomicBoolean mNeedReloadCensusJobs   = new AtomicBoolean(false);

	public static WsStorage mWsStorage = null;
	
	public static boolean mLoadingDBRecords = false;
	public static int mMinimumJobRows = 5;
	
	public static AtomicBoolean mAppStarting = new AtomicBoolean(true);
    public static AtomicBoolean mLogonScreenDialogShow = new AtomicBoolean(false);
	
	// LorvavoDBAdapter //
	public WsAndroidMDDbAdapter mDbHelper = null;

	public WsTableDictation mJob = null;
	public WsTableDictation mJobForNewDictation = null;
	public WsTableDictation mStartNewJob = null;
	public AtomicInteger mOpenedJobNo = new AtomicInteger(0);
	public AtomicInteger mUploadJobNo = new AtomicInteger(0);
	public WsRootView mWsRootView = null;
	
	/**
	 * Runs the process-importance query on an AsyncTask thread; saveApplicationForegroundState
	 * then waits for its result.
	 */
	private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> 
	{
		@Override
		protected Boolean doInBackground(Context... params) 
		{
			final Context context = params[0].getApplicationContext();
			return isAppOnForeground(context);
		}

		private boolean isAppOnForeground(Context context) 
		{
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) 
				return false; 
			final String packageName = context.getPackageName();
			for (RunningAppProcessInfo appProcess : appProcesses) 
			{
				// Only a process named after this package and marked IMPORTANCE_FOREGROUND counts;
				// a null process list gives false.
				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) 
					return true;
			}
			return false;
		}
	} 

	/**
	 * loadLibs must run before the SQLCipher database can be opened. If any step throws, this sets
	 * the fatal flag and message instead of rethrowing, and mWsStorage is not rebuilt.
	 */
	public void OpenDBAndWebService(Context context)
	{
        mContext = context;
		SQLiteDatabase.loadLibs(context);
		// Closes any adapter left from an earlier call before a new one replaces it.
		CloseDB();

		try 
		{
			mDbHelper = new WsAndroidMDDbAdapter (this);
			mDbHelper.open();
			mWsStorage = new WsStorage(mContext);
		}
		catch ( Exception e ) 
		{
			WsAndroidMDDbAdapter.mFotalError = true;
			WsAndroidMDDbAdapter.mFotalErrorMessage = "OpenDBAndWebService error:" + e.getMessage() + ". \nLorvavo MD stopped.";
		    Log.e(WsGlobal.TAG, WsAndroidMDDbAdapter.mFotalErrorMessage);
		}
	}  // OpenDBAndWebService	

	/**
	 * Unregisters the receiver, then closes the database.
	 */
	@Override
	public void onTerminate()
	{
		unregisterReceiver();
		CloseDB();
		super.onTerminate();
	}
	
	/*
	 * closeDB()
	 */
	public void CloseDB()
	{
		try
		{
			if ( mDbHelper != null )
				mDbHelper.close();
			// Reached only when close does not throw; an exception leaves mDbHelper as it was.
			mDbHelper = null;
		}
		catch ( Exception e ) 
		{}
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Tries the telephony device ID first, then ANDROID_ID, then the SIM serial, and stops at the
	 * first one that qualifies. Prefixing with "" turns a null result into the text "null", so the
	 * length check only rejects text that is empty or one character long. Any exception leaves
	 * both ID fields unchanged.
	 */
	public void getUniqueDeviceID()
	{
		try
		{
			TelephonyManager tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			String deviceid = ""+tManager.getDeviceId();
			if ( deviceid != null && deviceid.length() > 1 )
			{
				mDeviceID = "android_" + deviceid;
				mDeviceIDForKey = deviceid;
	    		return;
			}
			
			deviceid = "" + Secure.getString(getContentResolver(), Secure.ANDROID_ID); 
			if ( deviceid != null && deviceid.length() > 1 )
			{
				mDeviceID = "android_" + deviceid;
				mDeviceIDForKey = deviceid;
	    		return;
			}
			
			// Last fallback: the ID gets the SIM serial, but the key is cleared to null.
			String simSN = "" + tManager.getSimSerialNumber();
	  		mDeviceID = "android_" + simSN;
			mDeviceIDForKey = null;
		}
		catch ( Exception e ) 
		{}  		
	}

	/*
	 *  get DeviceSerialNo()
	 */
	public boolean getDeviceSerialNo()
	{
    	// Reads the ro.serialno property through reflection on SystemProperties.get. The Class
    	// object passed to invoke is ignored because get is static. Any reflection failure or an
    	// empty value returns false, and onCreate then falls back to getUniqueDeviceID.
    	try 
    	{
        	Class<?> c = Class.forName("android.os.SystemProperties");
        	Method get = c.getMethod("get", String.class);
        	String deviceSerialNo = (String) get.invoke(c, "ro.serialno");
        	if ( deviceSerialNo != null && deviceSerialNo.length() >= 1 )
        	{
        		mDeviceID = "android_" + deviceSerialNo;
        		mDeviceIDForKey = deviceSerialNo;
        		return true;
        	}
    	}
    	catch ( Exception  e) 
    	{}
    	return false;
	} // GetDeviceSerialNo

	public void onCreate()
	{
		super.onCreate();
		mContext = getApplicationContext();
		mApp = this;
        // Must run first: the early return below depends on the fatal flag this call may set.
        OpenDBAndWebService(mContext);
		if ( WsAndroidMDDbAdapter.mFotalError )
			return;
    	mSyncWithServe.SetSyncLookupTableDone(false);
    	// Get Unique Device ID    	
    	if ( !getDeviceSerialNo() )
    		getUniqueDeviceID();
		// Runs only after the database opened without error, so the receiver is never registered
		// when the fatal flag is set.
		registerReceivers();	   
	}
	
	public static int IsOnLine()
	{
		return m_online.get();
	}
	
	public static void SetIsOnLine(int state)
	{
		m_online.set(state);
		// The stored state is updated first, so UpdateNetworkResults reads the new value.
		mSyncWithServe.UpdateNetworkResults();
	}	
	
	public static void SetLastActivityDateTime()
	{
		Date cal = Calendar.getInstance().getTime();
		mLastActivityDate.set(cal.getTime());	
	} // SetLastActivityDateTime
	
	/**
	 * Truncates to whole minutes. With a timeout of 1, 119 s gives 119000 / 60000 = 1, which times
	 * out, while 59 s gives 0, which does not. If mLastActivityDate is still 0, the difference is
	 * the whole epoch time, so the check reports a timeout.
	 */
	public static boolean IsTimeOutForScreenLogon()
	{
		if ( mScreenLogonTimeOut.get() < 1 ) // none
			return false;
		if ( !m_foreground.get() )
			return false;
		
		Date currentDate = Calendar. getInstance(). getTime();
		long diff = currentDate.getTime() - mLastActivityDate.get();
		int minutes = (int)(diff / (60  * 1000));
		if ( minutes >= mScreenLogonTimeOut.get() )
			return true;
		else
			return false;
	} // public IsTimeOutForScreenLogon
	
	public void ApplicationActivityOnStart()
	{
		try
		{
			if ( !m_foreground.get() )
				m_foreground.set(true);
		}
		catch ( Exception e ) 
		{
		}
	}
	
	/**
	 * One receiver handles all three actions; onCreate calls this only after a successful database
	 * open.
	 */
	private void registerReceivers() 
	{
		IntentFilter wsMdFilter = new IntentFilter();
		wsMdFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		wsMdFilter.addAction(WS_ACTION_SCO_AUDIO_STATE_CHANGED);
		wsMdFilter.addAction(WS_HEADSET_STATE_CHANGED);
		registerReceiver(mConnReceiver, wsMdFilter);
	} //registerReceivers

	private void unregisterReceiver()
	{
		unregisterReceiver(mConnReceiver);
	} //unregisterReceiver
	
	/**
	 * get() blocks the calling thread until the background check finishes. If the app is not in
	 * the foreground, mAppStarting is raised again. If get throws, m_foreground keeps its old
	 * value.
	 */
	public void saveApplicationForegroundState()
	{
		try
		{
			ForegroundCheckTask task = new ForegroundCheckTask();
	     	m_foreground.set (task.execute(this).get());
			if ( !m_foreground.get() )
				mAppStarting.set(true);
		}
		catch ( Exception e ) {}
	} // saveApplicationForegroundState	
	
	/**
	 * A lost connection goes straight to offline. Any other connectivity change starts
	 * SyncTablesAndUploadJobs instead of setting an online state here. All exceptions are
	 * swallowed.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context context, Intent intent) 
		{
			try
			{
				String action = intent.getAction();
				if ( action.equals(ConnectivityManager.CONNECTIVITY_ACTION) )
				{
					boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);
					if ( noConnectivity )
						SetIsOnLine (WsGlobal.WS_ONLINE_off);
					else
						mSyncWithServe.SyncTablesAndUploadJobs();
				}
			}
			catch ( Exception e ) {}
		}
	};

	public static boolean NetworkIsBusy()
	{
		return m_networkIsBusy.get();
	}
	
	/**
	 * The status runnable is posted only if one has been assigned; otherwise only the flag
	 * changes.
	 */
	public static void SetNetworkIsBusy(boolean busy)
	{
		m_networkIsBusy.set(busy);
		if ( m_updateNetworkStatus != null )
			m_handler.post(m_updateNetworkStatus);
	}

	/**
	 * Built without a Looper argument during class initialisation, so it posts to the looper of
	 * the thread that first initialises this class.
	 */
	public static final Handler m_handler = new Handler();
	/**
	 * Stays null until assigned; while null, SetNetworkIsBusy posts nothing.
	 */
	public static Runnable m_updateNetworkStatus = null;

	
	/*
	 *  getAlertDialogTitleView()
	 */
	public static TextView getAlertDialogTitleView (Context context, String dlgTitle)
	{
		// Padding is in pixels; the text size of 24 is in scaled pixels.
		TextView titleBar = new TextView(context);
		titleBar.setText(dlgTitle);
		titleBar.setBackgroundColor(Color.TRANSPARENT);
		titleBar.setPadding(20, 45, 20, 48);
		titleBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		titleBar.setTextColor(Color.parseColor("#33b5e5"));
		titleBar.setTextSize(24);
	    return titleBar;
	}
	
	/*
	 *  createDialogOKAlert()
	 */
	public static Dialog createDialogOKAlert(Context context, String dlgTitle, String dlgMsg)
	{
		// The OK button has no listener, so clicking it only dismisses the dialog. The dialog is
		// returned unshown, so the caller must show it.
		TextView titleBar = getAlertDialogTitleView (context, dlgTitle);
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
		    .setCustomTitle(titleBar)
			.setMessage(dlgMsg)
		    .setPositiveButton("OK", null)
		    .setNegativeButton(null, null).create();
		return dialog;
	}
	
	/*
	 *  createDialogOKCancelAlert()
	 */
	public static Dialog createDialogOKCancelAlert(Context  context, 
			                                        String dlgTitle, String dlgMsg,
			                                        String positiveBtn, String negativeBtn,
			                                        DialogInterface.OnClickListener posListener,
			                                        DialogInterface.OnClickListener negListener)
	{
		// Same Holo title and theme as createDialogOKAlert, with caller-supplied button labels and
		// listeners.
		TextView titleBar = getAlertDialogTitleView (context, dlgTitle);
		AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
		    .setCustomTitle(titleBar)
			.setMessage(dlgMsg)
		    .setPositiveButton(positiveBtn, posListener)
		    .setNegativeButton(negativeBtn, negListener).create();
		return dialog;
	}
	
	/**
	 * Resolves a bare intent for the action, matching only activities that accept the default
	 * category. It returns true when at least one activity matches.
	 */
	public static boolean getIntentAvailable(Context context,String action) 
	{
		PackageManager packageManager = context.getPackageManager();
		final int PACKAGE_FLAGS = PackageManager.MATCH_DEFAULT_ONLY;
		Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PACKAGE_FLAGS);
		if (list.size() <= 0)
			return false;
		else
			return true;
	} // getIntentAvailable
	
	/*
	 * isBluetoothHeadsetConnected()
	 */
	public static boolean isBluetoothHeadsetConnected() 
	{
		return false;
	} // isBluetoothHeadsetConnected
	
	/**
	 * Uses elapsedRealtime, which counts from boot and is not affected by wall-clock changes,
	 * unlike mLastActivityDate.
	 */
	public static void ResetCanDispatchEvent()
	{
		m_canDispatchEvent.set(false);
		m_elapsedRealtime.set(SystemClock.elapsedRealtime());
	}
	
	public static boolean CanDispatchEvent()
	{
		// Returns true without reading the flag or the time stored by ResetCanDispatchEvent.
		return true;
	}

	public static void startBluetoothSco()
	{
		
	}  //startBluetoothSco()
	
	public static void stopBluetoothSco()
	{
		
	}  //stopBluetoothSco()
	
}
