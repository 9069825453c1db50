// Stand-in for the VPN core library (libbox), which is not part of this build.
package io.nekohasekai.libbox;

/** The core's traffic figures: rates in bytes per second over the last interval, totals in bytes. */
public final class StatusMessage {
    public final boolean trafficAvailable;
    public final long uplink;
    public final long downlink;
    public final long uplinkTotal;
    public final long downlinkTotal;
    public final int connections;

    StatusMessage(boolean trafficAvailable, long uplink, long downlink, long uplinkTotal, long downlinkTotal,
            int connections) {
        this.trafficAvailable = trafficAvailable;
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
        this.connections = connections;
    }
}
