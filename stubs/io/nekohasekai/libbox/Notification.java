// Stand-in for the VPN core library (libbox), which is not part of this build.
// A notification the core may ask the platform to show; the core here sends none.
package io.nekohasekai.libbox;

public final class Notification {
}
