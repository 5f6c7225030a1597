package com.lorvavo.wsandroidmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.wsandroidmd.audioview.WsNewRecordView;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableCensus;
import com.lorvavo.wsandroidmd.database.WsTableSchedule;
import com.lorvavo.wsandroidmd.jobview.WsJobProfile;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.setting.WsSetting;
import com.lorvavo.wsandroidmd.util.AutoLockDialog;
import com.lorvavo.wsandroidmd.util.WsConvert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(WsRunner.class)
public class MainScreenTest {
	@Rule
	public final WsServer server = new WsServer();

	/** A view of the header fragment that the tabs put above the list. */
	private static View header(Activity root, int id) {
		// Ids such as btSearch exist both on the tab bar and in the header, so lookups start in
		// flHeaderTop3 to get the header's one.
		return root.findViewById(R.id.flHeaderTop3).findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static ListView list(Activity root) {
		return (ListView) root.findViewById(R.id.JobListView);
	}

	private static View row(Activity root, int pos) {
		// A null convertView makes the adapter build a fresh row each call, so no recycled view's
		// state leaks into the check.
		return list(root).getAdapter().getView(pos, null, list(root));
	}

	/** The MRNs that the list's rows show, in their order. */
	private static List<String> mrns(Activity root) {
		List<String> mrns = new ArrayList<String>();
		for (int i = 0; i < list(root).getAdapter().getCount(); i++) {
			// Rows without an lbMRNValue view are left out, so the result can be shorter than the
			// adapter's count.
			View mrn = row(root, i).findViewById(R.id.lbMRNValue);
			if (mrn != null)
				mrns.add(text(mrn));
		}
		return mrns;
	}

	private static List<String> sorted(List<String> values) {
		// Sorts in place and returns the same list; used where the list's order is not under test.
		Collections.sort(values);
		return values;
	}

	private static void tapRow(Activity root, int pos) {
		// The position is also passed as the id; waiting for the app's threads lets what the click
		// started finish before asserting.
		list(root).performItemClick(row(root, pos), pos, pos);
		WsHost.waitForAppThreads();
	}

	private static void longPress(Activity root, int pos) {
		// Calls the list's long-click listener directly with a freshly built row view.
		list(root).getOnItemLongClickListener().onItemLongClick(list(root), row(root, pos), pos, pos);
		WsHost.waitForAppThreads();
	}

	private static WsAndroidMDApplication app(Activity root) {
		return (WsAndroidMDApplication) root.getApplication();
	}

	/** Taps a row and records the microphone's PCM in the recorder that it opens, then goes back. */
	private static void record(ActivityController<WsRootView> root, int pos) {
		tapRow(root.get(), pos);
		recordInTheRecorder(root);
	}

	/** Records in the recorder that the last tap opened, then goes back. */
	private static void recordInTheRecorder(ActivityController<WsRootView> root) {
		ActivityController<WsNewRecordView> recorder = WsUser.next(root, WsNewRecordView.class);
		WsUser.record(recorder.get(), WsHost.ramp(24000));
		WsUser.tap(recorder.get(), R.id.btBackParent);
		WsUser.back(recorder, root);
	}

	@Test
	public void tabsSwitchTheHeaderAndTheListAndBearTheServersNames() {
		// After log-on the tabs carry the server's names, not the "Schedule" and "Census" of a
		// fresh install.
		WsRootView root = ServerSyncTest.logOn(server).get();
		assertEquals("Visits", text(root.findViewById(R.id.textSchedule)));
		assertEquals("Rounds", text(root.findViewById(R.id.textCensus)));
		assertEquals(View.VISIBLE, root.findViewById(R.id.btCensus).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.btSchedule).getVisibility());

		WsUser.tap(root, R.id.btCensus);
		assertEquals(View.VISIBLE, root.findViewById(R.id.bandCensus).getVisibility());
		assertEquals(View.INVISIBLE, root.findViewById(R.id.bandSchedule).getVisibility());
		assertEquals("Mine", text(header(root, R.id.textMyPatient)));

		WsUser.tap(root, R.id.btJobs);
		assertEquals("To Dictate", text(header(root, R.id.textToDo)));
		assertEquals("Done", text(header(root, R.id.textSent)));

		WsUser.tap(root, R.id.btSearch);
		assertNotNull(header(root, R.id.etSearch));
		// The search tab starts with an empty list until a search is run.
		assertEquals("[]", mrns(root).toString());

		WsUser.tap(root, R.id.btSchedule);
		assertEquals(View.VISIBLE, root.findViewById(R.id.bandSchedule).getVisibility());
		assertNotNull(header(root, R.id.textCurrentDate));
		assertEquals("[100234, 101678]", mrns(root).toString());
	}

	@Test
	public void aServerWithoutCensusThatHidesTheScheduleHidesBothTabs() throws IOException {
		// Changed before log-on, so the sync that log-on runs already sees no census and a hidden
		// schedule.
		server.change("census  | yes", "census  | no", "Schedule.Hide:FALSE", "Schedule.Hide:TRUE");

		WsRootView root = ServerSyncTest.logOn(server).get();
		assertEquals(View.GONE, root.findViewById(R.id.btCensus).getVisibility());
		assertEquals(View.GONE, root.findViewById(R.id.btSchedule).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.btJobs).getVisibility());
	}

	@Test
	public void censusShowsMyDeptAndAllPatients() {
		WsRootView root = ServerSyncTest.logOn(server).get();
		WsUser.tap(root, R.id.btCensus);

		WsUser.tap(header(root, R.id.btMyPatients));
		assertEquals("[100234, 100517]", sorted(mrns(root)).toString());
		WsUser.tap(header(root, R.id.btDeptPatients));
		assertEquals("[100890, 101122]", sorted(mrns(root)).toString());
		WsUser.tap(header(root, R.id.btAllPatients));
		assertEquals("[100234, 100517, 100890, 101122]", sorted(mrns(root)).toString());
	}

	/** The day that Next (+1) or Previous (-1) reaches at most: one day on, and past a weekend (settings 150/160/170). */
	private static String lastCachedDay(int step) {
		// Steps at least once, then on over Saturday and Sunday; from a Friday, +1 passes Saturday
		// and Sunday and stops on Monday.
		Calendar day = Calendar.getInstance();
		do
			day.add(Calendar.DAY_OF_MONTH, step);
		while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
		return WsConvert.getScheduleDate(day.getTime());
	}

	/**
	 * Plain calendar days with no weekend skip; one Next from a Friday shows Saturday.
	 */
	private static String day(int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, offset);
		return WsConvert.getScheduleDate(day.getTime());
	}

	private static void tapTimes(View view, int times) {
		for (int i = 0; i < times; i++)
			WsUser.tap(view);
	}

	@Test
	public void scheduleDaysGoBackAndOnWithinTheCachedDays() {
		WsRootView root = ServerSyncTest.logOn(server).get();
		View date = header(root, R.id.textCurrentDate);
		WsUser.tap(header(root, R.id.btDateToday));
		assertEquals(day(0), text(date));
		assertEquals("[100234, 101678]", mrns(root).toString());

		WsUser.tap(header(root, R.id.btDateNext));
		assertEquals(day(1), text(date));
		assertEquals("[100890]", mrns(root).toString());
		// More taps than the cached days allow, so the date must stop at the last cached day.
		tapTimes(header(root, R.id.btDateNext), 5);
		assertEquals(lastCachedDay(1), text(date));

		WsUser.tap(header(root, R.id.btDateToday));
		WsUser.tap(header(root, R.id.btDatePrev));
		assertEquals(day(-1), text(date));
		assertEquals("[101901]", mrns(root).toString());
		tapTimes(header(root, R.id.btDatePrev), 5);
		assertEquals(lastCachedDay(-1), text(date));

		WsUser.tap(header(root, R.id.btDateToday));
		assertEquals(day(0), text(date));
		assertEquals("[100234, 101678]", mrns(root).toString());
	}

	@Test
	public void searchListsLocalPatientsThenTheServersAndATapStartsADictation() {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		WsUser.tap(root.get(), R.id.btSearch);
		EditText search = (EditText) header(root.get(), R.id.etSearch);

		// An empty search is refused with a toast and lists nothing.
		WsUser.type(search, "");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("The search string is empty!", ShadowToast.getTextOfLatestToast());

		WsUser.type(search, "Johns");
		WsUser.tap(header(root.get(), R.id.btSearch));
		// 101678 is a local patient and comes first; 101345, not stored locally, comes from the
		// server's search.
		assertEquals("[101678, 101345]", mrns(root.get()).toString());
		assertEquals("2 results found", ShadowToast.getTextOfLatestToast());

		// Row 1 is the server's patient; tapping it opens the recorder on a job with that MRN.
		tapRow(root.get(), 1);
		WsUser.next(root, WsNewRecordView.class);
		assertEquals("101345", app(root.get()).mJob.mSUBJECTID);
	}

	@Test
	public void aRowTapOpensItsDictationAndAnEntryWithAJobReopensIt() {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		record(root, 0);
		// Kept to check that tapping the same row again reopens this job.
		long job = app(root.get()).mJob.mRowid;
		// The job carries the schedule row's visit id, the one uploaded as sVisitId in the Jobs
		// test.
		assertEquals(7001, app(root.get()).mJob.mVISITID);

		tapRow(root.get(), 0);
		ActivityController<WsNewRecordView> recorder = WsUser.next(root, WsNewRecordView.class);
		// Same rowid and still a single draft: the second tap reopens the job instead of adding
		// one.
		assertEquals(job, app(root.get()).mJob.mRowid);
		assertEquals(1, WsAndroidMDDbAdapter.getDictationDraft().size());
		WsUser.tap(recorder.get(), R.id.btBackParent);
		WsUser.back(recorder, root);

		WsUser.menu(root.get(), R.id.ActionOverflowParent, R.id.action_setting);
		// The Profiling spinner is then set by index; its second entry makes a row tap open the
		// profile, as below.
		ActivityController<WsSetting> settings = WsUser.next(root, WsSetting.class);
		((Spinner) WsUser.row(settings.get(), "Profiling").findViewById(R.id.rowspinner)).setSelection(1);
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);
		WsUser.tap(root.get(), R.id.btCensus);
		WsUser.tap(header(root.get(), R.id.btMyPatients));
		tapRow(root.get(), 0);
		WsUser.next(root, WsJobProfile.class);
		// The job takes the census id of the row that was tapped.
		assertEquals(((WsTableCensus) list(root.get()).getAdapter().getItem(0)).mCENSUSID, app(root.get()).mJob.mCENSUSID);
	}

	@Test
	public void jobsListsFollowARecordingFromToDoThroughDraftAndOutboxToSent() throws IOException {
		ActivityController<WsRootView> controller = ServerSyncTest.logOn(server);
		WsRootView root = controller.get();
		WsUser.tap(root, R.id.btJobs);
		WsUser.tap(header(root, R.id.btToDo));
		assertEquals("[100234, 101678]", mrns(root).toString());
		record(controller, 0);
		// Recording moves the row from To Dictate to Draft.
		assertEquals("[101678]", mrns(root).toString());
		WsUser.tap(header(root, R.id.btDraft));
		assertEquals("[100234]", mrns(root).toString());

		// With the server down, the send below can only queue the job.
		server.stop();
		longPress(root, 0);
		assertEquals("1", text(root.findViewById(R.id.SendNo)));
		WsUser.tap(root, R.id.llSend);
		WsUser.confirm("Send selected jobs?");
		assertEquals("[]", mrns(root).toString());
		WsUser.tap(header(root, R.id.btOutbox));
		assertEquals("[100234]", mrns(root).toString());
		// A queued job shows its upload at 0%.
		assertEquals("0%", text(row(root, 0).findViewById(R.id.lbUploadPercentage)));

		server.start();
		// Pull to refresh retries the outbox once the server is back, moving the job to Sent.
		WsUser.swipeDown((SwipeRefreshLayout) root.findViewById(R.id.swipe_container));
		assertEquals("[]", mrns(root).toString());
		WsUser.tap(header(root, R.id.btSent));
		assertEquals("[100234]", mrns(root).toString());
		// The uploaded job still carries the visit id taken from the schedule row.
		assertEquals("7001", server.getJobs().get(0).getProperty("sVisitId"));
	}

	/** Yesterday's visit, dictated on the server, gets a draft that is deleted while today is shown. */
	@Test
	public void aDictatedVisitWhoseDraftWasDeletedOnAnotherDayShowsTheSentIcon() {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		// Yesterday's first visit is one the server already has a dictation for, so the app asks
		// before making a new one.
		WsUser.tap(header(root.get(), R.id.btDatePrev));
		tapRow(root.get(), 0);
		WsUser.confirm("Are you sure you want to create new dictation?");
		recordInTheRecorder(root);
		// Kept so it can be passed back as convertView; only a view that showed the draft's icon
		// tests that rebinding replaces it.
		View drafted = row(root.get(), 0);
		WsUser.tap(header(root.get(), R.id.btDateToday));
		WsUser.tap(root.get(), R.id.btJobs);
		WsUser.tap(header(root.get(), R.id.btDraft));
		longPress(root.get(), 0);
		WsUser.tap(root.get(), R.id.llDelete);
		WsUser.confirm("Are you sure to delete selected jobs?");

		WsUser.tap(root.get(), R.id.btSchedule);
		WsUser.tap(header(root.get(), R.id.btDatePrev));
		// The schedule still lists yesterday's visit after its draft is gone.
		assertEquals("[101901]", mrns(root.get()).toString());
		// the row's view that showed the draft's icon is bound to it again
		View again = list(root.get()).getAdapter().getView(0, drafted, list(root.get()));
		ImageView status = (ImageView) again.findViewById(R.id.imgJobStatus);
		// Visible with the sent icon, not the deleted draft's.
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(R.drawable.tablerow_icon_sent, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aLongPressEntersEditModeWhereTicksCountAndBackLeavesIt() {
		WsRootView root = ServerSyncTest.logOn(server).get();
		// A long press on row 2 enters edit mode but ticks nothing, while one on row 0 ticks that
		// row.
		longPress(root, 2);
		assertEquals(View.VISIBLE, root.findViewById(R.id.rvcontrolheadertopedit).getVisibility());
		assertEquals("0", text(root.findViewById(R.id.DeleteNo)));
		// In edit mode Back only leaves edit mode; the activity must not finish.
		root.onBackPressed();
		assertEquals(View.VISIBLE, root.findViewById(R.id.rvcontrolheadertop).getVisibility());
		assertFalse(root.isFinishing());

		longPress(root, 0);
		assertEquals("1", text(root.findViewById(R.id.DeleteNo)));
		assertEquals("0", text(root.findViewById(R.id.SendNo)));
		// Each tap toggles a row's tick and the count follows: 1, 2, then 1 again.
		tapRow(root, 1);
		assertEquals("2", text(root.findViewById(R.id.DeleteNo)));
		tapRow(root, 0);
		assertEquals("1", text(root.findViewById(R.id.DeleteNo)));
		WsUser.tap(root, R.id.btBackParent);
		assertEquals(View.VISIBLE, root.findViewById(R.id.rvcontrolheadertop).getVisibility());
		assertEquals(View.INVISIBLE, root.findViewById(R.id.rvcontrolheadertopedit).getVisibility());
	}

	@Test
	public void deleteMarksAVisitDeletedAndRestoreBringsItBack() {
		WsRootView root = ServerSyncTest.logOn(server).get();
		longPress(root, 0);
		WsUser.tap(root, R.id.llDelete);
		WsUser.confirm("Are you sure to delete selected jobs?");
		// Delete keeps the visit in the list with a changed status and drops it from To Do,
		// leaving one.
		assertEquals(4, ((WsTableSchedule) list(root).getAdapter().getItem(0)).mSTATUS);
		assertEquals(1, WsAndroidMDDbAdapter.getScheduleToDo().size());
		tapRow(root, 0);
		// A deleted visit's tap starts no activity.
		assertEquals(null, shadowOf(root).getNextStartedActivityForResult());

		longPress(root, 0);
		// A long press on a deleted visit ticks it for Restore, not Delete.
		assertEquals("1", text(root.findViewById(R.id.RestoreNo)));
		assertEquals("0", text(root.findViewById(R.id.DeleteNo)));
		WsUser.tap(root, R.id.llRestore);
		assertEquals(0, ((WsTableSchedule) list(root).getAdapter().getItem(0)).mSTATUS);
		assertEquals(View.VISIBLE, root.findViewById(R.id.rvcontrolheadertop).getVisibility());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		WsRootView root = WsHost.startApp().get();
		WsUser.menu(root, R.id.ActionOverflowParent, R.id.action_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("Lorvavo MD", text(shadowOf(about).getCustomTitleView()));
		assertEquals("Version 1.0.1", text(about.findViewById(R.id.tvVersion)));
	}

	@Test
	public void thePersonButtonShowsThePatientsInfo() {
		WsRootView root = ServerSyncTest.logOn(server).get();
		WsUser.tap(root, R.id.btCensus);
		WsUser.tap(header(root, R.id.btMyPatients));
		WsUser.tap(row(root, mrns(root).indexOf("100234")).findViewById(R.id.imgPatient));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Patient Info", text(shadowOf(dialog).getCustomTitleView()));
		// the dialog's list as Android's showDialog prepares it (Robolectric's prepares it before the dialog's onCreate)
		ListView fields = dialog.getListView();
		// Set here so the rows are built from the adapter the screen filled for this patient.
		fields.setAdapter(root.m_patientInfoAdapter);
		List<String> info = new ArrayList<String>();
		for (int i = 0; i < fields.getAdapter().getCount(); i++) {
			View field = fields.getAdapter().getView(i, null, fields);
			info.add(text(field.findViewById(R.id.txtLabel)) + ": " + text(field.findViewById(R.id.txtValue)));
		}
		assertEquals("[Chart #: 100234, Name: Garcia, Maria, DOB: 3/7/65, Address: 12 Oak Street Apt 4,Springfield,IL 62701, "
				+ "Home Phone: 217-555-0101, Business Phone: 217-555-0199, SSN: 123-45-6789]", info.toString());
	}

	private static void unlock(AutoLockDialog lock, String password) {
		WsUser.type((EditText) lock.findViewById(R.id.password_edit), password);
		WsUser.tap(lock.getButton(DialogInterface.BUTTON_NEUTRAL));
	}

	/** The user leaves the app and comes back after that many minutes without use. */
	private static void comeBackAfter(ActivityController<WsRootView> root, int minutes) {
		// Moves the last use back: 14 minutes is 840000 ms; the L keeps the product a long.
		WsAndroidMDApplication.mLastActivityDate.set(System.currentTimeMillis() - minutes * 60000L);
		// The lock is checked on resume, so pause and resume stand for leaving and coming back.
		root.pause().resume();
		WsHost.waitForAppThreads();
	}

	@Test
	public void theScreenLocksAfterTheTimeOutAndTheRightPasswordUnlocksIt() {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		// 14 minutes away does not lock and 16 does, so the time-out lies between them.
		comeBackAfter(root, 14);
		assertEquals(null, WsRootView.m_autoLockDialog);
		comeBackAfter(root, 16);
		AutoLockDialog lock = WsRootView.m_autoLockDialog;
		assertTrue(lock.isShowing());

		// A wrong password keeps the lock up and clears the field for a new try.
		unlock(lock, "wrong");
		assertTrue(lock.isShowing());
		assertEquals("", text(lock.findViewById(R.id.password_edit)));
		unlock(lock, "lee2001");
		assertFalse(lock.isShowing());

		// A lock after an unlock shows again, read fresh from the static field.
		comeBackAfter(root, 16);
		assertTrue(WsRootView.m_autoLockDialog.isShowing());
		unlock(WsRootView.m_autoLockDialog, "lee2001");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
