package unnamed;

/** The default interface last reported to the core (name null and index -1 before the first report). */
public final class StatusHolder {
    public volatile String interfaceName;
    public volatile int interfaceIndex = -1;

    public synchronized void update(String name, int index) {
        interfaceName = name;
        interfaceIndex = index;
    }
}
