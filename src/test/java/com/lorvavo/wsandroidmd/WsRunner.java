package com.lorvavo.wsandroidmd;

import java.security.Security;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import keystore.AndroidKeyStoreProvider;

/** Robolectric, the app's host here, with the device's keystore stand-in registered before any Application and WsHost around each test. */
public class WsRunner extends RobolectricTestRunner {
	static {
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	public WsRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return WsHost.class;
	}
}
