package com.lorvavo.wsandroidmd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.lorvavo.wsandroidmd.audioview.WsNewRecordView;
import com.lorvavo.wsandroidmd.rootview.WsRootView;
import com.lorvavo.wsandroidmd.rootview.WsRootViewHeaderCensus;
import com.lorvavo.wsandroidmd.rootview.WsRootViewHeaderJobs;
import com.lorvavo.wsandroidmd.rootview.WsRootViewHeaderSchedule;
import com.lorvavo.wsandroidmd.rootview.WsRootViewHeaderSearch;
import com.lorvavo.wsandroidmd.util.AutoLockDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part, around each test and the start: a fresh process (the app's static state as a new process has
 * it), the sounds' media info, a microphone that gives known PCM, a speaker that keeps what it plays, and the
 * permissions granted.
 */
public class WsHost extends DefaultTestLifecycle {
	/** What the microphone gives, 16-bit mono PCM; once it is all read, reads return 0. */
	public static volatile byte[] microphone = ramp(24000);
	/** What the speaker played. */
	public static final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	/**
	 * Guarded by WsHost.class, like the synchronized static methods that touch it.
	 */
	private static int micPosition;

	@Override
	public void beforeTest(Method method) {
		// Static app state is reset before every test, as a new process would have it.
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		for (int raw : new int[] { R.raw.silence, R.raw.button_press })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw),
					new ShadowMediaPlayer.MediaInfo(100, 0));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// Each test reads the microphone from its start.
		micPosition = 0;
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// A real-time pause per read, so a reading thread does not spin through the data
				// at once.
				sleep(5);
				synchronized (WsHost.class) {
					// Never reads past the end; once the data is used up, n is 0.
					int n = Math.min(sizeInBytes, microphone.length - micPosition);
					System.arraycopy(microphone, micPosition, audioData, offsetInBytes, n);
					micPosition += n;
					return n;
				}
			}
		});
		// The speaker holds only what this test played.
		speaker.reset();
		ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> {
			// Written under the speaker's lock; readers should take the same lock.
			synchronized (speaker) {
				speaker.write(audioData, 0, audioData.length);
			}
		});
	}

	@Override
	public void afterTest(Method method) {
		// App threads must end before the next test resets the static state under them.
		waitForAppThreads();
	}

	/** Waits in real time (SystemClock.sleep only moves Robolectric's clock). */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted wait fails the test.
			throw new AssertionError(e);
		}
	}

	/** Known PCM: the 16-bit samples 0, 1, 2, ... */
	public static byte[] ramp(int samples) {
		byte[] pcm = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			// Little-endian: sample 300 gives bytes 0x2C, 0x01; ramp(24000) is 48000 bytes.
			pcm[2 * i] = (byte) i;
			pcm[2 * i + 1] = (byte) (i >> 8);
		}
		return pcm;
	}

	/** Feeds the microphone anew. */
	public static synchronized void setMicrophone(byte[] pcm) {
		microphone = pcm;
		micPosition = 0;
	}

	public static synchronized boolean microphoneDone() {
		return micPosition >= microphone.length;
	}

	/** Runs what the app's threads post to the main thread until its network threads are done. */
	public static void waitForAppThreads() {
		// Gives up after 60 s of real time.
		long end = System.currentTimeMillis() + 60000;
		int rounds = 0;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while ((++rounds < 4 || networkThreadAlive()) && System.currentTimeMillis() < end);
		// Runs what the last network thread posted before it ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean networkThreadAlive() {
		// Threads are known only by name; an app thread under another name is not waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && NETWORK_THREADS.contains(thread.getName()))
				return true;
		return false;
	}

	private static final List<String> NETWORK_THREADS = Arrays.asList("SyncTablesAndUploadJobs", "SearchJobRecords",
			"CheckNetworkConnection", "getRequiredPatient");

	/** The app's process ends and starts again on the same files: the Application, then the launcher activity. */
	public static ActivityController<WsRootView> restartApp() {
		// No sync thread may write across the restart.
		waitForAppThreads();
		WsAndroidMDApplication app = (WsAndroidMDApplication) RuntimeEnvironment.getApplication();
		// Order matters: the old Application ends, static state is reset, then the same
		// Application object starts again.
		app.onTerminate();
		freshProcess();
		app.onCreate();
		return startApp();
	}

	/** Starts the launcher activity and waits for the sync that it starts. */
	public static ActivityController<WsRootView> startApp() {
		// setup() runs the activity through create, start and resume.
		ActivityController<WsRootView> root = Robolectric.buildActivity(WsRootView.class).setup();
		waitForAppThreads();
		return root;
	}

	private static void freshProcess() {
		waitForAppThreads();
		WsAndroidMDApplication.mSyncWithServe = new WsSyncWithServer();
		WsAndroidMDApplication.mLoadingDBRecords = false;
		WsAndroidMDApplication.mLastActivityDate.set(0);
		WsAndroidMDApplication.m_foreground.set(true);
		WsAndroidMDApplication.mAppStarting.set(true);
		WsAndroidMDApplication.mLogonScreenDialogShow.set(false);
		WsSyncWithServer.m_isSupportHash.set(false);
		WsSyncWithServer.m_isSupportEncryptedPassword.set(false);
		WsRootView.m_autoLockDialog = null;
		WsRootViewHeaderCensus.m_curTab = 0;
		WsRootViewHeaderJobs.m_curTab = 0;
		// Today, with the time trimmed off.
		WsRootViewHeaderSchedule.m_curDate = WsRootViewHeaderSchedule.TrimTime(new Date());
		WsNewRecordView.m_speakerOn = true;
		// Private fields, set by reflection.
		ReflectionHelpers.setStaticField(WsRootView.class, "m_stackCount", 0);
		ReflectionHelpers.setStaticField(WsRootViewHeaderSearch.class, "m_searchText", "");
		ReflectionHelpers.setStaticField(AutoLockDialog.class, "mIsShowing", false);
		ReflectionHelpers.<AtomicInteger>getStaticField(WsAndroidMDApplication.class, "m_online").set(0);
	}
}
