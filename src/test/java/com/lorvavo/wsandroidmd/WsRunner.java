package com.lorvavo.wsandroidmd;

import java.security.Security;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import keystore.AndroidKeyStoreProvider;

/** Robolectric, the app's host here, with the device's keystore stand-in registered before any Application. */
public class WsRunner extends RobolectricTestRunner {
	static {
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	public WsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}
}
