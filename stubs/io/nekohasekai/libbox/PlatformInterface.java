// Stand-in for the VPN core library (libbox), which is not part of this build.
// The calls the core makes on the Android platform.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(int mtu, boolean useTunnelDns, String ipv4SettingsJson, String ipv6SettingsJson,
            String primaryDnsAddress, String includeIpv4CidrJson, String includeIpv6CidrJson,
            String excludeIpv4CidrJson, String excludeIpv6CidrJson, String includeRoutesJson,
            String excludeRoutesJson, String allowedApplicationsJson, String disallowedApplicationsJson,
            boolean exposeHttpProxyIfPresent, String proxyServerUrl, int httpPort, String bypassDomainsJson)
            throws Exception;

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    LocalDNSTransport localDNSTransport();

    StringIterator systemCertificates() throws Exception;

    WIFIState readWIFIState();

    void sendNotification(Notification notification) throws Exception;
}
