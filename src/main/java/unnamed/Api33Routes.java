package unnamed;

import android.net.IpPrefix;
import android.net.VpnService;

import java.net.InetAddress;

/** Route calls that exist from API 33. */
public final class Api33Routes {
    private Api33Routes() {
    }

    public static IpPrefix prefix(InetAddress address, int prefixLength) {
        return new IpPrefix(address, prefixLength);
    }

    public static void addRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.addRoute(prefix);
    }

    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.excludeRoute(prefix);
    }
}
