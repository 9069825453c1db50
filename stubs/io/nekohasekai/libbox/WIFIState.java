// Stand-in for the VPN core library (libbox), which is not part of this build.
// The Wi-Fi state the platform may report; nothing here reads its contents.
package io.nekohasekai.libbox;

public final class WIFIState {
}
