package com.lorvavo.wsandroidmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** What a user does on the app's screens. */
public class WsUser {
	/** Taps a view, then lets the app's threads finish. */
	public static void tap(View view) {
		assertTrue("tap on a disabled or missing view", view != null && view.isEnabled());
		view.performClick();
		WsHost.waitForAppThreads();
	}

	public static void tap(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	/** Taps the overflow button, then an item of the menu that it pops up. */
	public static void menu(Activity activity, int overflowId, int itemId) {
		tap(activity, overflowId);
		tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(itemId));
	}

	/** Pulls the list down to refresh it: the layout's refresh listener runs, as when its spinner has come down. */
	public static void swipeDown(SwipeRefreshLayout layout) {
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		WsHost.waitForAppThreads();
	}

	/** Records what the microphone gives on the recorder screen, then stops. */
	public static void record(Activity recorder, byte[] pcm) {
		WsHost.setMicrophone(pcm);
		tap(recorder, R.id.btRecording);
		long end = System.currentTimeMillis() + 30000;
		while (!WsHost.microphoneDone()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			WsHost.sleep(10);
		}
		tap(recorder, R.id.btRecording);
	}

	/** The dialog that shows says that; its positive button is tapped. */
	public static void confirm(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	public static void type(EditText edit, String text) {
		edit.requestFocus();
		edit.setText(text);
	}

	/** The row of a settings or job profile screen that has that label. */
	public static View row(Activity activity, String label) {
		View row = find(activity.getWindow().getDecorView(), label);
		assertTrue("no row " + label, row != null);
		return row;
	}

	private static View find(View view, String label) {
		if (view.getId() == R.id.txtLabel && label.equals(((TextView) view).getText().toString()))
			return (View) view.getParent();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View row = find(((ViewGroup) view).getChildAt(i), label);
				if (row != null)
					return row;
			}
		return null;
	}

	/** The screen that the last tap started, on top of the one that started it. */
	public static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> screen) {
		ShadowActivity.IntentForResult started = shadowOf(from.get()).getNextStartedActivityForResult();
		assertTrue("no screen started", started != null && started.intent.getComponent().getClassName().equals(screen.getName()));
		from.pause();
		ActivityController<T> next = Robolectric.buildActivity(screen, started.intent).setup();
		from.stop();
		WsHost.waitForAppThreads();
		return next;
	}

	/** The screen on top has finished: the one under it comes back with its result. */
	public static void back(ActivityController<?> top, ActivityController<?> under) {
		assertTrue("the screen did not finish", top.get().isFinishing());
		ShadowActivity shadow = shadowOf(top.get());
		top.pause();
		under.restart();
		shadowOf(under.get()).receiveResult(top.get().getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		under.resume();
		top.stop().destroy();
		WsHost.waitForAppThreads();
	}
}
