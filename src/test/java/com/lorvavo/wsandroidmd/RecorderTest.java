package com.lorvavo.wsandroidmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavo.wsandroidmd.audio.AudioController;
import com.lorvavo.wsandroidmd.audio.WsCrypto;
import com.lorvavo.wsandroidmd.audio.WsPCMSegmentFile;
import com.lorvavo.wsandroidmd.audioview.WsNewRecordView;
import com.lorvavo.wsandroidmd.database.WsAndroidMDDbAdapter;
import com.lorvavo.wsandroidmd.database.WsTableDictation;
import com.lorvavo.wsandroidmd.database.WsTableWorktype;
import com.lorvavo.wsandroidmd.rootview.WsRootView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(WsRunner.class)
public class RecorderTest {
	@Rule
	public final WsServer server = new WsServer();

	/** "+" on the main screen: the recorder on a new job. */
	private static ActivityController<WsNewRecordView> newJob(ActivityController<WsRootView> root) {
		WsUser.tap(root.get(), R.id.btNewJob);
		return WsUser.next(root, WsNewRecordView.class);
	}

	/** 16-bit samples from, from + 1, ... */
	private static byte[] pcm(int from, int samples) {
		// ramp gives 2 bytes per sample; for pcm(30000, 4000), ramp(34000) is 68000 bytes and
		// bytes 60000 to 68000 are kept.
		byte[] ramp = WsHost.ramp(from + samples);
		return Arrays.copyOfRange(ramp, 2 * from, ramp.length);
	}

	private static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts)
			all.write(part, 0, part.length);
		return all.toByteArray();
	}

	/** Waits, in real time, until the condition holds. */
	private static void await(BooleanSupplier condition) {
		// A 30 second real-time cap, so a thread that never ends fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			WsHost.sleep(10);
		}
	}

	/** Taps play and waits until the player's thread is done; returns what the speaker got. */
	private static byte[] play(WsNewRecordView recorder) {
		WsHost.speaker.reset();
		WsUser.tap(recorder, R.id.btPlay);
		await(() -> {
			// Playback runs on a thread named "AudioRecorder Thread"; the wait ends once none with
			// that name is alive.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.isAlive() && thread.getName().equals("AudioRecorder Thread"))
					return false;
			return true;
		});
		// The player's thread can hand work to other app threads, so those are waited for before
		// reading the speaker.
		WsHost.waitForAppThreads();
		return WsHost.speaker.toByteArray();
	}

	/** Holds rewind or forward down for that long. */
	private static void hold(WsNewRecordView recorder, int id, int ms) {
		View button = recorder.findViewById(id);
		long down = SystemClock.uptimeMillis();
		// Down and up share one down time so they form a single gesture.
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advances the main looper's clock by ms, so handlers that repeat while the button is down
		// run for that long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		WsHost.waitForAppThreads();
	}

	private static String text(WsNewRecordView recorder, int id) {
		return ((TextView) recorder.findViewById(id)).getText().toString();
	}

	/** The job's audio as its files hold it: the .spm segments of the decrypted .wwa, in order. */
	private static byte[] audio(WsTableDictation job) throws IOException {
		// Decrypted whole, since each segment is given as an offset into the full .wwa.
		byte[] wwa = Files.readAllBytes(WsAndroidMDApplication.mWsStorage.getJobWavFile((int) job.mRowid).toPath());
		WsCrypto.Decryption(wwa, 0, wwa.length, 0);
		DataInputStream spm = new DataInputStream(
				Files.newInputStream(WsAndroidMDApplication.mWsStorage.getJobPCMSegInfoFile((int) job.mRowid).toPath()));
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		// Each .spm entry is two longs, an offset and a length; the audio is those ranges joined
		// in file order.
		while (spm.available() > 0)
			audio.write(wwa, (int) spm.readLong(), (int) spm.readLong());
		spm.close();
		return audio.toByteArray();
	}

	/** The job's row in the database: "MRN worktype length status", or null. */
	private static String row(WsTableDictation job) {
		Cursor row = WsAndroidMDDbAdapter.mDb.rawQuery("select SUBJECTID || ' ' || WORKTYPE || ' ' || TIME_MS || ' ' || STATUS"
				+ " from dictation where rowid = " + job.mRowid, null);
		// Null once the job's row has been deleted.
		String fields = row.moveToFirst() ? row.getString(0) : null;
		row.close();
		return fields;
	}

	@Test
	public void plusOpensANewDraftJobAndRecordingGoesToItsFiles() throws IOException {
		ActivityController<WsRootView> root = WsHost.startApp();
		WsNewRecordView recorder = newJob(root).get();
		WsTableDictation job = recorder.m_job;
		assertTrue(WsAndroidMDDbAdapter.getDictationDraft().contains(job));
		assertEquals("Overwrite", text(recorder, R.id.lbInsert));

		// 24000 samples are 48000 bytes; the 3.0 s shown and the 3000 ms stored imply 8000 samples
		// a second.
		byte[] a = pcm(0, 24000);
		WsUser.record(recorder, a);

		assertEquals("00:03.0", text(recorder, R.id.lbAudioTotalLength));
		assertEquals(" " + job.mWORKTYPE + " 3000 0", row(job));
		// 44 header bytes ahead of the 48000 bytes of audio.
		assertEquals(44 + a.length, WsAndroidMDApplication.mWsStorage.getJobWavFile((int) job.mRowid).length());
		assertArrayEquals(a, audio(job));
	}

	@Test
	public void theRecorderWithoutACurrentJobClosesAndEachOpeningReleasesItsSilence() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ActivityController<WsRootView> root = WsHost.startApp();
		// brought back with no job held: it must finish in onCreate, and then Android runs no onStart
		ActivityController<WsNewRecordView> lost = Robolectric.buildActivity(WsNewRecordView.class).create();
		assertTrue(lost.get().isFinishing());
		// Destroyed so the player this opening made is released and counted below.
		lost.destroy();
		newJob(root);
		// Gives both openings a second of main-looper time to release their players.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Built from the resource URI so it compares equal to the source the app gave each player.
		DataSource silence = DataSource.toDataSource("android.resource://com.lorvavo.wsandroidmd/" + R.raw.silence);
		players.removeIf(player -> !silence.equals(player.getDataSource()));
		// One silence player per opening, the lost one and the new job's, and both must have
		// reached END.
		assertEquals(2, players.size());
		for (ShadowMediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}

	@Test
	public void recordDoesNotStartWhenTheAudioFileCannotBeOpened() {
		WsNewRecordView recorder = newJob(WsHost.startApp()).get();
		WsUser.record(recorder, pcm(0, 24000));
		File wwa = WsAndroidMDApplication.mWsStorage.getJobWavFile((int) recorder.m_job.mRowid);
		// A directory in the file's place makes opening it fail.
		assertTrue(wwa.delete() && wwa.mkdir());

		WsUser.tap(recorder, R.id.btRecording);
		// The failed start leaves playback enabled and the recorded length unchanged.
		assertTrue(recorder.findViewById(R.id.btPlay).isEnabled());
		assertEquals("00:03.0", text(recorder, R.id.lbAudioTotalLength));
	}

	@Test
	public void aSegmentTableThatCannotBeWrittenLeavesTheJobsLength() {
		WsTableDictation job = newJob(WsHost.startApp()).get().m_job;
		// Same trick for the segment table, so writing it fails.
		assertTrue(WsAndroidMDApplication.mWsStorage.getJobPCMSegInfoFile((int) job.mRowid).mkdir());
		WsPCMSegmentFile file = new WsPCMSegmentFile();
		file.LoadAudioSegInfo(job);
		file.startRecording(0, false);
		// 8000 samples are 16000 bytes.
		file.writeAudioData(pcm(0, 8000), 16000);
		file.stopRecording();
		// The failed write leaves the job's length at 0.
		assertEquals(0, job.mTIME_MS);
	}

	@Test
	public void theSegmentControllerGivesANewJobNewPlayers() {
		AudioController controller = new AudioController(newJob(WsHost.startApp()).get());
		// Loading another job must end the previous player and give a new one in IDLE.
		controller.LoadJobInfo(1);
		MediaPlayer first = controller.getMediaPlayer(1);
		controller.LoadJobInfo(2);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(controller.getMediaPlayer(1)).getState());
	}

	@Test
	public void playGivesTheSpeakerTheRecording() {
		WsNewRecordView recorder = newJob(WsHost.startApp()).get();
		byte[] a = pcm(0, 20000);
		WsUser.record(recorder, a);

		assertArrayEquals(a, play(recorder));
	}

	@Test
	public void overwriteAndInsertAtThePositionOfRewindForwardAndSeekBar() {
		WsNewRecordView recorder = newJob(WsHost.startApp()).get();
		// In samples a is 3.0 s, b 0.5 s, c 0.25 s and d 1.2 s; in bytes 48000, 8000, 4000 and
		// 19200.
		byte[] a = pcm(0, 24000), b = pcm(30000, 4000), c = pcm(40000, 2000), d = pcm(50000, 9600);
		WsUser.record(recorder, a);

		// From the end at 3.0 s, holding rewind 350 ms lands on 1.0 s; b then overwrites 1.0 s to
		// 1.5 s.
		hold(recorder, R.id.btRewind, 350);
		assertEquals("00:01.0", text(recorder, R.id.lbAudioCurrentPos));
		WsUser.record(recorder, b);
		WsUser.tap(recorder, R.id.btInsertParent);
		assertEquals("Insert", text(recorder, R.id.lbInsert));
		// Insert mode: c goes in at 2.5 s and pushes the rest of a back, 3.0 + 0.25 = 3.25 s shown
		// as 00:03.2.
		hold(recorder, R.id.btForward, 250);
		assertEquals("00:02.5", text(recorder, R.id.lbAudioCurrentPos));
		WsUser.record(recorder, c);
		assertEquals("00:03.2", text(recorder, R.id.lbAudioTotalLength));

		// Back to Overwrite before d is recorded.
		WsUser.tap(recorder, R.id.btInsertParent);
		View seekBar = recorder.findViewById(R.id.positionSeek);
		long down = SystemClock.uptimeMillis();
		// Dragged from near the right end to x 0, so the position must end at 0.
		int x = seekBar.getWidth() - 10, y = seekBar.getHeight() / 2;
		seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 0, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 0, y, 0));
		// d then overwrites 0 to 1.2 s: all of a's first second and b's first 0.2 s, which is 1600
		// samples or 3200 bytes.
		assertEquals("00:00.0", text(recorder, R.id.lbAudioCurrentPos));
		WsUser.record(recorder, d);
		hold(recorder, R.id.btForward, 550);
		assertEquals("00:03.2", text(recorder, R.id.lbAudioCurrentPos));

		// Result: d, rest of b, a from 1.5 s to 2.5 s (bytes 24000 to 40000), c, and a's last 0.5
		// s (bytes 40000 to 48000).
		assertArrayEquals(cat(d, Arrays.copyOfRange(b, 3200, 8000), Arrays.copyOfRange(a, 24000, 40000), c,
				Arrays.copyOfRange(a, 40000, 48000)), play(recorder));
	}

	@Test
	public void typedMrnAndChosenJobTypeAreKeptAfterDraft() {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		ActivityController<WsNewRecordView> recorder = newJob(root);
		WsTableDictation job = recorder.get().m_job;
		EditText mrn = (EditText) recorder.get().findViewById(R.id.etMRN);
		assertTrue(mrn.isEnabled());
		WsUser.type(mrn, "100517");
		Spinner jobType = (Spinner) recorder.get().findViewById(R.id.spinnerJobType);
		// Two work types, so the one not selected is always a change.
		assertEquals(2, jobType.getCount());
		int other = 1 - jobType.getSelectedItemPosition();
		int wtid = ((WsTableWorktype) jobType.getItemAtPosition(other)).mWTID;
		jobType.setSelection(other);
		// onItemSelected comes through the main looper, so the selection reaches the job only
		// after it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		WsUser.menu(recorder.get(), R.id.ActionOverflowParent, R.id.action_jobDraft);
		WsUser.back(recorder, root);

		assertTrue(WsAndroidMDDbAdapter.getDictationDraft().contains(job));
		// The typed MRN and chosen work type are stored with length 0 and status 0, since nothing
		// was recorded.
		assertEquals("100517 " + wtid + " 0 0", row(job));
	}

	@Test
	public void draftKeepsTheJobWithItsLengthAndDropsAnEmptyOne() {
		ActivityController<WsRootView> root = WsHost.startApp();
		ActivityController<WsNewRecordView> recorder = newJob(root);
		WsTableDictation job = recorder.get().m_job;
		byte[] a = pcm(0, 12000);
		WsUser.record(recorder.get(), a);
		WsUser.menu(recorder.get(), R.id.ActionOverflowParent, R.id.action_jobDraft);
		WsUser.back(recorder, root);
		// 12000 samples are 1.5 s, stored as 1500 ms.
		assertEquals(" " + job.mWORKTYPE + " 1500 0", row(job));

		recorder = newJob(root);
		WsTableDictation empty = recorder.get().m_job;
		WsUser.tap(recorder.get(), R.id.btBackParent);
		WsUser.back(recorder, root);
		// A job left by Back with nothing recorded is removed, not kept as a draft.
		assertEquals(null, row(empty));

		root = WsHost.restartApp();
		// After a restart only the recorded draft is left.
		assertEquals(1, WsAndroidMDDbAdapter.getDictationDraft().size());
		WsUser.tap(root.get(), R.id.btJobs);
		WsUser.tap(root.get(), R.id.btDraft);
		ListView jobs = (ListView) root.get().findViewById(R.id.JobListView);
		View first = jobs.getAdapter().getView(0, null, jobs);
		assertEquals("00:01.5", ((TextView) first.findViewById(R.id.lbDicJobLength)).getText().toString());
		jobs.performItemClick(first, 0, jobs.getAdapter().getItemId(0));
		recorder = WsUser.next(root, WsNewRecordView.class);
		assertEquals("00:01.5", text(recorder.get(), R.id.lbAudioTotalLength));
		assertArrayEquals(a, play(recorder.get()));
	}

	@Test
	public void deleteRemovesTheJobAndItsFiles() {
		ActivityController<WsRootView> root = WsHost.startApp();
		ActivityController<WsNewRecordView> recorder = newJob(root);
		WsTableDictation job = recorder.get().m_job;
		WsUser.record(recorder.get(), pcm(0, 12000));
		File wwa = WsAndroidMDApplication.mWsStorage.getJobWavFile((int) job.mRowid);
		File spm = WsAndroidMDApplication.mWsStorage.getJobPCMSegInfoFile((int) job.mRowid);
		assertTrue(wwa.isFile() && spm.isFile());

		WsUser.menu(recorder.get(), R.id.ActionOverflowParent, R.id.action_delete);
		WsUser.confirm("Delete current job.");
		WsUser.back(recorder, root);

		assertFalse(wwa.exists() || spm.exists());
		assertEquals(null, row(job));
		assertTrue(WsAndroidMDDbAdapter.getDictationDraft().isEmpty());
	}

	@Test
	public void aJobSentOfflineWaitsInTheOutboxForTheNextSync() throws IOException {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		server.stop();
		ActivityController<WsNewRecordView> recorder = newJob(root);
		WsTableDictation job = recorder.get().m_job;
		WsUser.record(recorder.get(), pcm(0, 22050));
		WsUser.tap(recorder.get(), R.id.btsendParent);
		WsUser.confirm("Send current job.");
		WsUser.back(recorder, root);
		assertEquals(Arrays.asList(job), WsAndroidMDDbAdapter.getDictationOutbox());

		server.start();
		WsUser.swipeDown((SwipeRefreshLayout) root.get().findViewById(R.id.swipe_container));
		assertEquals(Arrays.asList(job), WsAndroidMDDbAdapter.getDictationSent());
		assertEquals(1, server.getJobs().size());
	}

	@Test
	public void sendUploadsTheRecordingInChunksAndLessThanASecondIsNotSent() throws Exception {
		ActivityController<WsRootView> root = ServerSyncTest.logOn(server);
		ActivityController<WsNewRecordView> recorder = newJob(root);
		WsTableDictation job = recorder.get().m_job;
		// 8820 samples, 0.8 s at the 11025 Hz the uploaded file reports, too short to send.
		byte[] a = pcm(0, 8820);
		WsUser.record(recorder.get(), a);
		WsUser.tap(recorder.get(), R.id.btsendParent);
		assertEquals("No dictation has been recorded.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertFalse(recorder.get().isFinishing());
		assertTrue(server.getJobs().isEmpty());

		// b goes on from sample 8820, so a and b joined form one unbroken ramp.
		byte[] b = pcm(8820, 130000);
		WsUser.record(recorder.get(), b);
		WsUser.type((EditText) recorder.get().findViewById(R.id.etMRN), "100234");
		WsUser.tap(recorder.get(), R.id.btsendParent);
		WsUser.confirm("Send current job.");
		WsUser.back(recorder, root);

		assertEquals(Arrays.asList(job), WsAndroidMDDbAdapter.getDictationSent());
		// The first job this server has received.
		assertEquals(1, job.mSERVERDICTID);
		Properties uploaded = server.getJobs().get(0);
		assertEquals("100234 " + job.mWORKTYPE + " " + job.mTIME_MS, uploaded.getProperty("SubjectId") + " "
				+ uploaded.getProperty("sWorkType") + " " + uploaded.getProperty("sMs_time"));
		File wav = new File(server.getUploadDir(), uploaded.getProperty("strAudioFileName"));
		// 138820 samples of 2 bytes are 277640 bytes, more than 256 KiB.
		assertTrue(wav.length() > 256 * 1024);
		AudioInputStream stream = AudioSystem.getAudioInputStream(wav);
		assertEquals(11025, (int) stream.getFormat().getSampleRate());
		// One frame per 16-bit sample, so the frame count is the total bytes halved.
		assertEquals((a.length + b.length) / 2, stream.getFrameLength());
		assertArrayEquals(cat(a, b), stream.readAllBytes());
		stream.close();
	}
}
