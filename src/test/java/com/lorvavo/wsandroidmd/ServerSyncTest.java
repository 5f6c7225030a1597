package com.lorvavo.wsandroidmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableCensus;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.setting.WsSetting;
import com.lorvavo.wsandroidmd.util.WsConvert;
import com.lorvavo.wsandroidmd.webservice.WsMobService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests of the sync with WsServer; JUnit makes a new instance per test, so each test's
 * server.change edits only that test's server data.
 */
@RunWith(WsRunner.class)
public class ServerSyncTest {
	@Rule
	public final WsServer server = new WsServer();

	/** Opens Settings from the main screen and types the stand-in's address, the user id and the password. */
	public static ActivityController<WsSetting> settings(ActivityController<WsRootView> root, String url, String user,
			String password) {
		// Each field is found by its row's label text, so renaming a label in Settings breaks
		// these helpers.
		WsUser.menu(root.get(), R.id.ActionOverflowParent, R.id.action_setting);
		ActivityController<WsSetting> settings = WsUser.next(root, WsSetting.class);
		WsUser.type((EditText) WsUser.row(settings.get(), "WsMedical Web Server URL").findViewById(R.id.tablerow_edit), url);
		WsUser.type((EditText) WsUser.row(settings.get(), "Doctor ID").findViewById(R.id.tablerow_edit), user);
		WsUser.type((EditText) WsUser.row(settings.get(), "Password").findViewById(R.id.tablerow_edit), password);
		return settings;
	}

	/** Logs on to the stand-in as Dr. Ann Lee through Settings and goes back: the sync runs. */
	public static ActivityController<WsRootView> logOn(WsServer server) {
		ActivityController<WsRootView> root = WsHost.startApp();
		ActivityController<WsSetting> settings = settings(root, server.getUrl(), "2001", "lee2001");
		// Leaving Settings after a change is what starts the sync, and startApp and back wait for
		// it.
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);
		return root;
	}

	private static int onlineIndicator(WsRootView root) {
		// Compares the drawable resource id the indicator's background was created from, not the
		// pixels.
		return shadowOf(root.findViewById(R.id.vOnline).getBackground()).getCreatedFromResId();
	}

	@Test
	public void checkNetworkConnectionLogsOnWithTheRightPasswordOnly() {
		ActivityController<WsRootView> root = WsHost.startApp();
		assertEquals(R.drawable.onlineindicator_off, onlineIndicator(root.get()));
		// Right doctor id with a wrong password, so a failure can only come from the password.
		ActivityController<WsSetting> settings = settings(root, server.getUrl(), "2001", "stone2002");

		WsUser.tap(settings.get(), R.id.button_check_network);
		// A rejected password shows the same message as an unreachable service.
		assertEquals("WsMobService is unavailable", ShadowToast.getTextOfLatestToast());
		assertEquals(0, WsAndroidMDApplication.IsOnLine());

		// Only the password changes; the address and id typed above stay.
		WsUser.type((EditText) WsUser.row(settings.get(), "Password").findViewById(R.id.tablerow_edit), "lee2001");
		WsUser.tap(settings.get(), R.id.button_check_network);
		assertEquals("Network connection is OK.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, WsAndroidMDApplication.IsOnLine());

		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);
		// The indicator on the main screen follows only once Settings is left.
		assertEquals(R.drawable.onlineindicator_on, onlineIndicator(root.get()));
	}

	private static List<String> mrns(List<? extends WsTableCensus> census) {
		List<String> mrns = new ArrayList<String>();
		for (WsTableCensus entry : census)
			mrns.add(entry.mSUBJECTID);
		// Sorted so the asserts do not depend on the order the database returns rows.
		Collections.sort(mrns);
		return mrns;
	}

	@Test
	public void leavingSettingsAfterAChangeSyncsTheServersData() {
		WsRootView root = logOn(server).get();

		assertEquals("Dr. Ann Lee", ((TextView) root.findViewById(R.id.tvDoctor)).getText().toString());
		assertEquals("Cardiology", WsAndroidMDDbAdapter.getDefaultDepartment().mDEPTDESC);
		assertEquals(2, WsAndroidMDDbAdapter.getWorktypeOfDept().size());
		assertEquals("[100234, 100517]", mrns(WsAndroidMDDbAdapter.getCensusMyPatient()).toString());
		assertEquals("[100890, 101122]", mrns(WsAndroidMDDbAdapter.getCensusDeptPatient()).toString());
		assertEquals(View.VISIBLE, root.findViewById(R.id.btCensus).getVisibility());
		// Four is the two own patients plus the two department patients.
		assertEquals(4, WsAndroidMDDbAdapter.getCensus().size());
		assertEquals(2, WsAndroidMDDbAdapter.getSchedule().size());
		assertEquals("Visits", ((TextView) root.findViewById(R.id.textSchedule)).getText().toString());
		assertEquals("Rounds", ((TextView) root.findViewById(R.id.textCensus)).getText().toString());
		assertEquals("Chart #", WsAndroidMDApplication.mPattientLabel);
		assertEquals(15, WsAndroidMDDbAdapter.getScreenTimeout());
	}

	@Test
	public void appStartAndSwipeToRefreshSyncAgain() throws IOException {
		logOn(server);
		// The trailing space ties the match to the end of the name field; the new name reaches the
		// app only with the next sync, here the restart's.
		server.change("2001 | Dr. Ann Lee ", "2001 | Dr. Ann Lee-Park ");

		WsRootView root = WsHost.restartApp().get();
		assertEquals("Dr. Ann Lee-Park", ((TextView) root.findViewById(R.id.tvDoctor)).getText().toString());

		// Appends a second row for doctor 2001 after the existing one; only the swipe below syncs
		// it.
		server.change("5001 | 2001 | 100234 | 10 | n", "5001 | 2001 | 100234 | 10 | n\n5006 | 2001 | 101345 | 10 | n");
		WsUser.swipeDown((SwipeRefreshLayout) root.findViewById(R.id.swipe_container));
		assertEquals("[100234, 100517, 101345]", mrns(WsAndroidMDDbAdapter.getCensusMyPatient()).toString());
	}

	@Test
	public void theFirstSyncFetchesTheDeptPatientsOfTheAuthorsFirstDepartment() throws IOException {
		// a department without worktypes, first by name, is not the author's
		server.change("[departments]\n", "[departments]\n5 | Anesthesia | ANE\n");
		logOn(server);
		// Still Cardiology's patients, although Anesthesia sorts first by name.
		assertEquals("[100890, 101122]", mrns(WsAndroidMDDbAdapter.getCensusDeptPatient()).toString());
	}

	@Test
	public void aSyncWithFailingRequestsKeepsWhatTheLastSyncBrought() throws IOException {
		WsRootView root = logOn(server).get();
		server.change("census  | yes", "census  | yes\nfail | GetSQLResult3\nfail | GetWorkTypes3\nfail | GetDepartments3"
				+ "\ndrop | GetAppOptions");

		WsUser.swipeDown((SwipeRefreshLayout) root.findViewById(R.id.swipe_container));
		assertEquals("Cardiology", WsAndroidMDDbAdapter.getDefaultDepartment().mDEPTDESC);
		assertEquals(2, WsAndroidMDDbAdapter.getWorktypeOfDept().size());
		// After the restart, the label still shows what the first sync stored, since the options
		// request stays dropped.
		root = WsHost.restartApp().get();
		assertEquals("Visits", ((TextView) root.findViewById(R.id.textSchedule)).getText().toString());
	}

	@Test
	public void theServerVersionCheckAsksTheServerItChecksForHashLogon() {
		WsHost.startApp();
		// Called directly rather than through Settings; the flag was reset to false before the
		// test.
		WsMobService.GetWebServiceVersion(server.getUrl());
		assertTrue(WsSyncWithServer.m_isSupportHash.get());
	}

	@Test
	public void aServiceTimeWithPmIsAnAfternoonTime() {
		Calendar time = Calendar.getInstance();
		// No space before "PM", and hour 1 PM must give 13.
		time.setTime(WsConvert.getDateFromServiceString2("Mar 07 2026 1:30PM"));
		assertEquals(13, time.get(Calendar.HOUR_OF_DAY));
	}
}
