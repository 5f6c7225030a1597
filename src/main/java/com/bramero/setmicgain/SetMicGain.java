package com.bramero.setmicgain;

import android.content.Context;
import android.content.Intent;

public class SetMicGain {
    public final static int ERROR_INVALID = -1;

    /**
     * Set mic gain value.The range of value is 0-31.
     * 
     * @param context
     * @param value
     * @return 0:Sucess -1:Error
     */
    public static int setGainValue(Context context, int value) {
        if (value < 0 || value > 31) {
            return ERROR_INVALID;
        }

        Intent intent = getSetMicGainIntent(value);
        context.sendBroadcast(intent);

        return 0;
    }

    private static Intent getSetMicGainIntent(int value) {
        Intent intent = new Intent();

        intent.setAction("SpeechAir.setMicGain");

        intent.putExtra("SP_SET_MIC_GAIN", value);

        return intent;
    }
}
