package unnamed;

/** The last connect request: its id counter and the config waiting for the service. */
public final class ConnectionHolder {
    public final Object lock = new Object();
    public long counter;
    public PendingConnection pending;
}
