/*
 * Holds the tunnel's state in static fields shared by the whole process; the two setters write
 * while holding lock.
 */
package unnamed;

import java.util.Map;

/** The tunnel's shared state: status, request id and the runtime snapshot, guarded by lock. */
public final class TunnelState {
    /**
     * INSTANCE carries no state of its own, since every field is static.
     */
    public static final TunnelState INSTANCE = new TunnelState();
    public static final Object lock = new Object();
    public static final ConnectionHolder connectionHolder = new ConnectionHolder();

    /**
     * Stays "disconnected" until setStatus changes it.
     */
    public static String status = "disconnected";
    /**
     * Null until setRequestId is first called.
     */
    public static Long requestId;
    public static long connectedAt;
    public static Boolean trafficAvailable;
    public static Long uplinkBytesPerSecond;
    public static Long downlinkBytesPerSecond;
    public static Long uplinkTotalBytes;
    public static Long downlinkTotalBytes;
    public static Integer activeConnections;
    public static String routeSelectionTag;
    public static String actualOutboundTag;
    /**
     * ReplyAction mode 0 replaces the whole map under lock.
     */
    public static Map nodeLatencyMs;

    private TunnelState() {
    }

    public static void setRequestId(long id) {
        synchronized (lock) {
            requestId = id;
        }
    }

    public static void setStatus(String value) {
        synchronized (lock) {
            status = value;
        }
    }
}
