package unnamed;

import android.content.Context;

import java.util.Map;

import ru.evvora.pros23_secure_access.MainActivity;
import ru.evvora.pros23_secure_access.Pros23VpnService;

/** The tunnel's state as the front end sees it, and disconnect, joined with the running service. */
public final class VpnController {
    private VpnController() {
    }

    /** status, requestId, connected (a running service with the tunnel up) and the last startupStage. */
    public static Map currentState(Context context) {
        String stage = context.getSharedPreferences("pros23_vpn_diagnostics", Context.MODE_PRIVATE).getString("startup_stage", null);
        synchronized (TunnelState.lock) {
            return MapUtils.mapOf(new Entry[]{
                    new Entry("status", TunnelState.status),
                    new Entry("requestId", TunnelState.requestId),
                    new Entry("connected", "connected".equals(TunnelState.status) && Pros23VpnService.instance != null),
                    new Entry("startupStage", stage)
            });
        }
    }

    /**
     * Asks the running service to disconnect; reply (may be null) gets null on the main thread once
     * the tunnel is down, or at once when no service runs. False when the service refused the ask.
     */
    public static boolean disconnect(Context context, ReplyAction reply) {
        Pros23VpnService service = Pros23VpnService.instance;
        if (service != null) {
            try {
                service.disconnect(reply == null ? null : () -> reply.accept(null));
                return true;
            } catch (RuntimeException e) {
                VpnLog.warn("disconnect refused: " + e);
                return false;
            }
        }
        markDown("disconnected");
        if (reply != null) reply.accept(null);
        return true;
    }

    /** A connected or connecting status without a running service is stale: it becomes disconnected. */
    public static void onActivityResumed(MainActivity activity) {
        synchronized (TunnelState.lock) {
            String status = TunnelState.status;
            if (Pros23VpnService.instance == null && ("connected".equals(status) || "connecting".equals(status))) {
                markDown("disconnected");
            }
        }
    }

    /** Sets the status of a tunnel that is down and clears the snapshot figures. */
    public static void markDown(String status) {
        synchronized (TunnelState.lock) {
            TunnelState.status = status;
            TunnelState.connectedAt = 0L;
            TunnelState.routeSelectionTag = null;
            TunnelState.actualOutboundTag = null;
            TunnelState.trafficAvailable = null;
            TunnelState.uplinkBytesPerSecond = null;
            TunnelState.downlinkBytesPerSecond = null;
            TunnelState.uplinkTotalBytes = null;
            TunnelState.downlinkTotalBytes = null;
            TunnelState.activeConnections = null;
        }
    }
}
