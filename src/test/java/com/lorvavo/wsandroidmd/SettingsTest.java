package com.lorvavo.wsandroidmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavo.wsandroidmd.audio.WsCrypto;
import com.lorvavo.wsandroidmd.audioview.WsNewRecordView;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.setting.WsSetting;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Settings screen tests: values kept over restarts, rows the server locks, number pickers and
 * barcode scanning.
 */
@RunWith(WsRunner.class)
public class SettingsTest {
	@Rule
	public final WsServer server = new WsServer();

	/** Spinners as on Android: a selection tells the listener on layout, and only when it changed. */
	@Before
	public void realSpinners() {
		// Must be set before any activity is built, or Robolectric's own spinner behavior is used.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void robolectricSpinners() {
		// Cleared so later tests in the same JVM get Robolectric's default spinners again.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Opens Settings from the main screen's overflow menu. */
	static ActivityController<WsSetting> open(ActivityController<WsRootView> root) {
		WsUser.menu(root.get(), R.id.ActionOverflowParent, R.id.action_setting);
		return WsUser.next(root, WsSetting.class);
	}

	static Spinner spinner(Activity activity, String label) {
		return (Spinner) WsUser.row(activity, label).findViewById(R.id.rowspinner);
	}

	/** Picks an item of a row's spinner, as the user does in its drop-down. */
	static void choose(Activity activity, String label, String item) {
		Spinner spinner = spinner(activity, label);
		// A locked spinner fails the test instead of being set behind the user's back.
		assertTrue(label + " is locked", spinner.isEnabled());
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				// With real spinner selection the listener is told on layout, so the main looper
				// must run before the next step.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail("no " + item + " in " + label);
	}

	private static String shown(Activity activity, String label) {
		return spinner(activity, label).getSelectedItem().toString();
	}

	private static CompoundButton toggle(Activity activity, String label) {
		return (CompoundButton) WsUser.row(activity, label).findViewById(R.id.tablerow_switch);
	}

	private static final String[] SWITCHES = { "Confirm delete job", "Confirm end job", "Background recording",
			"Beep for recording", "Cache extended weekend" };

	/** The sample rate in the header of a job's audio file. */
	private static int sampleRate(long job) throws IOException {
		// The 44-byte header of a canonical WAV file.
		byte[] header = new byte[44];
		// The job's row id is a long; getJobWavFile takes an int.
		try (RandomAccessFile file = new RandomAccessFile(WsAndroidMDApplication.mWsStorage.getJobWavFile((int) job), "r")) {
			file.readFully(header);
		}
		// The stored header goes through WsCrypto.Decryption over all 44 bytes before its fields
		// are read.
		WsCrypto.Decryption(header, 0, 44, 0);
		// The sample rate is little-endian at offset 24; three bytes suffice: 22050 is 0x5622,
		// bytes 0x22, 0x56, 0x00.
		return (header[24] & 0xff) | (header[25] & 0xff) << 8 | (header[26] & 0xff) << 16;
	}

	@Test
	public void spinnersAndSwitchesKeepTheirValuesAndAreInForceAfterARestart() throws IOException {
		ActivityController<WsRootView> root = WsHost.startApp();
		ActivityController<WsSetting> settings = open(root);
		choose(settings.get(), "Profiling", "After recording");
		choose(settings.get(), "Inactivity timeout", "5 minutes");
		choose(settings.get(), "Network connection", "Wifi only");
		choose(settings.get(), "Recording quality", "High");
		// Defaults are not assumed: each switch's state is recorded and flipped, and the restart
		// must show the flipped state.
		boolean[] was = new boolean[SWITCHES.length];
		for (int i = 0; i < SWITCHES.length; i++) {
			was[i] = toggle(settings.get(), SWITCHES[i]).isChecked();
			WsUser.tap(toggle(settings.get(), SWITCHES[i]));
		}
		// The timeout is in force at once, before Settings is left: "5 minutes" gives 5.
		assertEquals(5, WsAndroidMDApplication.mScreenLogonTimeOut.get());
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);

		root = WsHost.restartApp();
		// Read again after the restart, so the value must come from storage.
		assertEquals(5, WsAndroidMDApplication.mScreenLogonTimeOut.get());

		settings = open(root);
		assertEquals("After recording", shown(settings.get(), "Profiling"));
		assertEquals("5 minutes", shown(settings.get(), "Inactivity timeout"));
		assertEquals("Wifi only", shown(settings.get(), "Network connection"));
		assertEquals("High", shown(settings.get(), "Recording quality"));
		for (int i = 0; i < SWITCHES.length; i++)
			assertEquals(SWITCHES[i], !was[i], toggle(settings.get(), SWITCHES[i]).isChecked());
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);

		// a new job is recorded at the quality's sample rate
		WsUser.tap(root.get(), R.id.btNewJob);
		ActivityController<WsNewRecordView> recorder = WsUser.next(root, WsNewRecordView.class);
		// "High" quality records at 22050 Hz.
		assertEquals(22050, sampleRate(recorder.get().m_job.mRowid));
	}

	private static String items(Spinner spinner) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++)
			items.append(i == 0 ? "" : ", ").append(spinner.getItemAtPosition(i));
		return items.toString();
	}

	@Test
	public void theServerLocksItsRowsAndNewJobsTakeTheDefaultDepartmentAndWorktype() {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		ActivityController<WsSetting> settings = open(root);
		// Rows the server sets show its values and are disabled, so the user cannot change them.
		assertEquals("15 minutes", shown(settings.get(), "Inactivity timeout"));
		assertFalse(spinner(settings.get(), "Inactivity timeout").isEnabled());
		assertEquals("Medium", shown(settings.get(), "Recording quality"));
		assertFalse(spinner(settings.get(), "Recording quality").isEnabled());

		// The list holds only the work types of the selected department.
		assertEquals("Consult, Follow-up", items(spinner(settings.get(), "Work type")));
		choose(settings.get(), "Work type", "Follow-up");
		choose(settings.get(), "Dept", "Radiology");
		// Changing the department refills the work types and selects the first.
		assertEquals("Imaging report", items(spinner(settings.get(), "Work type")));
		assertEquals("Imaging report", shown(settings.get(), "Work type"));
		choose(settings.get(), "Dept", "Cardiology"); // the work type on the first item, and not in the department
		assertEquals("101", WsAndroidMDDbAdapter.getWsTableSetting(20).mSettingValue);
		choose(settings.get(), "Dept", "Radiology");
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);

		root = WsHost.restartApp();
		settings = open(root);
		// Both choices, department and work type, survive a restart.
		assertEquals("Radiology", shown(settings.get(), "Dept"));
		assertEquals("Imaging report", shown(settings.get(), "Work type"));
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);
		WsUser.tap(root.get(), R.id.btNewJob);
		WsNewRecordView recorder = WsUser.next(root, WsNewRecordView.class).get();
		// A new job carries the ids of the chosen department and work type, not their names.
		assertEquals(20, recorder.m_job.mDEPARTMENT);
		assertEquals(201, recorder.m_job.mWORKTYPE);
	}

	@Test
	public void newJobsKeepTheDoctorIdSettingsAuthorOverRestarts() {
		WsHost.startApp();
		// as a database of an earlier version holds it
		WsAndroidMDDbAdapter.mDb.execSQL("update setting set DOCID = '2001' where S_ID = 70");
		// Two restarts: the author must still be there after a start-up has already run on that
		// database.
		WsHost.restartApp();
		ActivityController<WsRootView> root = WsHost.restartApp();
		WsUser.tap(root.get(), R.id.btNewJob);
		// The id stored as text in DOCID becomes the job's int alternate author.
		assertEquals(2001, WsUser.next(root, WsNewRecordView.class).get().m_job.mALTERNATEAUTHORID);
	}

	/** Each picker row, the wheel's stop and what the row then shows (record counts go in steps of 5). */
	private static final Object[][] PICKERS = { { "Max search records", 8, "40" }, { "Max download records", 10, "50" },
			{ "Max sent records", 12, "60" }, { "Days to cache forward", 3, "3" }, { "Days to cache backward", 5, "5" } };

	private static String value(Activity activity, Object label) {
		return ((TextView) WsUser.row(activity, (String) label).findViewById(R.id.txtValue)).getText().toString();
	}

	@Test
	public void numberPickersKeepTheirValuesAfterARestart() {
		ActivityController<WsRootView> root = WsHost.startApp();
		ActivityController<WsSetting> settings = open(root);
		for (Object[] row : PICKERS) {
			WsUser.tap(WsUser.row(settings.get(), (String) row[0]));
			// The picker lives in the popup window that tapping the row opened.
			NumberPicker picker = (NumberPicker) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
					.getContentView().findViewById(R.id.numericpicker);
			// the user turns the wheel: it stops on a value and tells its listener
			ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
					ReflectionHelpers.ClassParameter.from(int.class, (Integer) row[1]),
					ReflectionHelpers.ClassParameter.from(boolean.class, true));
			// Record rows show the stop times 5 (8 gives 40); day rows show the stop itself.
			assertEquals(row[2], value(settings.get(), row[0]));
		}
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);

		root = WsHost.restartApp();
		settings = open(root);
		for (Object[] row : PICKERS)
			assertEquals(row[2], value(settings.get(), row[0]));
		WsUser.tap(WsUser.row(settings.get(), "Max search records"));
		// The picker reopens on the stored stop, 8, not on the shown 40.
		assertEquals(8, ((NumberPicker) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.numericpicker)).getValue());
	}

	/** The device has a barcode scanner app: something answers the ZXing intent. Before the app starts. */
	static void scannerInstalled() {
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Registered for the SCAN action before the app starts, so the app sees a scanner at
		// start-up.
		scanner.isDefault = true;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), scanner);
	}

	static final String SCAN = "com.google.zxing.client.android.SCAN";

	/** The scanner that the screen started reads a code: the screen comes back with it. */
	static void scanned(ActivityController<? extends Activity> screen, String code) {
		ShadowActivity.IntentForResult scanner = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(SCAN, scanner.intent.getAction());
		// The scanner covers the screen, so it is paused and stopped; as on Android, the result
		// arrives before onResume.
		screen.pause().stop().restart();
		shadowOf(screen.get()).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		screen.resume();
		// Handling the result may start app threads; they must finish before the asserts.
		WsHost.waitForAppThreads();
	}

	/** Long-presses the edit box and picks "Scan barcode" in its context menu. */
	private static void scanFromContextMenu(EditText edit) {
		// True only if a long-click listener took the press.
		assertTrue(edit.performLongClick());
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The scan item must be first, since position 0 is clicked.
		assertEquals("Scan barcode", ((MenuItem) items.getAdapter().getItem(0)).getTitle());
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		WsHost.waitForAppThreads();
	}

	@Test
	public void aScannedServerAddressLandsInItsField() {
		scannerInstalled();
		ActivityController<WsRootView> root = WsHost.startApp();
		ActivityController<WsSetting> settings = open(root);
		EditText url = (EditText) WsUser.row(settings.get(), "WsMedical Web Server URL").findViewById(R.id.tablerow_edit);
		scanFromContextMenu(url);
		scanned(settings, server.getUrl());
		assertEquals(server.getUrl(), url.getText().toString());
		WsUser.tap(settings.get(), R.id.btCancelParent);
		WsUser.back(settings, root);
		// The scanned address reaches storage once Settings is left, not only the field.
		assertEquals(server.getUrl(), WsAndroidMDDbAdapter.getWsTableSetting(90).mSettingValue);
	}
}
