package unnamed;

/** Key URIs of the device key store: "android-keystore://" followed by the key alias. */
public final class KeyAliasCodec {
    private static final String PREFIX = "android-keystore://";

    private KeyAliasCodec() {
    }

    public static String encode(String keyUri) {
        if (keyUri == null || !keyUri.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Key URI must start with " + PREFIX + ": " + keyUri);
        }
        return keyUri.substring(PREFIX.length());
    }
}
