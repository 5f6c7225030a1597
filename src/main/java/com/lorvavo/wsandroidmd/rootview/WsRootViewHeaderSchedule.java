/*
 * Shows a schedule date in a header fragment and lets the user move it back, forward or to today.
 * Each button click asks the database adapter for the new date, stores it in the static m_curDate,
 * rewrites the date label and then reloads the schedule and refreshes the hosting activity.
 * Because m_curDate is static, every instance and any recreated fragment shows the same date. The
 * label is black for today, reddish for a past day and blue for a future day.
 */
package com.lorvavo.wsandroidmd.rootview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavo.wsandroidmd.R;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.util.Calendar;
import java.util.Date;

public class WsRootViewHeaderSchedule extends Fragment {
	Activity m_activity = null;
	TextView m_textDate = null;
	/**
	 * Set to midnight, in local time, of the day the class is first loaded.
	 */
	public static Date m_curDate = TrimTime(Calendar.getInstance().getTime());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
	}

	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        try {
	        	m_activity = activity;
	        } catch (ClassCastException e) {
	        }
	    }
	    
	    @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	View schedule = inflater.inflate(R.layout.rootview_header_schedule, container, false);
     
    	// This must run before SetCurrentDateForScreen, which writes to the m_textDate found here.
    	GetControlID(schedule);

    	SetCurrentDateForScreen();
        return schedule;
    }
    
    /**
     * Each button gets a listener only if the layout contains it; the date label is looked up
     * last.
     */
    private void GetControlID(View schedule) {
    	RelativeLayout btDatePrev = (RelativeLayout)schedule.findViewById(R.id.btDatePrev);
    	if (btDatePrev != null) {
    		btDatePrev.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	PrevDate();
	            }
	        });
    	}
    	
    	RelativeLayout btDateNext = (RelativeLayout)schedule.findViewById(R.id.btDateNext);
    	if (btDateNext != null) {
    		btDateNext.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	NextDate();
	            }
	        });
    	}
    	
    	RelativeLayout btDateToday = (RelativeLayout)schedule.findViewById(R.id.btDateToday);
    	if (btDateToday != null) {
    		btDateToday.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	TodayDate();
	            }
	        });
    	}
    	
    	m_textDate = (TextView)schedule.findViewById(R.id.textCurrentDate);
    }
    
    private void PrevDate() {
    	WsAndroidMDDbAdapter.getCurrentScheduleDate();
    	// The false flag is the only difference from NextDate, which passes true. The label is
    	// updated before the schedule reloads.
    	m_curDate = WsAndroidMDDbAdapter.setDayOff(false);
    	SetCurrentDateForScreen();
    	ReloadScheduleList();
    }
    
    private void NextDate() {
    	WsAndroidMDDbAdapter.getCurrentScheduleDate();
    	m_curDate = WsAndroidMDDbAdapter.setDayOff(true);
    	SetCurrentDateForScreen();
    	ReloadScheduleList();
    }
    
    private void TodayDate() {
    	WsAndroidMDDbAdapter.getCurrentScheduleDate();
    	m_curDate = WsAndroidMDDbAdapter.setToday();
    	SetCurrentDateForScreen();
    	ReloadScheduleList();
    }
    
    /**
     * The host activity must be a WsRootView, or this cast fails.
     */
    private void ReloadScheduleList() {
    	WsAndroidMDDbAdapter.LoadScheduleFromCurrentDate();
    	((WsRootView)m_activity).updateResultsInUi();
    }
    
    /**
     * Compares year, month and day in the default time zone and ignores the time of day, so 00:05
     * and 23:55 on the same date count as today.
     */
    private boolean IsToday(Date date) {
    	Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int y1 = cal.get(Calendar.YEAR);
        int m1 = cal.get(Calendar.MONTH);
        int d1 = cal.get(Calendar.DAY_OF_MONTH);
        
        cal = Calendar.getInstance();
        int y2 = cal.get(Calendar.YEAR);
        int m2 = cal.get(Calendar.MONTH);
        int d2 = cal.get(Calendar.DAY_OF_MONTH);
    	
        return y1 == y2 && m1 == m2 && d1 == d2;
    }
    
    private void SetCurrentDateForScreen() {
    	String strDate = WsConvert.getScheduleDate(m_curDate);
    	m_textDate.setText(strDate);
    	
    	// Today stays black even though its midnight is earlier than now. Only other days reach
    	// the millisecond comparison, which marks any earlier day as past and any later day as
    	// future.
    	int color = Color.BLACK;
    	if (!IsToday(m_curDate)) {
    		if (m_curDate.getTime() < System.currentTimeMillis()) {
				color = Color.parseColor("#992600");
			} else
				if (m_curDate.getTime() > System.currentTimeMillis()) {
					color = Color.parseColor("#008ae6");
				}
    	}
    	
    	m_textDate.setTextColor(color);
    }
    
    /**
     * Clears the hour, minute, second and millisecond in the default time zone, so 14:35:12.250
     * becomes 00:00:00.000 on the same date.
     */
    public static Date TrimTime(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTime();
    }
}
