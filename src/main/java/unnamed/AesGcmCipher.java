package unnamed;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM with a key held in a key store; the 12-byte IV goes in front of the ciphertext. */
public final class AesGcmCipher {
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;

    private final Key key;

    public AesGcmCipher(String alias, KeyStore keyStore) throws GeneralSecurityException {
        key = keyStore.getKey(alias, null);
        if (key == null) {
            throw new InvalidKeyException("No key under alias " + alias);
        }
    }

    public byte[] encrypt(byte[] plaintext, byte[] aad) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The provider picks the IV itself: a device key store refuses IVs given by the caller.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad);
        byte[] iv = cipher.getIV();
        if (iv.length != IV_SIZE) {
            throw new GeneralSecurityException("Unexpected IV length " + iv.length);
        }
        byte[] body = cipher.doFinal(plaintext);
        byte[] out = Arrays.copyOf(iv, IV_SIZE + body.length);
        System.arraycopy(body, 0, out, IV_SIZE, body.length);
        return out;
    }

    public byte[] decrypt(byte[] ciphertext, byte[] aad) throws GeneralSecurityException {
        if (ciphertext.length < IV_SIZE + TAG_BITS / 8) {
            throw new GeneralSecurityException("Ciphertext too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, ciphertext, 0, IV_SIZE));
        cipher.updateAAD(aad);
        return cipher.doFinal(ciphertext, IV_SIZE, ciphertext.length - IV_SIZE);
    }
}
