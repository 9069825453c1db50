/*
 * Implements two callbacks on one object. As a Supplier it returns the VPN service's connectivity
 * service. As a Runnable it finds the default network, resolves that network's interface name and
 * index, records them in the platform's status holder and reports them to the interface listener.
 * The run path prefers the network last stored on the platform and falls back to the system's
 * active network. Each missing step logs a warning and returns without notifying anyone.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.function.Supplier;

/** Mode 0 supplies the service's ConnectivityManager; mode 1 tells the listener the current default interface. */
public final class InterfaceCallback implements Supplier<Object>, Runnable {
    public final VpnPlatform platform;
    public final int mode;

    public InterfaceCallback(VpnPlatform platform, int mode) {
        this.platform = platform;
        this.mode = mode;
    }

    @Override
    public Object get() {
        return platform.vpnService.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void run() {
        InterfaceUpdateListener listener = platform.interfaceListener;
        // With no listener registered, nothing is looked up or recorded.
        if (listener == null) return;
        ConnectivityManager manager = platform.getConnectivityManager();
        Network network = platform.activeNetwork;
        if (network == null) network = manager.getActiveNetwork();
        if (network == null) {
            VpnLog.warn("no default network");
            return;
        }
        LinkProperties properties = manager.getLinkProperties(network);
        String name = properties == null ? null : properties.getInterfaceName();
        if (name == null) {
            VpnLog.warn("default network has no interface");
            return;
        }
        NetworkInterface found;
        // A SocketException is treated like an interface that was not found.
        try {
            found = NetworkInterface.getByName(name);
        } catch (SocketException e) {
            found = null;
        }
        if (found == null) {
            VpnLog.warn("default interface not found: " + name);
            return;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // The network counts as metered unless it has NOT_METERED. Null capabilities count as not
        // metered.
        boolean metered = capabilities != null
                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // The status holder is updated before the listener is told, so it already holds this
        // interface when the core hears of it.
        platform.statusHolder.update(name, found.getIndex());
        listener.updateDefaultInterface(name, found.getIndex(), metered, false);
    }
}
