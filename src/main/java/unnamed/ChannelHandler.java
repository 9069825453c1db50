/*
 * Routes calls on one of three channels, chosen by kind. Kind 0 covers the VPN controls: runtime
 * snapshot, connect, disconnect, outbound selection, latency measurement, per-app routing
 * preferences and the launcher app list. Kind 1 checks update metadata and starts a download, and
 * any other kind hands out a stored link once. Each branch either answers the MethodResult itself
 * or passes it to a ReplyAction, DownloadTask or the activity to answer later. Shared state lives
 * in TunnelState, OutboundParser.running, fields on MainActivity and several SharedPreferences
 * files.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import ru.evvora.pros23_secure_access.MainActivity;
import ru.evvora.pros23_secure_access.Pros23VpnService;

/**
 * Each channel gets its own instance, and the kind given at construction fixes which set of method
 * names that instance answers.
 */
public final class ChannelHandler implements MethodCallHandler {
    /**
     * 0 selects the VPN control methods, 1 the update download, and any other value the link
     * lookup.
     */
    public final int kind;
    public final MainActivity activity;

    public ChannelHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult result) {
        final MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0:
                String method = methodCall.method;
                // Cases are picked by the string's hash, and each case re-checks with equals
                // because different names can share a hash. A name that matches no case breaks out
                // to notImplemented below the switch.
                switch (method.hashCode()) {
                    case -1004043386:
                        if (!method.equals("getRuntimeSnapshot")) {
                            break;
                        } else {
                            Map snapshot;
                            // All fields are read while holding TunnelState.lock, so the snapshot
                            // never mixes values from before and after an update. Duration is 0
                            // when connectedAt is not positive and is clamped at 0 if the clock
                            // moved backwards; for example connectedAt 1000 and now 4500 give 3500
                            // ms.
                            synchronized (TunnelState.lock) {
                                long connectedAt = TunnelState.connectedAt;
                                Long connectedDuration = Long.valueOf(connectedAt > 0 ? Math.max(0L, System.currentTimeMillis() - connectedAt) : 0L);
                                Boolean trafficAvailable = TunnelState.trafficAvailable;
                                Long uplinkBytesPerSecond = TunnelState.uplinkBytesPerSecond;
                                Long downlinkBytesPerSecond = TunnelState.downlinkBytesPerSecond;
                                Long uplinkTotalBytes = TunnelState.uplinkTotalBytes;
                                Long downlinkTotalBytes = TunnelState.downlinkTotalBytes;
                                Integer activeConnections = TunnelState.activeConnections;
                                String routeSelectionTag = TunnelState.routeSelectionTag;
                                String actualOutboundTag = TunnelState.actualOutboundTag;
                                Map nodeLatencyMs = TunnelState.nodeLatencyMs;
                                snapshot = MapUtils.mapOf(
                                        new Entry[]{
                                                new Entry("connectedDurationMs", connectedDuration),
                                                new Entry("trafficAvailable", trafficAvailable),
                                                new Entry("uplinkBytesPerSecond", uplinkBytesPerSecond),
                                                new Entry("downlinkBytesPerSecond", downlinkBytesPerSecond),
                                                new Entry("uplinkTotalBytes", uplinkTotalBytes),
                                                new Entry("downlinkTotalBytes", downlinkTotalBytes),
                                                new Entry("activeConnections", activeConnections),
                                                new Entry("routeSelectionTag", routeSelectionTag),
                                                new Entry("actualOutboundTag", actualOutboundTag),
                                                new Entry("nodeLatencyMs", nodeLatencyMs)
                                        }
                                );
                            }
                            result.success(snapshot);
                            return;
                        }
                    case -60376282:
                        if (!method.equals("refreshPings")) {
                            break;
                        } else {
                            String config = (String) methodCall.argument("config");
                            // The config must be non-null, not blank and at most 1048576
                            // characters, otherwise the call ends with invalid_config.
                            if (config != null && !StringUtils.isBlank(config) && config.length() <= 1048576) {
                                // Wraps the result so the background measurement can reply once it
                                // finishes.
                                ReplyAction pingReply = new ReplyAction(mainActivity, result, 0);
                                AtomicBoolean running = OutboundParser.running;
                                // The flag lets only one measurement run at a time. If it is
                                // already set, the call falls straight through to the busy error.
                                // Once a task has been scheduled the flag stays set here.
                                if (running.compareAndSet(false, true)) {
                                    Object parsed;
                                    // Any parse exception is captured as a Failure and turned into
                                    // null, then into an empty list. A bad config therefore ends
                                    // in the busy error instead of throwing.
                                    try {
                                        parsed = OutboundParser.parseOutbounds(config);
                                    } catch (Throwable th) {
                                        parsed = new Failure(th);
                                    }
                                    if (parsed instanceof Failure) {
                                        parsed = null;
                                    }
                                    List outbounds = (List) parsed;
                                    if (outbounds == null) {
                                        outbounds = EmptyList.INSTANCE;
                                    }
                                    ConnectivityManager connectivityManager = mainActivity.getSystemService(ConnectivityManager.class);
                                    Network[] allNetworks = connectivityManager.getAllNetworks();
                                    ArrayList networks = new ArrayList();
                                    // Networks whose capabilities come back null are skipped, so
                                    // later steps can read the second field without a null check.
                                    for (Network network : allNetworks) {
                                        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                                        Entry entry = networkCapabilities != null ? new Entry(network, networkCapabilities) : null;
                                        if (entry != null) {
                                            networks.add(entry);
                                        }
                                    }
                                    // Keep only internet-capable networks that are not VPNs
                                    ArrayList physicalNetworks = new ArrayList();
                                    Iterator it = networks.iterator();
                                    while (true) {
                                        if (!it.hasNext()) {
                                            break;
                                        }
                                        Object next = it.next();
                                        Entry candidate = (Entry) next;
                                        NetworkCapabilities capabilities = (NetworkCapabilities) candidate.second;
                                        // A network counts only if it offers internet, is marked
                                        // not-VPN and has no VPN transport, so the measurement
                                        // never goes through a tunnel.
                                        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                            physicalNetworks.add(next);
                                        }
                                    }
                                    List sortedNetworks = CollectionUtils.sortedWith(
                                            physicalNetworks,
                                            new ComparatorFactory(0)
                                    );
                                    // The first network in the comparator's order is used. An
                                    // empty list leaves bestNetwork null.
                                    Entry bestEntry = sortedNetworks.isEmpty() ? null : (Entry) sortedNetworks.get(0);
                                    Network bestNetwork = bestEntry != null ? (Network) bestEntry.first : null;
                                    // Work is scheduled only when there is at least one outbound
                                    // and a usable network, and the task replies through
                                    // pingReply.
                                    if (!outbounds.isEmpty() && bestNetwork != null) {
                                        OutboundParser.executor.execute(new BackgroundTask(outbounds, bestNetwork, pingReply, 1));
                                        return;
                                    }
                                    // Clears the flag because nothing was scheduled, so the next
                                    // call can start a measurement.
                                    running.set(false);
                                }
                                // One error code covers a running measurement, a missing network
                                // and an empty outbound list.
                                result.error("busy", "Physical network unavailable or measurement busy", null);
                                return;
                            }
                            result.error("invalid_config", "Invalid measurement configuration", null);
                            return;
                        }
                    case 483968850:
                        if (!method.equals("forgetStoredConfig")) {
                            break;
                        } else {
                            String prefsName = "pros23_vpn_persistence";
                            // commit writes synchronously, so both keys are gone before success is
                            // returned.
                            mainActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                                    .edit()
                                    .remove("active_config_iv")
                                    .remove("active_config")
                                    .commit();
                            result.success(null);
                            return;
                        }
                    case 530405532:
                        if (!method.equals("disconnect")) {
                            break;
                        } else {
                            try {
                                // The stage is written synchronously before the disconnect begins,
                                // so it is recorded even if the disconnect throws.
                                mainActivity.getSharedPreferences("pros23_vpn_diagnostics", Context.MODE_PRIVATE).edit().putString("startup_stage", "disconnect").commit();
                                // A false return means no disconnect was started and the call is
                                // answered here. On true, the ReplyAction answers later.
                                if (!VpnController.disconnect(mainActivity, new ReplyAction(mainActivity, result, 1))) {
                                    result.error("disconnect_failed", "VPN disconnect failed", null);
                                }
                                return;
                            } catch (Exception | LinkageError error) {
                                TunnelState.setStatus("error");
                                result.error("disconnect_failed", "VPN disconnect failed", null);
                                return;
                            }
                        }
                    case 751338907:
                        if (!method.equals("setApplicationRoutingSettings")) {
                            break;
                        } else {
                            Boolean enabledArgument = (Boolean) methodCall.argument("enabled");
                            // Missing arguments default to enabled, exclude_selected and an empty
                            // package list.
                            boolean enabled = enabledArgument != null ? enabledArgument.booleanValue() : true;
                            String modeArgument = (String) methodCall.argument("mode");
                            if (modeArgument == null) modeArgument = "exclude_selected";
                            List packageIds = (List) methodCall.argument("selectedPackageIds");
                            if (packageIds == null) packageIds = EmptyList.INSTANCE;
                            PackageFilter packageFilter = RoutingConfig.packageIdFilter;
                            String mode = "include_selected";
                            // Any mode other than include_selected is saved as exclude_selected;
                            // for example "foo" is saved as exclude_selected.
                            if (!modeArgument.equals("include_selected")) {
                                mode = "exclude_selected";
                            }
                            ArrayList validIds = new ArrayList();
                            // Every element is cast to CharSequence. IDs rejected by the package
                            // filter are dropped, and toSet removes duplicates before saving.
                            for (Object packageId : packageIds) {
                                CharSequence charSequence = (CharSequence) packageId;
                                if (packageFilter.matches(charSequence)) {
                                    validIds.add(packageId);
                                }
                            }
                            Set selectedIds = CollectionUtils.toSet(validIds);
                            String prefsName = "pros23_vpn_application_routing";
                            // apply writes in the background, so success may be returned before
                            // the write reaches disk.
                            mainActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                                    .edit()
                                    .putBoolean("enabled", enabled)
                                    .putString(
                                            "mode",
                                            mode
                                    )
                                    .putStringSet("selected_package_ids", selectedIds)
                                    .apply();
                            result.success(null);
                            return;
                        }
                    case 951351530:
                        if (!method.equals("connect")) {
                            break;
                        } else {
                            String config = (String) methodCall.argument("config");
                            if (config != null && !StringUtils.isBlank(config) && config.length() <= 1048576) {
                                // Only one permission request may be outstanding, because
                                // pendingCallback holds the single result waiting on it.
                                if (mainActivity.pendingCallback != null) {
                                    result.error("busy", "VPN permission request is already active", null);
                                    return;
                                }
                                ConnectionHolder connectionHolder = TunnelState.connectionHolder;
                                long requestId;
                                // The counter is raised and the pending connection stored under
                                // one lock, so each connect gets a fresh id tied to its config; a
                                // counter of 4 yields id 5.
                                synchronized (connectionHolder.lock) {
                                    requestId = connectionHolder.counter + 1L;
                                    connectionHolder.counter = requestId;
                                    connectionHolder.pending = new PendingConnection(config, requestId);
                                }
                                // prepare returns null when VPN permission is already granted, and
                                // in that case the service starts at once with this request id.
                                Intent permissionIntent = VpnService.prepare(mainActivity);
                                if (permissionIntent == null) {
                                    mainActivity.getSharedPreferences("pros23_vpn_diagnostics", Context.MODE_PRIVATE).edit().putString("startup_stage", "permission_granted").commit();
                                    mainActivity.startVpnService(requestId, result);
                                    return;
                                }
                                // The result and id are parked on the activity, and the system
                                // permission screen is opened with request code 2301. The activity
                                // finishes the connect when that result comes back.
                                mainActivity.pendingCallback = result;
                                mainActivity.pendingRequestId = requestId;
                                TunnelState.setStatus("permission_required");
                                mainActivity.startActivityForResult(permissionIntent, 2301);
                                return;
                            }
                            result.error("invalid_config", "Invalid runtime configuration", null);
                            return;
                        }
                    case 1009371148:
                        if (!method.equals("selectOutbound")) {
                            break;
                        } else {
                            String outboundTag = (String) methodCall.argument("outboundTag");
                            // A null or blank tag is rejected with invalid_outbound, and a missing
                            // service instance gives runtime_unavailable.
                            if (outboundTag != null && !StringUtils.isBlank(outboundTag)) {
                                ReplyAction replyAction = new ReplyAction(mainActivity, result, 2);
                                Pros23VpnService pros23VpnService = Pros23VpnService.instance;
                                if (pros23VpnService == null) {
                                    result.error("runtime_unavailable", "VPN runtime unavailable", null);
                                    return;
                                } else if (!outboundTag.equals("pros23-auto") && !Pros23VpnService.nodeNamePattern.matches(outboundTag)) {
                                    replyAction.accept(Boolean.FALSE);
                                    return;
                                } else {
                                    // The switch runs on the service's own executor, and the
                                    // ReplyAction delivers its outcome.
                                    pros23VpnService.executor.execute(new BackgroundTask(pros23VpnService, replyAction, outboundTag, 2));
                                    return;
                                }
                            }
                            result.error("invalid_outbound", "Invalid outbound", null);
                            return;
                        }
                    case 1024053135:
                        if (!method.equals("getApplicationRoutingSettings")) {
                            break;
                        } else {
                            PackageFilter packageFilter = RoutingConfig.packageIdFilter;
                            String prefsName = "pros23_vpn_application_routing";
                            SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                            String mode = "exclude_selected";
                            String storedMode = sharedPreferences.getString("mode", "exclude_selected");
                            // The mode is normalised the same way as when it was saved: only
                            // include_selected is passed through, and every other stored value
                            // reads as exclude_selected.
                            if (storedMode != null && storedMode.equals("include_selected")) {
                                mode = storedMode;
                            }
                            Set emptySet = EmptySets.INSTANCE;
                            Set<String> stringSet = sharedPreferences.getStringSet("selected_package_ids", emptySet);
                            Set storedIds = stringSet != null ? stringSet : emptySet;
                            ArrayList validIds = new ArrayList();
                            // Stored IDs are filtered again, deduplicated and sorted, so the
                            // caller sees only IDs the package filter accepts, in natural string
                            // order.
                            for (Object packageId : storedIds) {
                                CharSequence charSequence = (CharSequence) packageId;
                                if (packageFilter.matches(charSequence)) {
                                    validIds.add(packageId);
                                }
                            }
                            Collection distinctIds = CollectionUtils.distinct(validIds);
                            List sortedIds;
                            // Zero or one ID needs no sorting and is copied straight into a list.
                            if (distinctIds.size() <= 1) {
                                sortedIds = CollectionUtils.toList(distinctIds);
                            } else {
                                // The array is sorted in place and asList wraps that same array,
                                // so sortedIds is in sorted order.
                                Object[] idArray = distinctIds.toArray(new Comparable[0]);
                                Comparable[] comparables = (Comparable[]) idArray;
                                if (comparables.length > 1) {
                                    Arrays.sort(comparables);
                                }
                                sortedIds = Arrays.asList(idArray);
                            }
                            result.success(
                                    MapUtils.mapOf(
                                            new Entry[]{
                                                    new Entry(
                                                            "enabled",
                                                            Boolean.valueOf(sharedPreferences.getBoolean("enabled", true))
                                                    ),
                                                    new Entry("mode", mode),
                                                    new Entry("selectedPackageIds", sortedIds)
                                            }
                                    )
                            );
                            return;
                        }
                    case 1600494599:
                        if (!method.equals("getInstalledApplications")) {
                            break;
                        } else {
                            PackageManager packageManager = mainActivity.getPackageManager();
                            Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                            List<ResolveInfo> launcherActivities;
                            // On API 33 and above the flags come from
                            // PackageFlags.launcherQueryFlags(), and older releases pass
                            // MATCH_ALL.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                launcherActivities = packageManager.queryIntentActivities(launcherIntent, PackageFlags.launcherQueryFlags());
                            } else {
                                launcherActivities = packageManager.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL);
                            }
                            // This builds a lazy pipeline that nothing evaluates until toList
                            // runs. Each launcher activity is mapped through the package manager,
                            // filtered, then passed through a key function and a comparator, and
                            // the result is collected into a list.
                            IterableSequence activitySequence = new IterableSequence(0, launcherActivities);
                            ReplyAction toApplication = new ReplyAction(mainActivity, packageManager, 3);
                            DerivedSequence applications = new DerivedSequence(activitySequence, toApplication, 2);
                            SequenceFunction filterFunction = new SequenceFunction(0);
                            FilteringSequence filteredApplications = new FilteringSequence(applications, false, filterFunction);
                            SequenceFunction keyFunction = new SequenceFunction(1);
                            DerivedSequence distinctApplications = new DerivedSequence(filteredApplications, keyFunction, 0);
                            ComparatorFactory comparatorFactory = new ComparatorFactory(2);
                            result.success(SequenceUtils.toList(new DerivedSequence(distinctApplications, comparatorFactory, 1)));
                            return;
                        }
                    case 1965583067:
                        if (!method.equals("getState")) {
                            break;
                        } else {
                            // The reply holds whatever VpnController.currentState builds for this
                            // activity.
                            result.success(VpnController.currentState(mainActivity));
                            return;
                        }
                }
                // Reached only when no case above matched the method name.
                result.notImplemented();
                return;
            case 1:
                String updateMethod = methodCall.method;
                if (!updateMethod.equals("downloadAndInstall")) {
                    result.notImplemented();
                } else {
                    // All three arguments are required. Size may be any Number and is converted
                    // with longValue, which cuts off any fraction.
                    String downloadUrl = (String) methodCall.argument("downloadUrl");
                    String sha256 = (String) methodCall.argument("sha256");
                    Number number = (Number) methodCall.argument("size");
                    Long size = number != null ? number.longValue() : null;
                    if (downloadUrl != null && sha256 != null && size != null) {
                        // The digest must be exactly 64 hexadecimal digits, in either case.
                        Pattern sha256Pattern = Pattern.compile("^[0-9a-fA-F]{64}$");
                        if (sha256Pattern.matcher(sha256).matches()) {
                            long sizeValue = size.longValue();
                            // Accepts sizes from 1 to 536870912 bytes inclusive.
                            if (1L <= sizeValue && sizeValue < 536870913L) {
                                Object parsedUrl;
                                // A malformed URL is captured and turned into null, which leads to
                                // untrusted_update.
                                try {
                                    parsedUrl = new URL(downloadUrl);
                                } catch (Throwable th) {
                                    parsedUrl = new Failure(th);
                                }
                                if (parsedUrl instanceof Failure) {
                                    parsedUrl = null;
                                }
                                URL url = (URL) parsedUrl;
                                // The source must use https, have exactly the expected host
                                // (case-insensitive), use the default port or 443, and carry no
                                // user info or fragment. Failing any of these gives
                                // untrusted_update.
                                if (url != null && UrlUtils.areEqual(url.getProtocol(), "https")) {
                                    String host = url.getHost();
                                    if ((host != null && host.equalsIgnoreCase("updates.example"))
                                            && (url.getPort() == -1 || url.getPort() == 443)) {
                                        String userInfo = url.getUserInfo();
                                        if (userInfo == null || userInfo.length() == 0) {
                                            String ref = url.getRef();
                                            if (ref == null || ref.length() == 0) {
                                                // From API 26 on, if the app may not install
                                                // packages, it opens this package's settings page
                                                // and replies permission_required without
                                                // downloading. The caller has to repeat the call
                                                // once permission is granted.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
                                                    mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())));
                                                    Map mapSingletonMap = Collections.singletonMap("status", "permission_required");
                                                    result.success(mapSingletonMap);
                                                    return;
                                                }
                                                // The download runs on a new thread, and
                                                // DownloadTask receives the result so it can reply
                                                // when finished.
                                                new Thread(new DownloadTask(mainActivity, url, size, sha256, result)).start();
                                                return;
                                            }
                                        }
                                    }
                                }
                                result.error("untrusted_update", "Untrusted update source", null);
                                return;
                            }
                        }
                    }
                    result.error("invalid_update", "Invalid update metadata", null);
                }
                return;
            default:
                String linkMethod = methodCall.method;
                if (linkMethod.equals("getInitialLink")) {
                    // The link is cleared as it is read, so a second call returns null unless a
                    // new link has been stored.
                    String initialLink = mainActivity.pendingLink;
                    mainActivity.pendingLink = null;
                    result.success(initialLink);
                } else {
                    result.notImplemented();
                }
                return;
        }
    }
}
