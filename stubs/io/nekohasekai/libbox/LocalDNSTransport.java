// Stand-in for the VPN core library (libbox), which is not part of this build.
// A DNS transport the platform may offer the core; the core here asks nothing of it.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
