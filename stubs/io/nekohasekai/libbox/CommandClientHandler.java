// Stand-in for the VPN core library (libbox), which is not part of this build.
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void selectedOutbound(String group, String tag);
}
