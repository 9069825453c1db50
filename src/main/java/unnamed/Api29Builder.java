package unnamed;

import android.net.ProxyInfo;
import android.net.VpnService;

/** Builder settings that exist from API 29. */
public final class Api29Builder {
    private Api29Builder() {
    }

    /** The tunnel follows the metering of the underlying networks instead of counting as metered. */
    public static void configure(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void setHttpProxy(VpnService.Builder builder, ProxyInfo proxy) {
        builder.setHttpProxy(proxy);
    }
}
