// Stand-in for the VPN core library (libbox), which is not part of this build.
package io.nekohasekai.libbox;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the TUN a config's tun inbound describes and keeps the selector choices. It moves no traffic:
 * what apps send into the TUN is read, counted and dropped, and nothing is written back.
 */
public final class BoxService {
    public final JSONObject config;
    public final PlatformInterface platform;
    public volatile InterfaceUpdateListener listener;
    public volatile String defaultInterfaceName;
    public volatile int defaultInterfaceIndex = -1;
    public volatile int tunFd;
    private FileInputStream tunInput;
    private long uplinkTotal;
    private long lastUplinkTotal;
    private long lastStatusAt;
    private final Map<String, String> selections = new HashMap<>();
    private final Map<String, List<String>> groups = new HashMap<>();
    private boolean started;
    private boolean closed;

    BoxService(String configJson, PlatformInterface platform) throws Exception {
        this.config = new JSONObject(configJson);
        this.platform = platform;
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            JSONArray members = outbound.optJSONArray("outbounds");
            List<String> tags = new ArrayList<>();
            for (int j = 0; members != null && j < members.length(); j++) tags.add(members.getString(j));
            if (!"selector".equals(outbound.optString("type"))) continue;
            groups.put(outbound.getString("tag"), tags);
            selections.put(outbound.getString("tag"), outbound.optString("default", tags.isEmpty() ? null : tags.get(0)));
        }
    }

    public synchronized void start() throws Exception {
        if (started || closed) throw new IllegalStateException("service already started or closed");
        JSONObject tun = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; tun == null && inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) tun = inbound;
        }
        if (tun == null) throw new IllegalArgumentException("config has no tun inbound");
        List<String>[] address = split(tun, "address");
        List<String>[] include = split(tun, "route_address");
        List<String>[] exclude = split(tun, "route_exclude_address");
        List<String> tunAddresses = address[0].isEmpty() ? address[1] : address[0];
        String dns = tunAddresses.isEmpty() ? "" : next(tunAddresses.get(0));
        JSONObject proxy = tun.has("platform") ? tun.getJSONObject("platform").optJSONObject("http_proxy") : null;
        started = true;
        listener = (name, index, expensive, constrained) -> {
            defaultInterfaceName = name;
            defaultInterfaceIndex = index;
        };
        try {
            platform.startDefaultInterfaceMonitor(listener);
            int fd = platform.openTun(tun.optInt("mtu", 9000), tun.optBoolean("auto_route"),
                    json(address[0]), json(address[1]), dns, json(include[0]), json(include[1]),
                    json(exclude[0]), json(exclude[1]), json(include[2]), json(exclude[2]),
                    array(tun, "include_package"), array(tun, "exclude_package"),
                    proxy != null && proxy.optBoolean("enabled"), proxy == null ? "" : proxy.optString("server"),
                    proxy == null ? 0 : proxy.optInt("server_port"), array(proxy, "bypass_domain"));
            if (fd == 0) throw new IllegalStateException("platform could not open the tun device");
            tunFd = fd;
            tunInput = new FileInputStream("/proc/self/fd/" + fd);
            lastStatusAt = System.nanoTime();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /** Closes the default-interface monitor once; later calls do nothing. */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (listener == null) return;
        try {
            platform.closeDefaultInterfaceMonitor(listener);
            if (tunInput != null) tunInput.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads and drops what waits in the TUN, then gives the totals and the rates since the last status. */
    synchronized StatusMessage status() throws IOException {
        if (tunInput == null || closed) throw new IllegalStateException("service not running");
        byte[] buffer = new byte[65536];
        for (int n; (n = tunInput.available()) > 0; ) uplinkTotal += tunInput.read(buffer, 0, Math.min(n, buffer.length));
        long now = System.nanoTime();
        long elapsedMs = Math.max(1, (now - lastStatusAt) / 1_000_000);
        long uplink = (uplinkTotal - lastUplinkTotal) * 1000 / elapsedMs;
        lastUplinkTotal = uplinkTotal;
        lastStatusAt = now;
        // Nothing is written to the TUN and no connection is opened, so downlink and connections stay 0.
        return new StatusMessage(true, uplink, 0, uplinkTotal, 0, 0);
    }

    /** The current choice of the selector group, or null when the config has no such selector. */
    public synchronized String selected(String group) {
        return selections.get(group);
    }

    synchronized void select(String group, String tag) {
        List<String> tags = groups.get(group);
        if (tags == null || !tags.contains(tag)) throw new IllegalArgumentException("no selector " + group + " listing " + tag);
        selections.put(group, tag);
    }

    /** IPv4, IPv6 and all prefixes listed under key and its inet4_/inet6_ forms. */
    @SuppressWarnings("unchecked")
    private static List<String>[] split(JSONObject tun, String key) {
        List<String>[] lists = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
        for (String name : new String[] {key, "inet4_" + key, "inet6_" + key}) collect(tun.opt(name), lists);
        return lists;
    }

    private static void collect(Object value, List<String>[] lists) {
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) collect(((JSONArray) value).opt(i), lists);
        } else if (value instanceof String) {
            lists[((String) value).contains(":") ? 1 : 0].add((String) value);
            lists[2].add((String) value);
        }
    }

    /** The address after the prefix's own: the core's DNS server. */
    private static String next(String prefix) throws Exception {
        String host = prefix.replaceAll("/.*", "");
        if (!host.matches("[0-9.]+|.*:.*")) throw new IllegalArgumentException("bad address " + host);
        byte[] bytes = InetAddress.getByName(host).getAddress();
        int i = bytes.length - 1;
        while (i >= 0 && ++bytes[i] == 0) i--;
        return InetAddress.getByAddress(bytes).getHostAddress();
    }

    private static String json(List<String> list) {
        return new JSONArray(list).toString();
    }

    private static String array(JSONObject object, String key) {
        JSONArray array = object == null ? null : object.optJSONArray(key);
        return array == null ? "[]" : array.toString();
    }
}
