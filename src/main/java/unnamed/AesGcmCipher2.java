/*
 * Supplies the AES/GCM pieces BaseCipher needs: a Cipher with no padding, a 12-byte IV size, a
 * GCMParameterSpec with a 128-bit tag around a given IV, and a fixed key name string; the
 * constructor only passes its arguments on to BaseCipher.
 */
package unnamed;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

public final class AesGcmCipher2 extends BaseCipher {

    @Override
    public final Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance("AES/GCM/NoPadding");
    }

    @Override
    public final int ivSize() {
        return 12;
    }

    @Override
    public final AlgorithmParameterSpec parameterSpec(byte[] iv) {
        // The iv array goes in as given, so its length should match ivSize(), 12 bytes.
        return new GCMParameterSpec(128, iv);
    }

    public AesGcmCipher2(Context context, MethodCall methodCall) throws Exception {
        super(context, methodCall);
    }

    @Override
    public final String keyName() {
        return "VGhpcyBpcyB0aGUga2V5IGZvcihBIHNlY3XyZZBzdG9yYWdlIEFFUyBLZXkK";
    }
}
