package unnamed;

import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static <T> List<T> listOf(T element) {
        return Collections.singletonList(element);
    }

    /** The prefixes of a JSON array of "address/length" strings (a bare address is a host prefix). */
    public static List<AddressPrefix> parsePrefixes(String json) {
        List<AddressPrefix> prefixes = new ArrayList<>();
        for (String item : parseStrings(json)) {
            int slash = item.lastIndexOf('/');
            String address = (slash < 0 ? item : item.substring(0, slash)).trim();
            int length = slash < 0 ? (address.contains(":") ? 128 : 32) : Integer.parseInt(item.substring(slash + 1).trim());
            prefixes.add(new AddressPrefix(address, length));
        }
        return prefixes;
    }

    /** The strings of a JSON array; null or blank gives an empty list. */
    public static List<String> parseStrings(String json) {
        List<String> items = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) return items;
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) items.add(array.getString(i));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON array of strings: " + json, e);
        }
        return items;
    }

    /**
     * Applies one per-app entry through call; an app that is not installed is left out, logged and
     * kept in skipped, so the tunnel still opens.
     */
    public static void applyAppRouting(VpnHost appRouting, List<String> skipped, AppRoutingTracker tracker,
            String packageName, String label, ReflectiveBuilderCall call, List<String> results) {
        if (appRouting.isInstalled(packageName)) {
            try {
                call.apply(packageName);
                results.add(packageName);
                tracker.applied[call.index]++;
                return;
            } catch (PackageManager.NameNotFoundException ignored) {
                // removed between the check and the call: skipped like any app not installed
            }
        }
        skipped.add(packageName);
        tracker.skipped[call.index]++;
        VpnLog.warn(label + ": " + packageName + " is not installed, skipped");
    }

    /**
     * The routes of the TUN. Bit i of mask marks the i-th parameter (sdk is 0) as left out, which
     * makes that list empty. From API 33 the per-family include lists (or the default route of each
     * family with an address) and the per-family exclusions; below it includeRoutes (or those
     * default routes) with every excludeRoutes range cut out, as CIDR prefixes.
     */
    public static RouteSet buildRoutes(int sdk, boolean hasIpv4, boolean hasIpv6, List<AddressPrefix> include4,
            List<AddressPrefix> include6, List<AddressPrefix> exclude4, List<AddressPrefix> exclude6,
            List<AddressPrefix> includeRoutes, List<AddressPrefix> excludeRoutes, int mask) {
        List<AddressPrefix> defaults = new ArrayList<>();
        if (hasIpv4) defaults.add(new AddressPrefix("0.0.0.0", 0));
        if (hasIpv6) defaults.add(new AddressPrefix("::", 0));
        if (sdk >= 33) {
            List<AddressPrefix> routes = new ArrayList<>();
            List<AddressPrefix> excluded = new ArrayList<>(given(exclude4, mask, 5));
            excluded.addAll(given(exclude6, mask, 6));
            include4 = given(include4, mask, 3);
            include6 = given(include6, mask, 4);
            if (!include4.isEmpty()) routes.addAll(include4);
            else if (hasIpv4) routes.add(defaults.get(0));
            if (!include6.isEmpty()) routes.addAll(include6);
            else if (hasIpv6) routes.add(defaults.get(defaults.size() - 1));
            return new RouteSet(routes, excluded);
        }
        List<AddressPrefix> included = given(includeRoutes, mask, 7);
        List<BigInteger[]> cuts = new ArrayList<>();
        for (AddressPrefix prefix : given(excludeRoutes, mask, 8)) {
            BigInteger[] range = range(prefix);
            cuts.add(new BigInteger[]{range[0], range[0].add(range[1]).subtract(BigInteger.ONE), range[2]});
        }
        List<AddressPrefix> routes = new ArrayList<>();
        for (AddressPrefix prefix : included.isEmpty() ? defaults : included) {
            BigInteger[] range = range(prefix);
            cut(range[0], prefix.prefixLength, range[2].intValue(), cuts, routes);
        }
        return new RouteSet(routes, new ArrayList<>());
    }

    private static List<AddressPrefix> given(List<AddressPrefix> list, int mask, int bit) {
        return (mask & (1 << bit)) != 0 || list == null ? new ArrayList<>() : list;
    }

    /** {network start, size, address bits} of a prefix, host bits cleared. */
    private static BigInteger[] range(AddressPrefix prefix) {
        byte[] bytes;
        try {
            bytes = InetAddress.getByName(prefix.address).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("not an address: " + prefix.address, e);
        }
        int bits = bytes.length * 8;
        if (prefix.prefixLength < 0 || prefix.prefixLength > bits) {
            throw new IllegalArgumentException("bad prefix length: " + prefix);
        }
        BigInteger size = BigInteger.ONE.shiftLeft(bits - prefix.prefixLength);
        BigInteger start = new BigInteger(1, bytes).andNot(size.subtract(BigInteger.ONE));
        return new BigInteger[]{start, size, BigInteger.valueOf(bits)};
    }

    /** Adds the parts of start/length not covered by any cut of the same family, halving where a cut lies inside. */
    private static void cut(BigInteger start, int length, int bits, List<BigInteger[]> cuts, List<AddressPrefix> out) {
        BigInteger size = BigInteger.ONE.shiftLeft(bits - length);
        BigInteger end = start.add(size).subtract(BigInteger.ONE);
        for (BigInteger[] c : cuts) {
            if (c[2].intValue() != bits || c[1].compareTo(start) < 0 || c[0].compareTo(end) > 0) continue;
            if (c[0].compareTo(start) <= 0 && c[1].compareTo(end) >= 0) return;
            cut(start, length + 1, bits, cuts, out);
            cut(start.add(size.shiftRight(1)), length + 1, bits, cuts, out);
            return;
        }
        byte[] raw = start.toByteArray();
        byte[] bytes = new byte[bits / 8];
        int n = Math.min(raw.length, bytes.length);
        System.arraycopy(raw, raw.length - n, bytes, bytes.length - n, n);
        try {
            out.add(new AddressPrefix(InetAddress.getByAddress(bytes).getHostAddress(), length));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
