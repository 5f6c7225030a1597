/*
 * Encodes bytes to Base64 text as a char array, or a chosen byte range of them, and decodes Base64
 * strings with java.util.Base64.
 */
package com.lorvavo.wsandroidmd.webservice;

import java.util.Arrays;
import java.util.Base64;

public class Base64Coder {
	public static char[] encode(byte[] in) {
		return encode(in, 0, in.length);
	}

	public static char[] encode(byte[] in, int iOff, int iLen) {
		// Copies the range first, so an end past the array pads zeros and a start past it throws.
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(in, iOff, iOff + iLen)).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}
}
