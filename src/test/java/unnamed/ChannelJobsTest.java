/*
 * Tests the vpn channel's background jobs and settings. refreshPings measures each node's latency
 * over the physical network on OutboundParser's executor, and selectOutbound asks the running core
 * to switch the route selector. The app routing and launchable-app calls store, normalize and list
 * package ids. Worker answers reach the Recorder through the main looper, which await keeps
 * running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import ru.evvora.pros23_secure_access.MainActivity;
import ru.evvora.pros23_secure_access.Pros23VpnService;
import ru.evvora.pros23_secure_access.Recorder;
import ru.evvora.pros23_secure_access.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    /**
     * JUnit builds a new test instance, and so a new activity, for every test.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Recorder call(String method, Object... keyValues) {
        Map<String, Object> arguments = new HashMap<>();
        // keyValues alternate name and value, so call("m", "a", 1) sends {a=1}.
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        return Recorder.call(activity, "vpn", method, arguments);
    }

    /** Waits for the worker's answer, running the main looper meanwhile. */
    private static Object await(Recorder recorder) throws InterruptedException {
        // Polls up to 500 times at 20 ms each, about 10 seconds, idling the main looper so that
        // replies posted there are delivered.
        for (int i = 0; i < 500 && recorder.answers == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recorder.value;
    }

    private Object snapshot(String key) {
        return ((Map<?, ?>) call("getRuntimeSnapshot").value).get(key);
    }

    private static String outbound(String type, String tag, String server, int port) {
        return String.format("{\"type\":\"%s\",\"tag\":\"%s\",\"server\":\"%s\",\"server_port\":%d}", type, tag, server, port);
    }

    @Test
    public void refreshPingsMeasuresEachNodeOverThePhysicalNetwork() throws Exception {
        // A loopback listener on a free port stands for a reachable node; closed takes a free port
        // and releases it, so nothing listens there.
        try (ServerSocket open = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))) {
            int closed;
            try (ServerSocket socket = new ServerSocket(0)) {
                closed = socket.getLocalPort();
            }
            String other = outbound("direct", "direct", "127.0.0.1", 9);
            // Six outbounds: node-1 on the open port, node-2 and node-5 on the closed one, a
            // direct outbound, node-3 with a blank server and node-4 with port 0.
            String config = "{\"outbounds\":[" + outbound("vless", "pros23-node-1", "127.0.0.1", open.getLocalPort()) + ","
                    + outbound("vless", "pros23-node-2", "127.0.0.1", closed) + "," + other + ","
                    + outbound("vless", "pros23-node-3", " ", 9) + "," + outbound("vless", "pros23-node-4", "127.0.0.1", 0) + ","
                    + outbound("vless", "pros23-node-5", "127.0.0.1", closed) + "]}";
            // Until the active network has the internet and not-VPN capabilities, refreshPings
            // answers busy.
            assertEquals("busy", call("refreshPings", "config", config).errorCode);
            ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
            // With those capabilities set, a config whose only outbound is direct also answers
            // busy.
            assertEquals("busy", call("refreshPings", "config", "{\"outbounds\":[" + other + "]}").errorCode);
            assertEquals("invalid_config", call("refreshPings", "config", " ").errorCode);

            // The gate occupies the pings executor, so the first call stays pending and a second
            // one answers busy until the gate opens.
            CountDownLatch gate = new CountDownLatch(1);
            OutboundParser.executor.execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            Recorder first = call("refreshPings", "config", config);
            assertEquals("busy", call("refreshPings", "config", config).errorCode);
            gate.countDown();
            Map<?, ?> latency = (Map<?, ?>) await(first);
            // Only node-1 and node-2 get entries, in that order: node-1 holds an Integer latency,
            // and node-2, on the closed port, holds null.
            assertEquals(List.of("pros23-node-1", "pros23-node-2"), List.copyOf(latency.keySet()));
            assertTrue(latency.get("pros23-node-1") instanceof Integer);
            assertNull(latency.get("pros23-node-2"));
            // The result is also kept as nodeLatencyMs in the runtime snapshot, and a repeat run
            // gives the same keys.
            assertEquals(latency, snapshot("nodeLatencyMs"));
            assertEquals(latency.keySet(), ((Map<?, ?>) await(call("refreshPings", "config", config))).keySet());
            Recorder empty = new Recorder();
            // A task over an empty node list replies with an empty map through ReplyAction, and
            // once the jobs are done the running flag is clear.
            new BackgroundTask(List.of(), manager.getActiveNetwork(), new ReplyAction(activity, empty, 0), 1).run();
            assertEquals(Map.of(), await(empty));
            assertFalse(OutboundParser.running.get());
        }
    }

    @Test
    public void selectOutboundAsksTheCore() throws Exception {
        // With no service, a well-formed tag gets runtime_unavailable and a blank tag gets
        // invalid_outbound.
        assertEquals("runtime_unavailable", call("selectOutbound", "outboundTag", "pros23-node-1").errorCode);
        assertEquals("invalid_outbound", call("selectOutbound", "outboundTag", " ").errorCode);
        // Connects with the selector pros23-route listing pros23-auto and pros23-node-1, plus
        // nodes 1 and 2.
        Pros23VpnService service = TestHost.connect(activity, "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],\"auto_route\":true}],"
                + "\"outbounds\":[{\"type\":\"selector\",\"tag\":\"pros23-route\",\"outbounds\":[\"pros23-auto\",\"pros23-node-1\"]},"
                + outbound("vless", "pros23-node-1", "127.0.0.1", 9) + "," + outbound("vless", "pros23-node-2", "127.0.0.1", 9) + "]}");
        // direct is refused at once, without the worker; node-2, outside the selector's list, is
        // refused after it; node-1 succeeds, and both routeSelectionTag and actualOutboundTag
        // follow it.
        assertEquals(Boolean.FALSE, call("selectOutbound", "outboundTag", "direct").value);
        assertEquals(Boolean.FALSE, await(call("selectOutbound", "outboundTag", "pros23-node-2")));
        assertEquals(Boolean.TRUE, await(call("selectOutbound", "outboundTag", "pros23-node-1")));
        assertEquals("pros23-node-1", snapshot("routeSelectionTag"));
        assertEquals("pros23-node-1", snapshot("actualOutboundTag"));
        // Disconnects and settles so that no service stays running after the test.
        service.disconnect(null);
        TestHost.settle(service);
    }

    @Test
    public void applicationRoutingSettingsAndLaunchableApps() {
        // The defaults are enabled, exclude_selected and no ids.
        assertEquals(Map.of("enabled", true, "mode", "exclude_selected", "selectedPackageIds", List.of()),
                call("getApplicationRoutingSettings").value);
        // The invalid id is dropped and the duplicate merged, and the list comes back sorted, with
        // com.a.app before org.b.app.
        call("setApplicationRoutingSettings", "enabled", false, "mode", "include_selected",
                "selectedPackageIds", List.of("org.b.app", "bad id", "com.a.app", "org.b.app"));
        assertEquals(Map.of("enabled", false, "mode", "include_selected", "selectedPackageIds", List.of("com.a.app", "org.b.app")),
                call("getApplicationRoutingSettings").value);
        // Only mode is sent, and an unknown mode reads back as exclude_selected.
        call("setApplicationRoutingSettings", "mode", "other");
        assertEquals("exclude_selected", ((Map<?, ?>) call("getApplicationRoutingSettings").value).get("mode"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Four launcher entries: org.b.app twice, with labels Beta and Beta 2, then com.a.app and
        // nodots.
        for (String app : new String[]{"org.b.app:Beta", "com.a.app:alpha", "org.b.app:Beta 2", "nodots:Aa"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app.split(":")[0];
            info.activityInfo.name = info.activityInfo.packageName + ".Main";
            info.nonLocalizedLabel = app.split(":")[1];
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        String self = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // The expected list is com.a.app, then org.b.app labelled Beta, then the app itself;
        // nodots and the Beta 2 entry are absent.
        assertEquals(List.of(Map.of("packageId", "com.a.app", "label", "alpha"), Map.of("packageId", "org.b.app", "label", "Beta"),
                Map.of("packageId", activity.getPackageName(), "label", self)), call("getInstalledApplications").value);
    }
}
