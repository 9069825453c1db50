package unnamed;

/** Counts, per builder call index, the apps applied and the apps skipped. */
public final class AppRoutingTracker {
    public final int[] applied;
    public final int[] skipped;

    public AppRoutingTracker(int kinds) {
        this.applied = new int[kinds];
        this.skipped = new int[kinds];
    }
}
