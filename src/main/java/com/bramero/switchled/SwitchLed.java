/*
 * Drives the device LEDs through one native call, keeping led and on at 0 and varying only the
 * mode per helper, with the JNI library loaded when the class initializes.
 */
package com.bramero.switchled;

public class SwitchLed {
	
	public static void turnOnGreenLED(){
		setLed_native(0, 0, 1);
	}
	
	public static void turnOffGreenLED(){
		setLed_native(0, 0, 0);
	}
	
	public static void turnOnRedLED(){
		setLed_native(0, 0, 4);
	}
	
	public static void turnOffRedLED(){
		setLed_native(0, 0, 3);
	}
	
	public static void flashSPLed(){
		setLed_native(0, 0, 2);
	}

    public static native void setLed_native(int led, int on, int mode);
    
    static {
        System.loadLibrary("switchled-jni");
        };
}
