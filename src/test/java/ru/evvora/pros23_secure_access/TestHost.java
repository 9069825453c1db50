package ru.evvora.pros23_secure_access;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.TunnelState;

/** Plays the system for a connect: grants consent, calls connect and runs the service the app started. */
public final class TestHost {
    public static Pros23VpnService connect(MainActivity activity, String config) {
        ShadowVpnService.setPrepareResult(null);
        Recorder answer = Recorder.call(activity, "vpn", "connect", Map.of("config", config));
        Pros23VpnService service = startService();
        assertEquals("connected", TunnelState.status);
        assertEquals(1, answer.answers);
        return service;
    }

    /** Builds the service from the intent the app last started, as the system would, and lets it settle. */
    public static Pros23VpnService startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        Pros23VpnService service = Robolectric.buildService(Pros23VpnService.class, intent).create().startCommand(0, 1).get();
        settle(service);
        return service;
    }

    /** Waits for the work queued on the service's worker, then runs what it posted to the main thread. */
    public static void settle(Pros23VpnService service) {
        try {
            service.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
