package unnamed;

/** The value of a step that succeeded without a result. */
public final class Done {
    public static final Done INSTANCE = new Done();

    private Done() {
    }
}
