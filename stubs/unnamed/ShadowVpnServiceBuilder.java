// Stand-in for the TUN device: Robolectric's VpnService.Builder cannot take string addresses, refuses
// per-app rules and establishes nothing; this shadow records the build and hands out one end of a pipe.
package unnamed;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What one builder was given; addresses and routes as "address/prefixLength". */
    public static final class Built {
        public String session;
        public int mtu;
        public Boolean metered;
        public ProxyInfo httpProxy;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> excludedRoutes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> allowedApplications = new ArrayList<>();
        public final List<String> disallowedApplications = new ArrayList<>();
        /** The descriptor establish() returned and the other end of its pipe. */
        public ParcelFileDescriptor tun;
        public ParcelFileDescriptor peer;
    }

    /** The last established build, or null; it is not cleared between tests. */
    public static volatile Built last;

    @RealObject
    private VpnService.Builder realBuilder;
    private final Built built = new Built();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        built.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        built.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        built.metered = metered;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxy) {
        built.httpProxy = proxy;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        if (address.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        built.addresses.add(prefix(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        String route = prefix(address, prefixLength);
        byte[] bytes = address.getAddress();
        for (int i = prefixLength; i < bytes.length * 8; i++) {
            if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0) throw new IllegalArgumentException("Bad address");
        }
        built.routes.add(route);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(IpPrefix prefix) {
        built.routes.add(prefix(prefix.getAddress(), prefix.getPrefixLength()));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        built.excludedRoutes.add(prefix(prefix.getAddress(), prefix.getPrefixLength()));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        if (address.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        built.dnsServers.add(address.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return addDnsServer(numeric(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(packageName, built.allowedApplications, built.disallowedApplications);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(packageName, built.disallowedApplications, built.allowedApplications);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Every call returns a descriptor, even when the app has not been prepared with
        // VpnService.prepare; the platform builder returns null in that case. The returned end of
        // the pipe can only read what is written to peer, unlike a TUN descriptor, which is both
        // read and written.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        built.tun = pipe[0];
        built.peer = pipe[1];
        last = built;
        return pipe[0];
    }

    /** A package must be installed, and allowed and disallowed lists cannot be mixed. */
    private VpnService.Builder addApplication(String packageName, List<String> list, List<String> other)
            throws PackageManager.NameNotFoundException {
        if (!other.isEmpty()) throw new UnsupportedOperationException("allowed and disallowed applications mixed");
        service().getPackageManager().getApplicationInfo(packageName, 0);
        list.add(packageName);
        return realBuilder;
    }

    /** The VpnService that owns the builder (the inner class's outer instance). */
    private VpnService service() {
        try {
            Field outer = VpnService.Builder.class.getDeclaredField("this$0");
            outer.setAccessible(true);
            return (VpnService) outer.get(realBuilder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A numeric address, never looked up by name. */
    private static InetAddress numeric(String address) {
        String octet = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";
        if (address == null || !address.matches("(" + octet + "\\.){3}" + octet + "|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    private static String prefix(InetAddress address, int prefixLength) {
        if (prefixLength < 0 || prefixLength > (address instanceof Inet4Address ? 32 : 128)) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
        return address.getHostAddress() + "/" + prefixLength;
    }
}
