/*
 * Connects this activity to three named handler channels and passes verified HTTPS links to a
 * listener, or holds the latest one until a listener is set. It also handles the result of the
 * request with code 2301: it starts the VPN foreground service, or it reports a denial through the
 * stored callback. Startup progress is written to the "pros23_vpn_diagnostics" preferences as a
 * "startup_stage" string. After a successful start request, Android 13+ devices are asked once to
 * add the quick settings tile.
 */
package ru.evvora.pros23_secure_access;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import unnamed.PackageFlags;
import unnamed.BaseActivity;
import unnamed.ChannelHandler;
import unnamed.VpnController;
import unnamed.ServiceLauncher;
import unnamed.MethodResult;
import unnamed.IntegerSink;
import unnamed.UrlUtils;
import unnamed.LinkListener;
import unnamed.StringUtils;
import unnamed.MapUtils;
import unnamed.ObjectUtils;
import unnamed.TunnelState;

public final class MainActivity extends BaseActivity {
    public static final int NO_REQUEST = 0;

    /**
     * Holds the newest verified link while linkListener is null. A later link overwrites an
     * earlier one.
     */
    public String pendingLink;
    public LinkListener linkListener;
    /**
     * Read and cleared by onActivityResult. A result is handled only when this and
     * pendingRequestId are both non-null.
     */
    public MethodResult pendingCallback;
    public Long pendingRequestId;

    /**
     * Returns the intent's data string unchanged, or null if any check fails. The intent must be a
     * VIEW action with an https URI on host secure.example and path /app/android/verified. It may
     * carry no user info, no explicit port and no fragment.
     */
    public static String parseVerifiedLink(Intent intent) {
        if (!UrlUtils.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.VIEW")) return null;
        String link = intent.getDataString();
        if (link == null || StringUtils.isBlank(link)) return null;
        URI uri;
        try {
            uri = new URI(link);
        } catch (Exception e) {
            return null;
        }
        if (!UrlUtils.areEqual(uri.getScheme(), "https")
                || !UrlUtils.areEqual(uri.getHost(), "secure.example")
                || uri.getUserInfo() != null
                || uri.getPort() != -1
                || !UrlUtils.areEqual(uri.getPath(), "/app/android/verified")
                || uri.getFragment() != null) {
            return null;
        }
        String[] names = {"status", "code"};

        Set<String> allowedNames = new LinkedHashSet<>(MapUtils.mapCapacity(2));
        for (int i = 0; i < 2; i++) {
            allowedNames.add(names[i]);
        }
        // Each query parameter name, the part before the first '=', must be status or code. For
        // example, "status=ok&code=5" passes, but "status=ok&x=1" returns null. Repeated names
        // such as "status=a&status=b" are accepted.
        String rawQuery = uri.getRawQuery();
        List<String> list;
        if (rawQuery != null) {
            String separator = "&";
            int end = StringUtils.indexOf(rawQuery, separator, 0, false);
            if (end != -1) {
                list = new ArrayList<>(10);
                int start = 0;
                do {
                    list.add(rawQuery.subSequence(start, end).toString());
                    start = separator.length() + end;
                    end = rawQuery.indexOf(separator, start);
                } while (end != -1);
                // Adds the piece after the last separator, so a trailing '&' yields an empty name
                // and causes rejection.
                list.add(rawQuery.subSequence(start, rawQuery.length()).toString());
            } else {
                list = ObjectUtils.listOf(rawQuery);
            }

            if (!list.isEmpty()) {
                for (String param : list) {
                    int eq = param.indexOf('=', 0);
                    if (eq != -1) param = param.substring(0, eq);
                    if (!allowedNames.contains(param)) return null;
                }
            }
        }
        return link;
    }

    public final void requestQuickSettingsTile() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SharedPreferences sharedPreferences = getSharedPreferences("pros23_quick_settings", MODE_PRIVATE);
        // The flag is checked before the system service lookup. If StatusBarManager is null, the
        // flag stays unset and a later call can prompt again.
        if (sharedPreferences.getBoolean("tile_prompted_v1", false)) return; // prompted only once per install
        StatusBarManager statusBarManager = getSystemService(StatusBarManager.class);
        if (statusBarManager == null) return;

        // Set before the request is made, so the prompt is not repeated whatever the user chooses.
        sharedPreferences.edit().putBoolean("tile_prompted_v1", true).apply();
        PackageFlags.requestAddTileService(
                statusBarManager,
                new ComponentName(this, Pros23VpnTileService.class),
                Icon.createWithResource(this, R.drawable.ic_launcher_foreground),
                getMainExecutor(),
                new IntegerSink()
        );
    }

    public final void startVpnService(long requestId, MethodResult methodResult) {
        try {
            // commit() writes the stage synchronously before the service is started.
            getSharedPreferences("pros23_vpn_diagnostics", MODE_PRIVATE)
                    .edit()
                    .putString("startup_stage", "foreground_service_request")
                    .commit();

            Intent intent = new Intent(this, Pros23VpnService.class)
                    .setAction("ru.evvora.action.CONNECT_VPN")
                    .putExtra("ru.evvora.extra.CONFIG_REQUEST_ID", requestId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceLauncher.startForegroundService(this, intent);
            } else {
                startService(intent);
            }

            // Success is reported once the start request is issued. It does not wait for the
            // tunnel to come up.
            methodResult.success(null);
            requestQuickSettingsTile();
        } catch (Exception | LinkageError e) {
            TunnelState.setRequestId(requestId);
            TunnelState.setStatus("error");
            methodResult.error("startup_failed", "VPN startup failed", null);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 2301 || this.pendingCallback == null) return;
        Long requestId = this.pendingRequestId;
        if (requestId == null) return;

        // Both pending fields are cleared before any work, so each stored callback is answered at
        // most once.
        MethodResult methodResult = this.pendingCallback;
        this.pendingCallback = null;
        this.pendingRequestId = null;

        // RESULT_OK means VPN permission was granted.
        if (resultCode == RESULT_OK) {
            getSharedPreferences("pros23_vpn_diagnostics", MODE_PRIVATE)
                    .edit()
                    .putString("startup_stage", "permission_granted")
                    .commit();
            startVpnService(requestId, methodResult);
            return;
        }

        // On denial the tunnel is marked disconnected for this request id and the stage entry is
        // removed.
        TunnelState.setRequestId(requestId);
        TunnelState.setStatus("disconnected");
        getSharedPreferences("pros23_vpn_diagnostics", MODE_PRIVATE)
                .edit()
                .remove("startup_stage")
                .commit();
        methodResult.error("permission_denied", "VPN permission denied", null);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The integer argument tells the three handlers apart. Each handler is stored under its
        // channel name.
        channels.put("ru.evvora.pros23/vpn", new ChannelHandler(this, 0));
        channels.put("ru.evvora.pros23/update", new ChannelHandler(this, 1));
        channels.put("ru.evvora.pros23/links", new ChannelHandler(this, 2));
        this.pendingLink = parseVerifiedLink(getIntent());
    }

    @Override
    public final void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // Replaces the stored intent, so getIntent() returns the newest one. This happens even
        // when the link is rejected.
        setIntent(intent);
        String link = parseVerifiedLink(intent);
        if (link == null) return;

        LinkListener listener = this.linkListener;
        if (listener == null) {
            this.pendingLink = link;
        } else {
            listener.onLink(link);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        VpnController.onActivityResumed(this);
    }
}
