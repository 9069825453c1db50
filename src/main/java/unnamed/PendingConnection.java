package unnamed;

/** A config handed to the VPN service under the id of the connect request that gave it. */
public final class PendingConnection {
    public final String config;
    public final long requestId;

    public PendingConnection(String config, long requestId) {
        this.config = config;
        this.requestId = requestId;
    }
}
