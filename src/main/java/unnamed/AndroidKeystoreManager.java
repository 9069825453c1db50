/*
 * Manages AES keys in the Android Keystore, addressing each key by a URI that KeyAliasCodec turns
 * into an alias. generateKeyIfNotExist checks and creates under the static LOCK, so concurrent
 * callers create a key at most once. getAead then wraps the key in an AesGcmCipher and proves it
 * works with an encrypt/decrypt round trip before returning it. containsKey retries once after
 * reloading the keystore if the lookup throws NullPointerException.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.KeyGenerator;

public final class AndroidKeystoreManager {
	/**
	 * containsKey replaces this when it reloads the keystore, so it is not final.
	 */
	public KeyStore keyStore;

	public AndroidKeystoreManager() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			this.keyStore = keyStore;
		} catch (GeneralSecurityException | IOException e) {
			// Checked keystore failures leave the constructor as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public static boolean generateKeyIfNotExist(String keyUri) throws GeneralSecurityException {
		try {
			AndroidKeystoreManager keystoreManager = new AndroidKeystoreManager();
			// The static LOCK spans all manager instances, so the check and the creation act as
			// one step; instance synchronization alone would not cover callers holding different
			// managers.
			synchronized (LOCK) {
				if (keystoreManager.containsKey(keyUri)) {
					return false;
				}
				generateKey(keyUri);
			}
			return true;
		} catch (Throwable throwable) {
			// Rethrows the original throwable unwrapped, whether it is checked or not.
			throw rethrow(throwable);
		}
	}

	public static void generateKey(String keyUri) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
		String keyAlias = KeyAliasCodec.encode(keyUri);
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
		keyGenerator.init((new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT))
							.setKeySize(256)
							.setBlockModes("GCM")
							.setEncryptionPaddings("NoPadding")
							.build()
		);
		keyGenerator.generateKey();
	}

	public final synchronized AesGcmCipher getAead(String keyUri) throws GeneralSecurityException {
		String keyAlias = KeyAliasCodec.encode(keyUri);
		AesGcmCipher aesGcmCipher = new AesGcmCipher(keyAlias, this.keyStore);
		byte[] message = RandomBytes.generate(10);
		byte[] aad = new byte[0];
		byte[] ciphertext = aesGcmCipher.encrypt(message, aad);
		byte[] decrypted = aesGcmCipher.decrypt(ciphertext, aad);
		// A 10-byte random message with empty AAD must round-trip; any mismatch rejects the key
		// instead of returning a cipher that gives wrong results.
		if (!Arrays.equals(message, decrypted))
			throw new KeyStoreException(
					"cannot use Android Keystore: encryption/decryption of non-empty message and empty aad returns an incorrect result"
			);
		return aesGcmCipher;
	}

	public final synchronized boolean containsKey(String keyUri) throws GeneralSecurityException {
		String alias = KeyAliasCodec.encode(keyUri);
		try {
			return keyStore.containsAlias(alias);
		} catch (NullPointerException e) {
			Log.w("", "Keystore is temporarily unavailable, wait, reinitialize Keystore and try again.");
			try {
				// Sleep for a random period between [0, 40) ms.
				try {
					// Math.random() * 40 truncated to int gives a value from 0 to 39.
					Thread.sleep((int) (Math.random() * 40.0));
				} catch (InterruptedException ex) {
					// Do nothing
				}

				// Reinitialize keystore and try again.
				this.keyStore = KeyStore.getInstance("AndroidKeyStore");
				this.keyStore.load(null);
			} catch (IOException ex) {
				throw new GeneralSecurityException(ex);
			}

			// Only one retry: a second NullPointerException propagates to the caller.
			return this.keyStore.containsAlias(alias);
		}
	}

	/**
	 * The unchecked cast lets a checked throwable be thrown without declaring it; the
	 * RuntimeException return type only allows callers to write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static final Object LOCK = new Object();
}
