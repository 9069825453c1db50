/*
 * Robolectric tests of VpnPlatform, whose methods hand libbox types back for opening the tunnel,
 * listing interfaces, following the default network, exporting CA certificates, finding connection
 * owners and protecting sockets. The file also tests the route arithmetic of
 * ObjectUtils.buildRoutes. setUp builds a fresh Pros23VpnService and a VpnPlatform over it before
 * each test. Results are read from three places: the builder state kept by
 * ShadowVpnServiceBuilder, log lines under VpnLog.TAG, and the "startup_stage" value in the
 * diagnostics preferences. The interface tests call loopbackNetwork first, so the active network
 * reports "lo".
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.net.InetAddress;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import ru.evvora.pros23_secure_access.Pros23VpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnPlatformTest {
    private Pros23VpnService service;
    private VpnPlatform platform;

    @Before
    public void setUp() {
        // get() without create() returns the service without running its onCreate.
        service = Robolectric.buildService(Pros23VpnService.class).get();
        platform = new VpnPlatform(service, new VpnHost(0, service), new VpnSettings(service));
        // Makes Log.isLoggable report DEBUG as enabled for VpnLog.TAG, so debug-level trace lines
        // can show up among the captured logs.
        ShadowLog.setLoggable(VpnLog.TAG, Log.DEBUG);
    }

    private String stage() {
        // Null means the platform has written no stage yet.
        return service.getSharedPreferences("pros23_vpn_diagnostics", Context.MODE_PRIVATE).getString("startup_stage", null);
    }

    private boolean logged(String text) {
        // Substring match against each captured line under VpnLog.TAG.
        return ShadowLog.getLogsForTag(VpnLog.TAG).stream().anyMatch(item -> item.msg.contains(text));
    }

    private int openTun(String include4, String exclude4, String allowed, String disallowed) throws Exception {
        return platform.openTun(1400, true, "[\"172.19.0.1/30\"]", "[\"fdfe::1/126\"]", "172.19.0.2",
                include4, "[]", exclude4, "[]", "[]", "[]", allowed, disallowed, true, "127.0.0.1", 8080, "[\"local\"]");
    }

    /** The active network becomes "lo": unmetered ethernet, DNS on loopback. */
    private void loopbackNetwork() throws Exception {
        var manager = platform.getConnectivityManager();
        var network = manager.getActiveNetwork();
        var properties = new LinkProperties();
        properties.setInterfaceName("lo");
        properties.addDnsServer(InetAddress.getByName("127.0.0.53"));
        // The shadowed manager is the platform's own, so these link properties and capabilities
        // are what the platform reads for its active network.
        shadowOf(manager).setLinkProperties(network, properties);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        var shadow = shadowOf(capabilities);
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
    }

    @Test
    public void openTunBuildsTheTunnelWithConsentAndSkipsMissingApps() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.app";
        shadowOf(service.getPackageManager()).installPackage(app);
        // VpnService.prepare returns null once the user has consented, so this sets consent as
        // already given.
        ShadowVpnService.setPrepareResult(null);

        int fd = openTun("[]", "[\"10.0.0.0/8\"]", "[\"com.example.app\",\"com.example.gone\"]", "[]");

        var built = ShadowVpnServiceBuilder.last;
        assertEquals(built.tun.getFd(), fd);
        assertSame(built.tun, platform.tunDescriptor);
        assertEquals("Demo Tunnel", built.session);
        assertEquals(1400, built.mtu);
        assertEquals(Boolean.FALSE, built.metered);
        // The IPv6 address comes back in the uncompressed form that InetAddress prints,
        // fdfe:0:0:0:0:0:0:1.
        assertEquals(List.of("172.19.0.1/30", "fdfe:0:0:0:0:0:0:1/126"), built.addresses);
        assertEquals(List.of("172.19.0.2"), built.dnsServers);
        assertEquals(List.of("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), built.routes);
        assertEquals(List.of("10.0.0.0/8"), built.excludedRoutes);
        assertEquals("127.0.0.1:8080", built.httpProxy.getHost() + ":" + built.httpProxy.getPort());
        assertEquals(List.of("com.example.app"), built.allowedApplications);
        // The package that is not installed is skipped with a log line rather than failing the
        // tunnel.
        assertTrue(logged("com.example.gone is not installed"));
        assertTrue(logged("trace tun_open"));
        assertEquals("tun_established", stage());

        openTun("[\"192.168.0.0/16\"]", "[]", "[]", "[\"com.example.app\"]");
        assertEquals(List.of("192.168.0.0/16", "0:0:0:0:0:0:0:0/0"), ShadowVpnServiceBuilder.last.routes);
        assertEquals(List.of("com.example.app"), ShadowVpnServiceBuilder.last.disallowedApplications);
    }

    @Test
    public void openTunWithoutConsentGivesZero() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent("android.net.VpnConfig"));
        // Without consent, openTun returns 0 instead of a descriptor, which is the value
        // BoxService.start treats as a failed open, and the stage stays at the one written on
        // entry.
        assertEquals(0, openTun("[]", "[]", "[]", "[]"));
        assertTrue(logged("vpn permission missing"));
        assertEquals("tun_open_entered", stage());
    }

    @Test
    public void getInterfacesJoinsNetworksWithJavaInterfaces() throws Exception {
        loopbackNetwork();
        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        assertTrue(interfaces.hasNext());
        // Exactly one interface comes back, built from the active network, with its index and
        // addresses taken from the java.net interface of the same name.
        var found = interfaces.next_2();
        assertFalse(interfaces.hasNext());
        assertEquals("lo", found.name);
        assertEquals(java.net.NetworkInterface.getByName("lo").getIndex(), found.index);
        // The type is the InterfaceType ordinal for the ethernet transport, and metered is false
        // because the network has NOT_METERED.
        assertEquals(InterfaceType.ETHERNET.ordinal(), found.type);
        assertEquals(android.system.OsConstants.IFF_LOOPBACK, found.flags & android.system.OsConstants.IFF_LOOPBACK);
        assertFalse(found.metered);
        List<String> addresses = new ArrayList<>();
        while (found.addresses.hasNext()) addresses.add(found.addresses.next());
        assertTrue(addresses.contains("127.0.0.1/8"));
        assertEquals("127.0.0.53", found.dnsServer.next());
        assertTrue(logged("trace interfaces_ready"));
    }

    @Test
    public void defaultInterfaceMonitorReportsOnTheWorker() throws Exception {
        loopbackNetwork();
        List<Object> updates = new ArrayList<>();
        InterfaceUpdateListener listener = (name, index, expensive, constrained) ->
                updates.add(List.of(name, index, expensive, constrained, Thread.currentThread()));
        platform.startDefaultInterfaceMonitor(listener);
        // The worker thread is found by running a task on service.executor, and the test then
        // expects exactly two identical reports, both made on that thread.
        Thread worker = service.executor.submit(Thread::currentThread).get();
        Object expected = List.of("lo", java.net.NetworkInterface.getByName("lo").getIndex(), false, false, worker);
        assertEquals(List.of(expected, expected), updates);

        // Closing with a different listener instance leaves the registered one in place; only the
        // same instance, compared by identity, clears it.
        platform.closeDefaultInterfaceMonitor((name, index, expensive, constrained) -> { });
        assertSame(listener, platform.interfaceListener);
        platform.closeDefaultInterfaceMonitor(listener);
        assertNull(platform.interfaceListener);
    }

    @Test
    public void systemCertificatesExportsTheCaStoreAsPem() throws Exception {
        Security.addProvider(new DeviceKeyStoreProvider());
        StringIterator certificates = platform.systemCertificates();
        assertTrue(certificates.hasNext());
        String pem = certificates.next();
        // Each certificate is a single PEM block whose base64 body sits on one line with no
        // wrapping.
        assertTrue(pem.matches("-----BEGIN CERTIFICATE-----\n[A-Za-z0-9+/=]+\n-----END CERTIFICATE-----"));
    }

    @Test
    public void connectionOwnerAndSocketProtection() throws Exception {
        shadowOf(service.getPackageManager()).setPackagesForUid(0, "com.example.app");
        // 6 is the IP protocol number of TCP, and the owner reports uid 0 together with the
        // package mapped to it above.
        var owner = platform.findConnectionOwner(6, "127.0.0.1", 40000, "127.0.0.1", 443);
        assertEquals(0, owner.userId);
        assertEquals("com.example.app", owner.userName);

        // -1 is never a valid descriptor, so protection fails, and the failure is logged and
        // recorded as a stage rather than thrown.
        platform.autoDetectInterfaceControl(-1);
        assertEquals("protect_failed", stage());
        assertTrue(logged("failed to protect outbound socket"));
    }

    @Test
    public void routesBelowApi33CutTheExclusionsOut() {
        RouteSet set = ObjectUtils.buildRoutes(32, true, false, null, null, null, null,
                ObjectUtils.parsePrefixes("[\"10.0.0.0/8\"]"),
                ObjectUtils.parsePrefixes("[\"10.0.0.0/9\",\"10.192.0.0/10\",\"fd00::/8\"]"), 120);
        assertEquals(List.of(new AddressPrefix("10.128.0.0", 10)), set.routes);
        assertTrue(set.excludedRoutes.isEmpty());

        // With the family flags swapped and no include list, the IPv6 default ::/0 minus ::/1 and
        // c000::/2 leaves 8000::/2.
        set = ObjectUtils.buildRoutes(32, false, true, null, null, null, null, new ArrayList<>(),
                ObjectUtils.parsePrefixes("[\"::/1\",\"c000::/2\"]"), 120);
        assertEquals(List.of(new AddressPrefix("8000:0:0:0:0:0:0:0", 2)), set.routes);
    }
}
