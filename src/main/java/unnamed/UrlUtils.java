package unnamed;

import ru.evvora.pros23_secure_access.Pros23VpnService;

public final class UrlUtils {
    private UrlUtils() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Emits a trace event of the service when its tracing is on. */
    public static void trace(Pros23VpnService service, TraceEventType event) {
        DnsTransport trace = new DnsTransport(14, new DnsTransport(service));
        if (trace.isEnabled()) {
            trace.emit(event);
        }
    }
}
