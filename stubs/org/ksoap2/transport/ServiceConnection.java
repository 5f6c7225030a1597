/*
 * Stand-in for ksoap2-android's ServiceConnection (ksoap2-android is not in the registries these machines reach).
 */
package org.ksoap2.transport;

import java.io.IOException;

public interface ServiceConnection {
	void setRequestProperty(String key, String value) throws IOException;
}
