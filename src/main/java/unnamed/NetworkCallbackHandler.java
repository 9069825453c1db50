/*
 * Keeps the platform's activeNetwork in step with connectivity callbacks and asks the platform to
 * refresh the reported interface after each one.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Follows the network the platform treats as default and asks for an interface refresh on each change. */
public final class NetworkCallbackHandler extends ConnectivityManager.NetworkCallback {
    public final VpnPlatform platform;

    public NetworkCallbackHandler(VpnPlatform platform) {
        this.platform = platform;
    }

    @Override
    public void onAvailable(Network network) {
        platform.activeNetwork = network;
        platform.requestInterfaceRefresh();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Any capability change also makes that network the stored one.
        platform.activeNetwork = network;
        platform.requestInterfaceRefresh();
    }

    @Override
    public void onLost(Network network) {
        // The stored network is cleared only if it is the one lost, so losing another network
        // keeps the current one; a refresh is requested either way.
        if (network.equals(platform.activeNetwork)) platform.activeNetwork = null;
        platform.requestInterfaceRefresh();
    }
}
