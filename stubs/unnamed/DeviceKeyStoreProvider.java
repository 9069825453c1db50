// Stand-in for the device key stores: provider "AndroidKeyStore" with KeyStore "AndroidKeyStore" (secret keys in memory), KeyGenerator "AES" and the read-only KeyStore "AndroidCAStore" (the JDK's trusted CAs).
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Install with Security.addProvider(new DeviceKeyStoreProvider()). */
public final class DeviceKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** The device key store's entries, shared by every instance. */
    static final Map<String, Item> KEYS = new ConcurrentHashMap<>();

    public DeviceKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device key stores");
        putService(new Maker(this, "KeyStore", NAME, Store.class));
        putService(new Maker(this, "KeyStore", "AndroidCAStore", Store.class));
        putService(new Maker(this, "KeyGenerator", "AES", AesGenerator.class));
    }

    record Item(Object value, Date created) {
    }

    private static final class Maker extends Service {
        Maker(Provider provider, String type, String algorithm, Class<?> spi) {
            super(provider, type, algorithm, spi.getName(), null, null);
        }

        @Override
        public Object newInstance(Object parameter) {
            return getType().equals("KeyGenerator") ? new AesGenerator() : new Store(getAlgorithm().equals(NAME));
        }
    }

    /** The key store (entries in KEYS) or, read-only, the CA store (the JDK's cacerts, read on load). */
    static final class Store extends KeyStoreSpi {
        private final boolean keyStore;
        private Map<String, Item> entries;

        Store(boolean keyStore) {
            this.keyStore = keyStore;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException("The device key stores take no stream");
            }
            if (keyStore) {
                entries = KEYS;
                return;
            }
            try {
                KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
                Map<String, Item> certificates = new LinkedHashMap<>();
                for (String alias : Collections.list(cacerts.aliases())) {
                    // Aliases here are the names in the JDK's cacerts file, whereas the device CA
                    // store names system certificates "system:" followed by a hash and user-added
                    // ones "user:".
                    certificates.put(alias, new Item(cacerts.getCertificate(alias), cacerts.getCreationDate(alias)));
                }
                entries = Collections.unmodifiableMap(certificates);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Item item = entries.get(alias);
            return item != null && item.value instanceof Key ? (Key) item.value : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Item item = entries.get(alias);
            return item != null && item.value instanceof Certificate ? (Certificate) item.value : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Item item = entries.get(alias);
            return item == null ? null : item.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Only secret keys are accepted here; the device key store can also import a private
            // key together with its certificate chain.
            if (!(key instanceof SecretKey)) {
                throw new KeyStoreException("Only secret keys are kept");
            }
            put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys cannot be imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
            put(alias, certificate);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            checkWritable();
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineGetKey(alias, null) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return engineGetCertificate(alias) != null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Item> entry : entries.entrySet()) {
                if (certificate.equals(entry.getValue().value)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("The device key stores cannot be written to a stream");
        }

        private void put(String alias, Object value) throws KeyStoreException {
            checkWritable();
            entries.put(alias, new Item(value, new Date()));
        }

        private void checkWritable() throws KeyStoreException {
            if (!keyStore) {
                throw new KeyStoreException("AndroidCAStore is read-only");
            }
        }
    }

    /** Makes an AES key of the spec's size and keeps it under the spec's alias. */
    static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            int size = ((KeyGenParameterSpec) params).getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size " + size);
            }
            spec = (KeyGenParameterSpec) params;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            byte[] raw = new byte[(spec.getKeySize() == -1 ? 128 : spec.getKeySize()) / 8];
            random.nextBytes(raw);
            // The key is a plain SecretKeySpec, so getEncoded() returns its raw bytes and the key
            // works with any cipher mode. Keys from the device store return null from getEncoded()
            // and are limited to the purposes and block modes in their spec; this generator reads
            // only the spec's size and alias.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(spec.getKeystoreAlias(), new Item(key, new Date()));
            return key;
        }
    }
}
