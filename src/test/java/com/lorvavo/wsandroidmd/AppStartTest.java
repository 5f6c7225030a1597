package com.lorvavo.wsandroidmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.rootview.WsRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(WsRunner.class)
public class AppStartTest {
	@Test
	public void freshInstallStartsOnTheScheduleTab() {
		// setup() runs create, start, postCreate, resume and visible, so the screen is checked as
		// a launch would show it.
		WsRootView root = Robolectric.buildActivity(WsRootView.class).setup().get();

		// The adapter's error text is the failure message, so a database that failed to open is
		// reported with its cause before any view is checked.
		assertFalse(WsAndroidMDDbAdapter.mFotalErrorMessage, WsAndroidMDDbAdapter.mFotalError);
		assertEquals("Sample Doctor", ((TextView) root.findViewById(R.id.tvDoctor)).getText().toString());
		assertEquals("Schedule", ((TextView) root.findViewById(R.id.textSchedule)).getText().toString());
		assertEquals("Census", ((TextView) root.findViewById(R.id.textCensus)).getText().toString());
		assertEquals("Jobs", ((TextView) root.findViewById(R.id.textJobs)).getText().toString());
		assertEquals("Search", ((TextView) root.findViewById(R.id.textSearch)).getText().toString());
		assertEquals(View.VISIBLE, root.findViewById(R.id.bandSchedule).getVisibility());
		assertEquals(View.INVISIBLE, root.findViewById(R.id.bandJobs).getVisibility());
		assertNotNull(root.findViewById(R.id.textCurrentDate));
		assertEquals("http://webserver/wsmobservice", WsAndroidMDDbAdapter.getWsTableSetting(90).mSettingValue);
	}
}
