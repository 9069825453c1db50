package unnamed;

import android.util.Log;

import io.nekohasekai.libbox.LocalDNSTransport;

import java.util.Locale;

import ru.evvora.pros23_secure_access.Pros23VpnService;

/**
 * Tracing of the platform calls: a trace context of the service, mode 14 a tracer over such a
 * context, mode 1 the platform's local DNS transport. Events go to the log at DEBUG under VpnLog.TAG.
 */
public final class DnsTransport implements LocalDNSTransport {
    public final int mode;
    public final Pros23VpnService service;
    public final DnsTransport context;
    public final VpnPlatform platform;

    public DnsTransport(Pros23VpnService service) {
        this.mode = 0;
        this.service = service;
        this.context = null;
        this.platform = null;
    }

    public DnsTransport(int mode, Object arg) {
        this.mode = mode;
        this.context = mode == 14 ? (DnsTransport) arg : null;
        this.platform = mode == 1 ? (VpnPlatform) arg : null;
        this.service = context != null ? context.service : platform != null ? platform.vpnService : null;
    }

    /** True when there is a service to trace for and its tag logs at DEBUG. */
    public boolean isEnabled() {
        return service != null && Log.isLoggable(VpnLog.TAG, Log.DEBUG);
    }

    public void emit(TraceEventType event) {
        Log.d(VpnLog.TAG, "trace " + event.name().toLowerCase(Locale.ROOT));
    }
}
