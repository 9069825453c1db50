package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A storage cipher: one AES key kept (Base64) under keyName() in the app's default preferences,
 * made on first use; encrypt puts a fresh IV in front of the ciphertext.
 */
public abstract class BaseCipher {
    public final MethodCall call;
    private final SecretKeySpec key;

    protected BaseCipher(Context context, MethodCall call) throws Exception {
        this.call = call;
        SharedPreferences preferences =
                context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String stored = preferences.getString(keyName(), null);
        byte[] raw;
        if (stored == null) {
            raw = RandomBytes.generate(32);
            if (!preferences.edit().putString(keyName(), Base64.encodeToString(raw, Base64.NO_WRAP)).commit()) {
                throw new IllegalStateException("Cannot save the storage key");
            }
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        key = new SecretKeySpec(raw, "AES");
    }

    public abstract Cipher createCipher() throws GeneralSecurityException;

    public abstract int ivSize();

    public abstract AlgorithmParameterSpec parameterSpec(byte[] iv);

    public abstract String keyName();

    public byte[] encrypt(byte[] input) throws GeneralSecurityException {
        byte[] iv = RandomBytes.generate(ivSize());
        Cipher cipher = createCipher();
        cipher.init(Cipher.ENCRYPT_MODE, key, parameterSpec(iv));
        byte[] body = cipher.doFinal(input);
        byte[] out = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return out;
    }

    public byte[] decrypt(byte[] input) throws GeneralSecurityException {
        int ivSize = ivSize();
        if (input.length < ivSize) {
            throw new GeneralSecurityException("Input shorter than the IV");
        }
        Cipher cipher = createCipher();
        cipher.init(Cipher.DECRYPT_MODE, key, parameterSpec(Arrays.copyOf(input, ivSize)));
        return cipher.doFinal(input, ivSize, input.length - ivSize);
    }
}
