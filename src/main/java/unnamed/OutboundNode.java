package unnamed;

/** A node outbound to measure: its tag and server address. */
public final class OutboundNode {
    public final int port;
    public final String tag;
    public final String server;

    public OutboundNode(int port, String tag, String server) {
        this.port = port;
        this.tag = tag;
        this.server = server;
    }
}
