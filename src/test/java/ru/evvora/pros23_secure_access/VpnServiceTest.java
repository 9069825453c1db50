/*
 * Drives the VPN service through the vpn channel as the front end would, while TestHost plays the
 * system. The tests cover consent, connect, tun building, traffic counts, disconnect and teardown,
 * refused and failed starts, forgetting the stored config, the quick settings tile and saved app
 * routing. Static tunnel state is reset before each test, and settle waits for the service's
 * worker before the assertions.
 */
package ru.evvora.pros23_secure_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.Tile;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ShadowVpnServiceBuilder;
import unnamed.TunnelState;
import unnamed.VpnController;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    /**
     * A tun inbound with one IPv4 and one IPv6 address, MTU 9000 and its own include_package list,
     * plus a selector; the built tun is checked against these values.
     */
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe:dcba:9876::1/126\"],"
            + "\"mtu\":9000,\"auto_route\":true,\"include_package\":[\"com.example.kept\"]}],"
            + "\"outbounds\":[{\"type\":\"selector\",\"tag\":\"pros23-route\",\"outbounds\":[\"node-a\"]}]}";
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        // TunnelState and the service instance are static and outlive a test, so each test starts
        // disconnected, with no request and no service.
        VpnController.markDown("disconnected");
        TunnelState.requestId = null;
        Pros23VpnService.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void connectAfterConsentAnswersStateThenDisconnects() throws Exception {
        Recorder connect = vpn("connect", Map.of("config", CONFIG));
        // Without consent, status becomes permission_required, an activity is started for a result
        // with request code 2301, and a second connect answers busy.
        assertEquals("permission_required", state().get("status"));
        assertEquals(2301, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("busy", vpn("connect", Map.of("config", CONFIG)).errorCode);
        // A null prepare result makes the shadow report consent as given, so RESULT_OK lets the
        // service start.
        ShadowVpnService.setPrepareResult(null);
        activity.onActivityResult(2301, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity.getApplication()).peekNextStartedService();
        assertEquals(Pros23VpnService.ACTION_CONNECT, started.getAction());
        Pros23VpnService service = TestHost.startService();
        // The connect is answered once, with no error, only after the service has run, and
        // requestId matches the start intent's extra.
        assertEquals(1, connect.answers);
        assertNull(connect.errorCode);
        assertEquals(Map.of("status", "connected", "requestId", started.getLongExtra(Pros23VpnService.EXTRA_REQUEST_ID, 0),
                "connected", true, "startupStage", "connected"), state());
        ShadowVpnServiceBuilder.Built tun = ShadowVpnServiceBuilder.last;
        // The builder reports the IPv6 address in expanded form, without the :: shorthand.
        assertEquals(List.of("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses);
        assertEquals(9000, tun.mtu);
        assertTrue(prefs("pros23_quick_settings").getBoolean("tile_prompted_v1", false));
        // connectedDurationMs follows the clock: 20 ms of sleep adds at least 20 to it.
        long first = duration();
        Thread.sleep(20);
        assertTrue(duration() >= first + 20);
        // The 1500 bytes written into the tun's peer end count as uplink; the test waits over a
        // second and settles the worker before it reads the total.
        new FileOutputStream(tun.peer.getFileDescriptor()).write(new byte[1500]);
        Thread.sleep(1100);
        TestHost.settle(service);
        assertEquals(1500L, snapshot("uplinkTotalBytes"));

        Recorder disconnect = vpn("disconnect", Map.of());
        // Disconnect answers only once the worker finishes, so the count stays 0 until settle.
        assertEquals(0, disconnect.answers);
        TestHost.settle(service);
        assertEquals(1, disconnect.answers);
        // Teardown stops the foreground state, closes the tun, drops the interface listener, the
        // instance and the command client, and clears the duration and traffic figures.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(tun.tun.getFileDescriptor().valid());
        assertNull(service.platform.interfaceListener);
        assertEquals("disconnected", state().get("status"));
        assertNull(Pros23VpnService.instance);
        assertNull(service.commandClient);
        assertEquals(0L, duration());
        assertNull(snapshot("uplinkTotalBytes"));
        // With no service running, disconnect answers at once.
        assertEquals(1, vpn("disconnect", Map.of()).answers);

        // A connected status with no service behind it is stale; resuming the activity turns it
        // disconnected.
        TunnelState.setStatus("connected");
        controller.pause().resume();
        assertEquals("disconnected", state().get("status"));
    }

    @Test
    public void refusedConsentInvalidConfigAndCoreFailure() {
        Recorder refused = vpn("connect", Map.of("config", CONFIG));
        // Cancelled consent fails the pending connect with permission_denied and records no
        // startup stage.
        activity.onActivityResult(2301, Activity.RESULT_CANCELED, null);
        assertEquals("permission_denied", refused.errorCode);
        assertEquals("disconnected", state().get("status"));
        assertNull(prefs("pros23_vpn_diagnostics").getString("startup_stage", null));
        assertEquals("invalid_config", vpn("connect", Map.of("config", " ")).errorCode);
        // Blank text, and a lone brace padded with 1 << 20 spaces, both answer invalid_config.
        assertEquals("invalid_config", vpn("connect", Map.of("config", "{" + " ".repeat(1 << 20))).errorCode);

        ShadowVpnService.setPrepareResult(null);
        // With consent already given, the connect answers once, before the service runs.
        assertEquals(1, vpn("connect", Map.of("config", CONFIG)).answers);
        // Consent is withdrawn before the service starts; the assertions expect status error, no
        // listener and no instance, and a service that stopped itself.
        ShadowVpnService.setPrepareResult(new Intent());
        Pros23VpnService service = TestHost.startService();
        assertEquals("error", state().get("status"));
        assertNull(service.platform.interfaceListener);
        assertNull(Pros23VpnService.instance);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void forgetStoredConfigRemovesIt() {
        // Both stored keys are written first, so forgetStoredConfig has something to remove.
        prefs("pros23_vpn_persistence").edit().putString("active_config", "c").putString("active_config_iv", "i").commit();
        Recorder forget = vpn("forgetStoredConfig", Map.of());
        assertEquals(1, forget.answers);
        assertNull(forget.value);
        assertTrue(prefs("pros23_vpn_persistence").getAll().isEmpty());
    }

    @Test
    public void tileShowsStateAndToggles() {
        Pros23VpnTileService tile = Robolectric.buildService(Pros23VpnTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        PendingIntent[] shown = new PendingIntent[1];
        // The tile's system service becomes a proxy that keeps the second argument of any call as
        // a PendingIntent, which catches what onClick asks the system to open.
        ReflectionHelpers.setField(tile, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IQSService.class}, (proxy, method, args) -> shown[0] = (PendingIntent) args[1]));
        tile.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(shown[0]).getSavedIntent().getComponent().getClassName());

        Pros23VpnService service = TestHost.connect(activity, CONFIG);
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // While connected, a click disconnects once the worker settles, and the tile turns
        // inactive.
        tile.onClick();
        TestHost.settle(service);
        assertEquals("disconnected", TunnelState.status);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onStopListening();
    }

    @Test
    public void savedAppRoutingTakesEffectAtNextConnect() {
        // Both packages are installed; the selection below also names com.example.absent, which is
        // not installed and is expected in neither list.
        for (String name : List.of("com.example.kept", "com.example.chosen")) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        assertEquals(List.of("com.example.chosen"), connectWith(true, "include_selected").allowedApplications);
        assertEquals(List.of("com.example.chosen"), connectWith(true, "exclude_selected").disallowedApplications);
        // Disabled routing leaves the config's own include_package, com.example.kept, in force.
        assertEquals(List.of("com.example.kept"), connectWith(false, "include_selected").allowedApplications);
    }

    /**
     * Saves the settings, connects and disconnects once, and returns the tun built by that
     * connect.
     */
    private ShadowVpnServiceBuilder.Built connectWith(boolean enabled, String mode) {
        vpn("setApplicationRoutingSettings", Map.of("enabled", enabled, "mode", mode,
                "selectedPackageIds", List.of("com.example.chosen", "com.example.absent")));
        Pros23VpnService service = TestHost.connect(activity, CONFIG);
        vpn("disconnect", Map.of());
        TestHost.settle(service);
        return ShadowVpnServiceBuilder.last;
    }

    private Recorder vpn(String method, Map<String, ?> arguments) {
        return Recorder.call(activity, "vpn", method, arguments);
    }

    private Map<?, ?> state() {
        return (Map<?, ?>) vpn("getState", Map.of()).value;
    }

    private long duration() {
        return (Long) snapshot("connectedDurationMs");
    }

    private Object snapshot(String key) {
        return ((Map<?, ?>) vpn("getRuntimeSnapshot", Map.of()).value).get(key);
    }

    private SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, 0);
    }
}
