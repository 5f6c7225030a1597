package com.lorvavo.wsandroidmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.audioview.WsNewRecordView;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTablePatient;
import com.lorvavo.wsandroidmd.jobview.WsJobProfile;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.setting.WsSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test here runs with the BackFinishes shadow, so a back press finishes the screen it is
 * pressed on.
 */
@RunWith(WsRunner.class)
@Config(shadows = JobProfileTest.BackFinishes.class)
public class JobProfileTest {
	/**
	 * Back as Android does it on a screen that another one started: the screen's own finish() runs (Robolectric's
	 * onBackPressed only marks it finished).
	 */
	@Implements(Activity.class)
	public static class BackFinishes extends ShadowActivity {
		/**
		 * The activity this shadow stands for; calling finish() on it dispatches to the app's own
		 * override, if it has one.
		 */
		@RealObject
		private Activity activity;

		/**
		 * Replaces Activity.onBackPressed for every activity in these tests, not only the ones
		 * that were started by another.
		 */
		@Implementation
		protected void onBackPressed() {
			activity.finish();
		}
	}

	@Rule
	public final WsServer server = new WsServer();

	/** Logs on and sets the Profiling row of Settings. */
	private ActivityController<WsRootView> logOnWithProfiling(String profiling) {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		ActivityController<WsSetting> settings = SettingsTest.open(root);
		SettingsTest.choose(settings.get(), "Profiling", profiling);
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);
		return root;
	}

	/**
	 * Reads the txtValue view of the row whose label matches, as the profile shows it.
	 */
	private static String value(Activity activity, String label) {
		return ((TextView) WsUser.row(activity, label).findViewById(R.id.txtValue)).getText().toString();
	}

	private static EditText mrn(Activity profile) {
		return (EditText) WsUser.row(profile, "Chart #").findViewById(R.id.editText);
	}

	private static int jobsInDatabase() {
		// The -1 passed along is no valid count, so any assert of 0 or 1 on it fails.
		return WsAndroidMDDbAdapter.execSQLScalarInt("select count(*) from dictation", -1);
	}

	@Test
	public void priorToRecordingTheProfileOpensFirstItsMicrophoneTheRecorderAndDeleteRemovesTheJob() {
		ActivityController<WsRootView> root = logOnWithProfiling("Prior to recording");
		WsUser.tap(root.get(), R.id.btNewJob);
		ActivityController<WsJobProfile> profile = WsUser.next(root, WsJobProfile.class);
		assertEquals("Cardiology", SettingsTest.spinner(profile.get(), "Dept").getSelectedItem());
		assertEquals("Dr. Ann Lee (2001)", value(profile.get(), "Doctor"));
		assertFalse(WsUser.row(profile.get(), "Chart #").findViewById(R.id.btbarcode).isEnabled()); // no scanner app

		WsUser.tap(profile.get(), R.id.btRecordingParent);
		ActivityController<WsNewRecordView> recorder = WsUser.next(profile, WsNewRecordView.class);
		WsUser.tap(recorder.get(), R.id.btBackParent);
		WsUser.back(recorder, profile);
		// Leaving the recorder with nothing recorded still leaves exactly one job row behind the
		// open profile.
		assertEquals(1, jobsInDatabase());

		WsUser.menu(profile.get(), R.id.btOverflowParent, R.id.action_delete);
		WsUser.confirm("Delete current job.");
		WsUser.back(profile, root);
		assertEquals(0, jobsInDatabase());
		// Delete clears both the table row and the draft list, so neither count may lag the other.
		assertEquals(0, WsAndroidMDDbAdapter.getDictationDraft().size());
	}

	@Test
	public void afterRecordingTheRecordersButtonOpensTheProfileWhichSendsWhatWasRecorded() {
		ActivityController<WsRootView> root = logOnWithProfiling("After recording");
		WsUser.tap(root.get(), R.id.btNewJob);
		ActivityController<WsNewRecordView> recorder = WsUser.next(root, WsNewRecordView.class);
		WsUser.tap(recorder.get(), R.id.btsendParent);
		ActivityController<WsJobProfile> profile = WsUser.next(recorder, WsJobProfile.class);
		// With "After recording", this button on the profile sends the job; with nothing recorded
		// yet it answers with an alert.
		WsUser.tap(profile.get(), R.id.btRecordingParent);
		assertEquals("No dictation has been recorded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		WsUser.tap(profile.get(), R.id.btBackParent);
		WsUser.back(profile, recorder);

		WsUser.record(recorder.get(), WsHost.ramp(16000)); // 2 s at 8000 Hz
		WsUser.tap(recorder.get(), R.id.btsendParent);
		profile = WsUser.next(recorder, WsJobProfile.class);
		// The job is read from the recorder after the profile opened, so the profile must show
		// this same job's length.
		WsTableDictation job = recorder.get().m_job;
		// Only a lower bound is checked; the exact length is compared through ConvertTimeString
		// against what the profile shows.
		assertTrue(job.mTIME_MS > 1000);
		assertEquals(WsNewRecordView.ConvertTimeString(job.mTIME_MS), value(profile.get(), "Audio length"));

		WsUser.tap(profile.get(), R.id.btRecordingParent);
		WsUser.confirm("Send current job.");
		WsUser.back(profile, recorder);
		WsUser.back(recorder, root);
		assertEquals(1, server.getJobs().size());
		// 44 header bytes plus 16000 samples of 2 bytes each: 44 + 32000 = 32044.
		assertEquals(String.valueOf(44 + 32000), server.getJobs().get(0).getProperty("audioBytes"));
		assertEquals(0, WsAndroidMDDbAdapter.getDictationOutbox().size());
		assertEquals(1, WsAndroidMDDbAdapter.getDictationSent().size());
	}

	@Test
	public void aScannedMrnIsLookedUpOnTheServer() {
		// Called before the profile opens; without a scanner the barcode button is disabled, as
		// the first test shows.
		SettingsTest.scannerInstalled();
		ActivityController<WsRootView> root = logOnWithProfiling("Prior to recording");
		WsUser.tap(root.get(), R.id.btNewJob);
		ActivityController<WsJobProfile> profile = WsUser.next(root, WsJobProfile.class);
		// The patient is not local before the scan, so the name, phone and SSN below can only come
		// from the server.
		assertNull(WsTablePatient.getPatientRecord("101345"));

		View barcode = WsUser.row(profile.get(), "Chart #").findViewById(R.id.btbarcode);
		WsUser.tap(barcode);
		SettingsTest.scanned(profile, "101345");
		assertEquals("101345", mrn(profile.get()).getText().toString());
		assertEquals("Johnson, Robert", value(profile.get(), "Name"));
		assertEquals("217-555-0165", value(profile.get(), "Home phone"));
		assertEquals("567-89-0123", value(profile.get(), "SSN"));

		WsUser.tap(barcode);
		SettingsTest.scanned(profile, "999999");
		// An unknown MRN gives a toast and clears what the previous lookup filled in.
		assertEquals("The MRN 999999 doesn't exist!", ShadowToast.getTextOfLatestToast());
		assertEquals("", value(profile.get(), "Name"));
	}

	/**
	 * Finds a draft by MRN; throwing AssertionError makes a missing draft fail the test with the
	 * MRN in its message.
	 */
	private static WsTableDictation draft(String mrn) {
		for (WsTableDictation job : WsAndroidMDDbAdapter.getDictationDraft())
			if (mrn.equals(job.mSUBJECTID))
				return job;
		throw new AssertionError("no draft job for " + mrn);
	}

	@Test
	public void editsAreKeptAfterARestartWhetherTheProfileIsLeftByBackOrDraft() {
		ActivityController<WsRootView> root = logOnWithProfiling("Prior to recording");
		WsUser.tap(root.get(), R.id.btNewJob);
		ActivityController<WsJobProfile> profile = WsUser.next(root, WsJobProfile.class);
		SettingsTest.choose(profile.get(), "Dept", "Radiology");
		// Choosing Radiology narrows the work types to a single entry and selects it.
		assertEquals("Imaging report", SettingsTest.spinner(profile.get(), "Work type").getSelectedItem());
		assertEquals(1, SettingsTest.spinner(profile.get(), "Work type").getCount());
		profile.pause().stop().saveInstanceState(new Bundle()).restart().resume(); // the user leaves the app a moment
		WsUser.tap(WsUser.row(profile.get(), "Priority").findViewById(R.id.tablerow_switch));
		WsUser.type(mrn(profile.get()), "100234");
		// This job is left by Back with no draft command, and must still be stored with its edits.
		WsUser.tap(profile.get(), R.id.btBackParent);
		WsUser.back(profile, root);

		WsUser.tap(root.get(), R.id.btNewJob);
		profile = WsUser.next(root, WsJobProfile.class);
		SettingsTest.choose(profile.get(), "Work type", "Follow-up");
		WsUser.tap(WsUser.row(profile.get(), "Priority").findViewById(R.id.tablerow_switch));
		WsUser.type(mrn(profile.get()), "100517");
		// The second job is left through the Draft menu entry instead, so both exits are covered.
		WsUser.menu(profile.get(), R.id.btOverflowParent, R.id.action_jobDraft);
		WsUser.back(profile, root);

		// Reads everything back from the database, so the values below are what was stored, not
		// what the screens held.
		WsHost.restartApp();
		WsTableDictation backed = draft("100234");
		// Dept and Work type were chosen before the pause and restart, so these ids show the
		// choice survived them.
		assertEquals(20, backed.mDEPARTMENT);
		assertEquals(201, backed.mWORKTYPE);
		assertEquals(1, backed.mPRIORITY);
		WsTableDictation drafted = draft("100517");
		assertEquals(10, drafted.mDEPARTMENT);
		assertEquals(102, drafted.mWORKTYPE);
		// Both jobs had Priority switched on once, so both store 1.
		assertEquals(1, drafted.mPRIORITY);
	}
}
