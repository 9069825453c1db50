// Stand-in for the VPN core library (libbox), which is not part of this build.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
