/*
 * Stand-in for kobjects' Base64 as bundled with ksoap2-android (not in the registries these machines reach),
 * handing on to java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {
	public static StringBuffer encode(byte[] data, int start, int len, StringBuffer buf) {
		byte[] part = java.util.Arrays.copyOfRange(data, start, start + len);
		buf.append(java.util.Base64.getEncoder().encodeToString(part));
		return buf;
	}
}
