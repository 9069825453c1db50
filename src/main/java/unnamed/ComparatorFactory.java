package unnamed;

import android.net.NetworkCapabilities;

import java.util.Comparator;
import java.util.Map;

/**
 * Mode 0: networks (Entry of Network and NetworkCapabilities), best first: not metered, then
 * validated, then Wi-Fi, Ethernet, cellular, others. Mode 2: app entries by label, ignoring case.
 */
public final class ComparatorFactory implements Comparator<Object> {
    public final int mode;

    public ComparatorFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        if (mode == 2) {
            return String.CASE_INSENSITIVE_ORDER.compare((String) ((Map) a).get("label"), (String) ((Map) b).get("label"));
        }
        return Integer.compare(rank((NetworkCapabilities) ((Entry) a).second), rank((NetworkCapabilities) ((Entry) b).second));
    }

    /** Lower is better. */
    private static int rank(NetworkCapabilities capabilities) {
        int transport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 1
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 2 : 3;
        return (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) ? 0 : 8)
                + (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 0 : 4) + transport;
    }
}
