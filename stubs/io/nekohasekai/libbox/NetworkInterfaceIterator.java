// Stand-in for the VPN core library (libbox), which is not part of this build.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next_2();
}
