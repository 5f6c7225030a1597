/*
 * Asks the system to switch microphones by broadcasting an intent whose integer extra carries the
 * requested mic ID.
 */
package com.bramero.switchmic;

import android.content.Context;
import android.content.Intent;

public class SwitchMic {
	
	public static void switchMicTo(Context context, int micID) {
		Intent intent = getSwitchMicIntent(micID);
		context.sendBroadcast(intent);
	}
	
	private static Intent getSwitchMicIntent(int micID) {
		Intent intent = new Intent();
		// No target component is set, so any receiver registered for this action gets it.
		intent.setAction("android.intent.action.SP_SWITCH_MIC");
		intent.putExtra("SP_SWITCH_MIC", micID);
		return intent;
	}

}
