/*
 * Stand-in for the device's Android Keystore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an AES KeyGenerator that keeps the keys it makes in that
 * store, as MasterKeys and EncryptedSharedPreferences need. The keys are plain AES keys held in memory.
 * The Robolectric runner registers it before the Application is created.
 */
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreProvider extends Provider {
	static final Map<String, Key> KEYS = new ConcurrentHashMap<String, Key>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", AesGenerator.class.getName());
	}

	public static class Store extends KeyStoreSpi {
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		public Date engineGetCreationDate(String alias) {
			// Gives the current time on each call, where the Android Keystore returns when the
			// entry was made.
			return KEYS.containsKey(alias) ? new Date() : null;
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, key);
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		public int engineSize() {
			return KEYS.size();
		}

		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		/**
		 * Writes nothing, where the Android Keystore throws UnsupportedOperationException.
		 */
		public void engineStore(OutputStream stream, char[] password) {
		}

		public void engineLoad(InputStream stream, char[] password) {
		}
	}

	/** Reads the alias and key size of an android.security.keystore.KeyGenParameterSpec by reflection. */
	public static class AesGenerator extends KeyGeneratorSpi {
		private String alias;
		private int keySize = 256;
		private SecureRandom random = new SecureRandom();

		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("KeyGenParameterSpec required");
		}

		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			try {
				// Only alias and size are read; purposes, block modes, padding and authentication
				// rules, which the Android Keystore enforces, are ignored.
				alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
				int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
				if (size > 0)
					keySize = size;
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(e);
			}
			if (random != null)
				this.random = random;
		}

		protected void engineInit(int keysize, SecureRandom random) {
			throw new IllegalStateException("KeyGenParameterSpec required");
		}

		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[keySize / 8];
			random.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}
}
