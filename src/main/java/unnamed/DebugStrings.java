package unnamed;

public final class DebugStrings {
    private DebugStrings() {
    }

    /** The identity hash of an object in hex, as in debug names. */
    public static String hexAddress(Object object) {
        return Integer.toHexString(System.identityHashCode(object));
    }
}
