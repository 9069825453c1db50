package unnamed;

public final class RoutingConfig {
    private RoutingConfig() {
    }

    /** Android package names: two or more dot-separated parts, each a letter then letters, digits or '_'. */
    public static final PackageFilter packageIdFilter =
            new PackageFilter("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$");
}
