/*
 * Reads the slider position from a keypad sysfs node and maps it to a function-key code.
 * getSliderState opens the file, reads its text, trims it and translates the raw values 59 to 62
 * into the values held in the KEYCODE_F1 to KEYCODE_F4 fields.
 */
package com.bramero.slidekey;

import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SlideKey {

    // keycode define
    public static int KEYCODE_F1 = KeyEvent.KEYCODE_F1;
    public static int KEYCODE_F2 = KeyEvent.KEYCODE_F2;
    public static int KEYCODE_F3 = KeyEvent.KEYCODE_F3;
    public static int KEYCODE_F4 = KeyEvent.KEYCODE_F4;
    private static String SLIDE_KEY_STATE_DEV_PATH = "/sys/devices/platform/rk29-keypad/get_slider_key";

    /**
     * get slide key state
     * 
     * @return key code of the current slider position, or -1
     */
    public static int getSliderState() {

        // Stays -1 when the file is missing, a read fails or the value is unrecognised, so callers
        // get -1 in each of those cases.
        int keycode = -1;

        File f = new File(SLIDE_KEY_STATE_DEV_PATH);
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(f);
            // The buffer is sized by available(), so the single read takes the bytes the stream
            // reports as ready.
            byte[] buf = new byte[fIn.available()];
            fIn.read(buf);
            String key= new String(buf);
            // Get code  should delete the content like '/n'
            key = key.trim(); // 59-62
            if (!TextUtils.isEmpty(key)) {
                // Example: the text "60\n" trims to "60", parses to 60 and yields KEYCODE_F2.
                // Non-numeric text makes parseInt throw NumberFormatException, which the catch
                // blocks below do not handle.
                int code = Integer.parseInt(key);
                switch (code) {
                    case 59:
                        keycode = KEYCODE_F1;
                        break;
                    case 60:
                        keycode = KEYCODE_F2;
                        break;
                    case 61:
                        keycode = KEYCODE_F3;
                        break;
                    case 62:
                        keycode = KEYCODE_F4;
                        break;
                    default:
                        Log.i("SPSlideKey", "Unknown Key code");
                        break;
                }
            } else {
                return -1;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // fIn stays null when opening fails, so only an opened stream is closed.
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return keycode;
    }
}
