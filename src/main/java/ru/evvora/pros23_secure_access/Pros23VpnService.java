package ru.evvora.pros23_secure_access;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import io.nekohasekai.libbox.BoxService;
import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.StatusMessage;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.ConnectionHolder;
import unnamed.OutboundParser;
import unnamed.PackageFilter;
import unnamed.TunnelEventLogger;
import unnamed.TunnelState;
import unnamed.VpnController;
import unnamed.VpnHost;
import unnamed.VpnLog;
import unnamed.VpnPlatform;
import unnamed.VpnSettings;

/**
 * Runs the core for a connect request in the foreground. The core is started, closed and asked for
 * its traffic figures every second on executor, never on the main thread; box and platform keep
 * the last core and its TUN.
 */
public final class Pros23VpnService extends VpnService {
    public static final String ACTION_CONNECT = "ru.evvora.action.CONNECT_VPN";
    public static final String EXTRA_REQUEST_ID = "ru.evvora.extra.CONFIG_REQUEST_ID";
    public static final String ROUTE_GROUP = "pros23-route";
    public static final PackageFilter nodeNamePattern = OutboundParser.NODE_TAG_PATTERN;
    public static volatile Pros23VpnService instance;

    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public volatile CommandClient commandClient;
    private ScheduledFuture<?> statusTask;
    public volatile BoxService box;
    public volatile VpnPlatform platform;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_CONNECT.equals(intent.getAction())) return START_NOT_STICKY;
        long requestId = intent.getLongExtra(EXTRA_REQUEST_ID, -1L);
        goForeground();
        instance = this;
        synchronized (TunnelState.lock) {
            TunnelState.requestId = requestId;
            TunnelState.status = "connecting";
        }
        stage("service_started");
        executor.execute(() -> start(requestId));
        return START_NOT_STICKY;
    }

    /** Closes the core and the TUN on the worker; done runs on the main thread once they are down. */
    public void disconnect(Runnable done) {
        executor.execute(() -> shutdown("disconnected", done));
    }

    @Override
    public void onRevoke() {
        disconnect(null);
    }

    @Override
    public void onDestroy() {
        if (instance == this) disconnect(null);
        executor.shutdown();
        super.onDestroy();
    }

    private void goForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "vpn");
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(1, builder.setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getText(R.string.app_name)).setOngoing(true).build());
    }

    /** Takes the request's pending config, applies the saved app routing and starts the core. */
    private void start(long requestId) {
        try {
            String config = null;
            ConnectionHolder holder = TunnelState.connectionHolder;
            synchronized (holder.lock) {
                if (holder.pending != null && holder.pending.requestId == requestId) {
                    config = holder.pending.config;
                    holder.pending = null;
                }
            }
            if (config == null) throw new IllegalStateException("no pending config for request " + requestId);
            stage("config_loaded");
            closeCore();
            VpnSettings settings = new VpnSettings(this);
            platform = new VpnPlatform(this, new VpnHost(0, this), settings);
            box = Libbox.newService(settings.applyTo(config), platform);
            stage("core_starting");
            box.start();
            commandClient = new CommandClient(box, (group, tag) -> {
                if (!ROUTE_GROUP.equals(group)) return;
                synchronized (TunnelState.lock) {
                    TunnelState.routeSelectionTag = tag;
                    TunnelState.actualOutboundTag = tag;
                }
            });
            String selected = box.selected(ROUTE_GROUP);
            synchronized (TunnelState.lock) {
                TunnelState.status = "connected";
                TunnelState.requestId = requestId;
                TunnelState.connectedAt = System.currentTimeMillis();
                TunnelState.routeSelectionTag = selected;
                TunnelState.actualOutboundTag = selected;
            }
            stage("connected");
            statusTask = executor.scheduleAtFixedRate(this::readStatus, 1, 1, TimeUnit.SECONDS);
            new Handler(Looper.getMainLooper()).post(Pros23VpnTileService::refresh);
        } catch (Exception | LinkageError e) {
            VpnLog.warn("VPN startup failed: " + e);
            shutdown("error", null);
        }
    }

    /** Closes the core and TUN, sets the final status, then leaves the foreground and stops. */
    private void shutdown(String status, Runnable done) {
        closeCore();
        VpnController.markDown(status);
        if (instance == this) instance = null;
        stage(status);
        new Handler(Looper.getMainLooper()).post(() -> {
            stopForeground(true);
            stopSelf();
            Pros23VpnTileService.refresh();
            if (done != null) done.run();
        });
    }

    /** Copies the core's traffic figures into the snapshot. */
    private void readStatus() {
        try {
            StatusMessage status = commandClient.status();
            synchronized (TunnelState.lock) {
                TunnelState.trafficAvailable = status.trafficAvailable;
                TunnelState.uplinkBytesPerSecond = status.uplink;
                TunnelState.downlinkBytesPerSecond = status.downlink;
                TunnelState.uplinkTotalBytes = status.uplinkTotal;
                TunnelState.downlinkTotalBytes = status.downlinkTotal;
                TunnelState.activeConnections = status.connections;
            }
        } catch (Exception e) {
            VpnLog.warn("core status failed: " + e);
        }
    }

    private void closeCore() {
        if (statusTask != null) statusTask.cancel(false);
        commandClient = null;
        try {
            if (box != null) box.close();
        } catch (Exception e) {
            VpnLog.warn("core close failed: " + e);
        }
        try {
            if (platform != null && platform.tunDescriptor != null) platform.tunDescriptor.close();
        } catch (Exception e) {
            VpnLog.warn("TUN close failed: " + e);
        }
    }

    private void stage(String value) {
        TunnelEventLogger.INSTANCE.stage(this, value);
    }
}
