/*
 * Implements the libbox PlatformInterface on an Android VpnService: openTun turns the JSON
 * settings it receives into a VpnService.Builder and returns the established TUN descriptor,
 * autoDetectInterfaceControl protects outbound sockets, and getInterfaces, systemCertificates and
 * findConnectionOwner answer queries through system services. Default-network monitoring holds
 * state: startDefaultInterfaceMonitor stores the listener and registers one shared network
 * callback, closeDefaultInterfaceMonitor undoes both only for that same listener, and
 * monitorRegistered limits registration to one at a time. Most entry points first emit a trace
 * event through a DnsTransport built with 14 around the service, and only when it reports enabled.
 * The established TUN descriptor is kept in tunDescriptor, and refresh work is handed to vpnHost
 * without reporting failures.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.OsConstants;
import android.util.Base64;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.WIFIState;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ru.evvora.pros23_secure_access.Pros23VpnService;

public final class VpnPlatform implements PlatformInterface {
    /**
     * Descriptor of the TUN interface from the last successful openTun; it is set only there and
     * never cleared in this class.
     */
    public ParcelFileDescriptor tunDescriptor;
    /**
     * Holds the active network read when registerNetworkCallback registers the callback.
     */
    public Network activeNetwork;
    /**
     * Listener from startDefaultInterfaceMonitor; closeDefaultInterfaceMonitor clears it only when
     * given this same instance.
     */
    public InterfaceUpdateListener interfaceListener;
    /**
     * True while networkCallback is registered; it guards against registering the same callback
     * twice and against unregistering one that is not registered.
     */
    public boolean monitorRegistered;
    public final Pros23VpnService vpnService;
    public final VpnHost vpnHost;
    public final VpnSettings settingsStore;
    /**
     * Source of the ConnectivityManager, built around an InterfaceCallback with argument 0, while
     * requestInterfaceRefresh builds one with argument 1.
     */
    public final ContextProvider connectivityProvider;
    /**
     * On API 26 and later, network callbacks are delivered on the main thread through this
     * handler.
     */
    public final Handler mainHandler;
    public final StatusHolder statusHolder;
    /**
     * One callback instance serves both registration and unregistration, so
     * unregisterNetworkCallback receives the same object that was registered.
     */
    public final NetworkCallbackHandler networkCallback;
    /**
     * Returned by localDNSTransport; it is built with argument 1, unlike the trace helpers, which
     * use 14.
     */
    public final DnsTransport dnsTransport;

    public VpnPlatform(
            Pros23VpnService pros23VpnService,
            VpnHost vpnHost,
            VpnSettings vpnSettings
    ) {
        this.vpnService = pros23VpnService;
        this.vpnHost = vpnHost;
        this.settingsStore = vpnSettings;
        this.connectivityProvider = new ContextProvider(new InterfaceCallback(this, 0));
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.statusHolder = new StatusHolder();
        this.networkCallback = new NetworkCallbackHandler(this);
        this.dnsTransport = new DnsTransport(1, this);
    }

    public final ConnectivityManager getConnectivityManager(
    ) {
        // The cast is unchecked, so connectivityProvider must yield a ConnectivityManager or this
        // throws ClassCastException.
        return (ConnectivityManager) connectivityProvider.get();
    }

    public final void requestInterfaceRefresh(
    ) {
        // Emits a queued-update trace, then hands a new InterfaceCallback to vpnHost.submit;
        // callers cannot tell whether the refresh was queued.
        DnsTransport traceContext = new DnsTransport(vpnService);
        DnsTransport trace = new DnsTransport(14, traceContext);
        // Trace helpers are built fresh on each call and emit only when isEnabled() reports true,
        // a pattern repeated throughout this class.
        if (trace.isEnabled()) {
            trace.emit(TraceEventType.DEFAULT_INTERFACE_UPDATE_QUEUED);
        }

        // The refresh is best-effort; failures are ignored.
        try {
            InterfaceCallback callback = new InterfaceCallback(this, 1);
            vpnHost.submit(callback);
        } catch (Throwable unused) {
        }
    }

    /**
     * Registers the network callback at most once until closeDefaultInterfaceMonitor unregisters it.
     */
    public final void registerNetworkCallback(
    ) {
        // ConnectivityManager rejects a second registration of the same callback object with an
        // exception, so repeat calls stop here until close clears the flag.
        if (monitorRegistered) return;
        Network defaultNetwork = getConnectivityManager().getActiveNetwork();
        activeNetwork = defaultNetwork;
        // Matches networks that have internet access and are not restricted; only the API 28+
        // branches below use this request, while older ones follow the system default network.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        NetworkRequest networkRequest = builder.build();
        int sdkVersion = Build.VERSION.SDK_INT;
        Handler handler = mainHandler;
        NetworkCallbackHandler networkHandler = networkCallback;
        // API 31+ tracks the best network matching the request, API 28 to 30 requests such a
        // network, API 26 to 27 follows the system default on the main handler, and older versions
        // follow the default with no handler, so callbacks arrive on a thread ConnectivityManager
        // chooses.
        if (sdkVersion >= Build.VERSION_CODES.S) {
            ConnectivityManager manager = getConnectivityManager();
            manager.registerBestMatchingNetworkCallback(
                    networkRequest, networkHandler, handler
            );
        } else if (sdkVersion >= Build.VERSION_CODES.P) {
            ConnectivityManager manager = getConnectivityManager();
            manager.requestNetwork(
                    networkRequest, networkHandler, handler
            );
        } else if (sdkVersion >= Build.VERSION_CODES.O) {
            ConnectivityManager manager = getConnectivityManager();
            manager.registerDefaultNetworkCallback(
                    networkHandler, handler
            );
        } else {
            ConnectivityManager manager = getConnectivityManager();
            manager.registerDefaultNetworkCallback(
                    networkHandler
            );
        }
        // Set only after a register call returns; if one throws, the flag stays false and a later
        // call tries again.
        monitorRegistered = true;
        // This refresh is queued in addition to the one startDefaultInterfaceMonitor queues
        // itself.
        requestInterfaceRefresh();
    }

    @Override
    public final boolean usePlatformAutoDetectInterfaceControl(
    ) {
        return true;
    }

    @Override
    public final StringIterator systemCertificates() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        List<String> certificates = new ArrayList<>();

        DnsTransport context = new DnsTransport(vpnService);
        DnsTransport trace = new DnsTransport(14, context);
        if (trace.isEnabled()) {
            trace.emit(TraceEventType.SYSTEM_CERTIFICATES_READ);
        }

        // AndroidCAStore is the platform store of system and user-installed CA certificates;
        // load(null, null) initialises it with no stream or password.
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null, null);

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate certificate = keyStore.getCertificate(alias);
            // An alias whose certificate cannot be read is skipped, so the result may hold fewer
            // entries than there are aliases.
            if (certificate == null) continue;

            // Each certificate becomes one PEM block: its DER bytes as Base64 on a single line
            // (NO_WRAP) between the BEGIN and END markers.
            String certificateText = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP)
                    + "\n-----END CERTIFICATE-----";
            certificates.add(certificateText);
        }

        // Wrapped with null as the second argument, while the interface lists below pass the
        // service.
        return new TrackedIterator(certificates.iterator(), null);
    }

    @Override
    public final boolean underNetworkExtension(
    ) {
        return false;
    }

    @Override
    public final boolean includeAllNetworks(
    ) {
        return false;
    }

    /**
     * A no-op: this class keeps no DNS cache to clear.
     */
    @Override
    public final void clearDNSCache(
    ) {
    }

    @Override
    public final LocalDNSTransport localDNSTransport(
    ) {
        return dnsTransport;
    }

    @Override
    public final void autoDetectInterfaceControl(int fd) {
        Pros23VpnService service = vpnService;
        DnsTransport traceContext = new DnsTransport(service);
        DnsTransport trace = new DnsTransport(14, traceContext);
        if (trace.isEnabled()) {
            trace.emit(TraceEventType.PROTECT_SOCKET);
        }

        TunnelEventLogger logger = TunnelEventLogger.INSTANCE;
        logger.record(service, TunnelEvent.PROTECT_ATTEMPTED);

        // VpnService.protect sends traffic on this socket fd through the underlying network
        // instead of back into the TUN interface, and returns false when it cannot.
        boolean protect = service.protect(fd);

        if (protect) {
            logger.record(service, TunnelEvent.PROTECT_SUCCEEDED);
            return;
        }

        // A failure is only recorded and logged; nothing is thrown back to the caller.
        logger.record(service, TunnelEvent.PROTECT_FAILED);

        VpnLog.warn("failed to protect outbound socket");
    }

    @Override
    public final int openTun(
            int mtu,
            boolean useTunnelDns,
            String ipv4SettingsJson,
            String ipv6SettingsJson,
            String primaryDnsAddress,
            String includeIpv4CidrJson,
            String includeIpv6CidrJson,
            String excludeIpv4CidrJson,
            String excludeIpv6CidrJson,
            String includeRoutesJson,
            String excludeRoutesJson,
            String allowedApplicationsJson,
            String disallowedApplicationsJson,
            boolean exposeHttpProxyIfPresent,
            String proxyServerUrl,
            int httpPort,
            String bypassDomainsJson
    ) throws UnknownHostException {
        Pros23VpnService service = vpnService;
        DnsTransport traceContext = new DnsTransport(service);
        DnsTransport trace = new DnsTransport(14, traceContext);
        if (trace.isEnabled()) {
            trace.emit(TraceEventType.TUN_OPEN);
        }

        TunnelEventLogger.INSTANCE.record(service, TunnelEvent.TUN_OPEN_ENTERED);

        // VpnService.prepare returns null only when the app already holds VPN consent; otherwise
        // it returns an Intent for the user, and this method just logs and returns 0.
        Intent preparedIntent = VpnService.prepare(service);
        if (preparedIntent == null) {
            // Builder is an inner class of VpnService, so it is created through the service
            // instance; the session label is fixed and the MTU comes from the caller.
            VpnService.Builder builder = service.new Builder().setSession("Demo Tunnel").setMtu(mtu);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Api29Builder applies its API 29-only settings to the builder before any address
                // or route is added.
                Api29Builder.configure(builder);
            }

            // Both address lists arrive as JSON and are parsed into address/prefix-length pairs;
            // an empty list adds nothing for that family.
            List<AddressPrefix> ipv4Addresses = ObjectUtils.parsePrefixes(ipv4SettingsJson);
            List<AddressPrefix> ipv6Addresses = ObjectUtils.parsePrefixes(ipv6SettingsJson);

            // Add IPv4 addresses
            Iterator<AddressPrefix> ipv4Iterator = ipv4Addresses.iterator();
            while (ipv4Iterator.hasNext()) {
                AddressPrefix address = ipv4Iterator.next();
                builder.addAddress(address.address, address.prefixLength);
            }

            // Add IPv6 addresses
            Iterator<AddressPrefix> ipv6Iterator = ipv6Addresses.iterator();
            while (ipv6Iterator.hasNext()) {
                AddressPrefix address = ipv6Iterator.next();
                builder.addAddress(address.address, address.prefixLength);
            }

            // Add DNS server and routes if useTunnelDns is true
            if (useTunnelDns) {
                builder.addDnsServer(primaryDnsAddress);

                int sdkVersion = Build.VERSION.SDK_INT;
                // Builder.excludeRoute exists only from API 33, so this branch passes the CIDR
                // include and exclude lists and adds both kinds, while the older branch passes the
                // route lists and adds plain routes only; the two booleans say whether any IPv4 or
                // IPv6 address was configured.
                if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    RouteSet routePair = ObjectUtils.buildRoutes(
                            sdkVersion,
                            !ipv4Addresses.isEmpty(),
                            !ipv6Addresses.isEmpty(),
                            ObjectUtils.parsePrefixes(includeIpv4CidrJson),
                            ObjectUtils.parsePrefixes(includeIpv6CidrJson),
                            ObjectUtils.parsePrefixes(excludeIpv4CidrJson),
                            ObjectUtils.parsePrefixes(excludeIpv6CidrJson),
                            null,
                            null,
                            384
                    );

                    // Include routes
                    Iterator<AddressPrefix> includeIterator = routePair.routes.iterator();
                    while (includeIterator.hasNext()) {
                        AddressPrefix route = includeIterator.next();
                        // For a literal address getByName parses the text without a lookup; a
                        // string it cannot resolve throws UnknownHostException out of openTun.
                        InetAddress routeAddress = InetAddress.getByName(route.address);
                        Api33Routes.addRoute(builder, Api33Routes.prefix(routeAddress, route.prefixLength));
                    }

                    // Exclude routes
                    Iterator<AddressPrefix> excludeIterator =
                            ((List<AddressPrefix>) routePair.excludedRoutes).iterator();
                    while (excludeIterator.hasNext()) {
                        AddressPrefix route = excludeIterator.next();
                        InetAddress routeAddress = InetAddress.getByName(route.address);
                        Api33Routes.excludeRoute(builder, Api33Routes.prefix(routeAddress, route.prefixLength));
                    }
                } else {
                    // Add routes for older SDK versions
                    List<AddressPrefix> combinedRoutes = ObjectUtils.buildRoutes(
                            sdkVersion,
                            !ipv4Addresses.isEmpty(),
                            !ipv6Addresses.isEmpty(),
                            null,
                            null,
                            null,
                            null,
                            ObjectUtils.parsePrefixes(includeRoutesJson),
                            ObjectUtils.parsePrefixes(excludeRoutesJson),
                            120
                    ).routes;

                    Iterator<AddressPrefix> combinedIterator = combinedRoutes.iterator();
                    while (combinedIterator.hasNext()) {
                        AddressPrefix route = combinedIterator.next();
                        builder.addRoute(route.address, route.prefixLength);
                    }
                }
            }

            // Build proxy info if exposeHttpProxyIfPresent is true and SDK version >= 29
            if (exposeHttpProxyIfPresent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                List<String> bypassDomains = ObjectUtils.parseStrings(bypassDomainsJson);
                ProxyInfo proxyInfo = ProxyInfo.buildDirectProxy(proxyServerUrl, httpPort, bypassDomains);
                Api29Builder.setHttpProxy(builder, proxyInfo);
            }

            // Per-app routing
            VpnHost appRouting = new VpnHost(1, this);
            ReflectiveBuilderCall allowedCall = new ReflectiveBuilderCall(
                    builder,
                    "addAllowedApplication",
                    "addAllowedApplication(Ljava/lang/String;)Landroid/net/VpnService$Builder;",
                    0
            );
            ReflectiveBuilderCall disallowedCall = new ReflectiveBuilderCall(
                    builder,
                    "addDisallowedApplication",
                    "addDisallowedApplication(Ljava/lang/String;)Landroid/net/VpnService$Builder;",
                    1
            );
            AppRoutingTracker appTracker = new AppRoutingTracker(2);

            // Process allowed applications
            List<String> allowedApplicationList = ObjectUtils.parseStrings(allowedApplicationsJson);
            // distinct drops repeated package names, so each one is applied once per list.
            Iterable<String> uniqueAllowedApps = CollectionUtils.distinct(allowedApplicationList);
            ArrayList allowedAppResults = new ArrayList<>();
            ArrayList disallowedAppResults = new ArrayList<>();
            ArrayList sharedAppEntries = new ArrayList<>();

            Iterator<String> allowedAppIterator = uniqueAllowedApps.iterator();
            while (allowedAppIterator.hasNext()) {
                ObjectUtils.applyAppRouting(
                        appRouting,
                        sharedAppEntries,
                        appTracker,
                        allowedAppIterator.next(),
                        "app_routing_allowed",
                        allowedCall,
                        allowedAppResults
                );
            }

            // Process disallowed applications
            List<String> disallowedApplicationList = ObjectUtils.parseStrings(disallowedApplicationsJson);
            Iterable<String> uniqueDisallowedApps = CollectionUtils.distinct(disallowedApplicationList);

            Iterator<String> disallowedAppIterator = uniqueDisallowedApps.iterator();
            while (disallowedAppIterator.hasNext()) {
                ObjectUtils.applyAppRouting(
                        appRouting,
                        sharedAppEntries,
                        appTracker,
                        disallowedAppIterator.next(),
                        "app_routing_disallowed",
                        disallowedCall,
                        disallowedAppResults
                );
            }

            // Establish VPN
            ParcelFileDescriptor tunFd = builder.establish();
            if (tunFd != null) {
                // The ParcelFileDescriptor stays owned by this field; getFd returns the number
                // without detaching it.
                this.tunDescriptor = tunFd;
                TunnelEventLogger.INSTANCE.record(service, TunnelEvent.TUN_ESTABLISHED);

                return tunFd.getFd();
            } else {
                VpnLog.warn("failed to establish TUN");
                return 0;
            }
        } else {
            VpnLog.warn("vpn permission missing");
            return 0;
        }
    }

    /**
     * Clears the listener and unregisters the network callback only if listener is the one currently
     * stored. A late close from an older listener leaves the newer one in place, and the network
     * callback stays registered.
     */
    @Override
    public final void closeDefaultInterfaceMonitor(
            InterfaceUpdateListener listener
    ) {
        Objects.requireNonNull(listener);

        if (interfaceListener == listener) {
            interfaceListener = null;
            // The flag is cleared after unregistering so a later startDefaultInterfaceMonitor can
            // register the callback again.
            if (monitorRegistered) {
                getConnectivityManager().unregisterNetworkCallback(networkCallback);
                monitorRegistered = false;
            }
        }
    }

    /**
     * Joins two views: each ConnectivityManager network supplies link properties and capabilities,
     * and the java.net interface with the same name supplies index, MTU, flags and addresses. A
     * network is skipped if it lacks link properties, capabilities, an interface name or a
     * matching java.net interface.
     */
    @Override
    public final NetworkInterfaceIterator getInterfaces() throws SocketException, UnknownHostException {
        TraceEventType traceEvent;

        traceEvent = TraceEventType.INTERFACES_READ;
        Pros23VpnService service = vpnService;
        UrlUtils.trace(service, traceEvent);

        ConnectivityManager connectivityManager = getConnectivityManager();
        Network[] networks = connectivityManager.getAllNetworks();
        traceEvent = TraceEventType.CONNECTIVITY_NETWORKS_READ;
        UrlUtils.trace(service, traceEvent);

        Enumeration<NetworkInterface> interfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        // The Enumeration can be walked only once, so it is copied into a list that the name
        // search below walks again for each network.
        List<NetworkInterface> interfaces = Collections.list(interfaceEnumeration);

        traceEvent = TraceEventType.JAVA_INTERFACES_READ;
        UrlUtils.trace(service, traceEvent);

        ArrayList<io.nekohasekai.libbox.NetworkInterface> results = new ArrayList<>();

        for (Network network : networks) {
            LinkProperties linkProperties = getConnectivityManager().getLinkProperties(network);
            if (linkProperties == null) continue;
            NetworkCapabilities networkCapabilities = getConnectivityManager().getNetworkCapabilities(network);
            if (networkCapabilities == null) continue;

            String interfaceName = linkProperties.getInterfaceName();
            if (interfaceName == null) continue;

            Iterator<NetworkInterface> iterator = interfaces.iterator();
            NetworkInterface found = null;
            // Linear search; the first interface whose name equals the link's interface name is
            // used.
            while (iterator.hasNext()) {
                NetworkInterface iterated = iterator.next();
                if (UrlUtils.areEqual(iterated.getName(), interfaceName)) {
                    found = iterated;
                    break;
                }
            }

            if (found == null) continue;

            traceEvent = TraceEventType.INTERFACE_METADATA_READ;

            DnsTransport traceContext = new DnsTransport(service);
            DnsTransport trace = new DnsTransport(14, traceContext);
            if (trace.isEnabled()) {
                trace.emit(traceEvent);
            }

            // Determine flags
            int flags = 0;
            // Only the INTERNET capability sets UP and RUNNING; e.g. a link with internet access
            // that supports multicast gets IFF_UP | IFF_RUNNING | IFF_MULTICAST.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                flags |= OsConstants.IFF_UP;
                flags |= OsConstants.IFF_RUNNING;
            }
            if (found.isLoopback()) {
                flags |= OsConstants.IFF_LOOPBACK;
            }
            if (found.isPointToPoint()) {
                flags |= OsConstants.IFF_POINTOPOINT;
            }
            if (found.supportsMulticast()) {
                flags |= OsConstants.IFF_MULTICAST;
            }

            InterfaceType type;
            // Transports are checked in order Wi-Fi, cellular, Ethernet, so a network with both
            // Wi-Fi and cellular transports counts as Wi-Fi.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = InterfaceType.WIFI;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = InterfaceType.CELLULAR;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                type = InterfaceType.ETHERNET;
            } else {
                type = InterfaceType.OTHER;
            }

            // Create NetworkInterface
            int typeValue;

            io.nekohasekai.libbox.NetworkInterface networkInterface = new io.nekohasekai.libbox.NetworkInterface();
            networkInterface.setName(interfaceName);
            networkInterface.setIndex(found.getIndex());

            Object mtuResult;
            // getMTU can throw SocketException; any Throwable becomes a Failure marker, and that
            // marker is replaced by 1500.
            try {
                mtuResult = found.getMTU();
            } catch (Throwable throwable) {
                mtuResult = new Failure(throwable);
            }
            if (mtuResult instanceof Failure) {
                mtuResult = 1500;
            }
            int mtu = ((Number) mtuResult).intValue();
            networkInterface.setMTU(mtu);

            List<InterfaceAddress> interfaceAddresses = found.getInterfaceAddresses();

            ArrayList<String> addressStrings = new ArrayList<>(SizeUtils.collectionSizeOrDefault(interfaceAddresses));
            Iterator<InterfaceAddress> addressIterator = interfaceAddresses.iterator();
            while (addressIterator.hasNext()) {
                InterfaceAddress interfaceAddress = addressIterator.next();
                InetAddress address = interfaceAddress.getAddress();
                short prefixLength = interfaceAddress.getNetworkPrefixLength();

                String addressString;
                // IPv6 addresses are rebuilt from their 16 raw bytes, so the text has no %scope
                // suffix, which a scoped link-local Inet6Address would print.
                if (address instanceof Inet6Address) {
                    byte[] addressBytes = ((Inet6Address) address).getAddress();
                    InetAddress inet6Address = InetAddress.getByAddress(addressBytes);
                    addressString = inet6Address.getHostAddress();
                } else {
                    addressString = address.getHostAddress();
                }
                addressString += "/" + prefixLength;
                addressStrings.add(addressString);
            }

            Iterator<String> stringIterator = addressStrings.iterator();
            TrackedIterator trackedIterator = new TrackedIterator(stringIterator, service);
            networkInterface.setAddresses(trackedIterator);

            networkInterface.setFlags(flags);

            // Ordinals 0 to 3 pass through unchanged as the type value; any other ordinal throws
            // UnexpectedBranchException.
            switch (type.ordinal()) {
                case 0:
                    typeValue = 0;
                    break;
                case 1:
                    typeValue = 1;
                    break;
                case 2:
                    typeValue = 2;
                    break;
                case 3:
                    typeValue = 3;
                    break;
                default:
                    throw new UnexpectedBranchException();
            }
            networkInterface.setType(typeValue);

            // Set DNS server
            List<InetAddress> dnsServers = linkProperties.getDnsServers();

            ArrayList<String> dnsAddresses = new ArrayList<>();
            Iterator<InetAddress> dnsIterator = dnsServers.iterator();
            while (dnsIterator.hasNext()) {
                InetAddress dnsServer = dnsIterator.next();
                String hostAddress = dnsServer.getHostAddress();
                // DNS servers whose getHostAddress is null are dropped.
                if (hostAddress != null) {
                    dnsAddresses.add(hostAddress);
                }
            }
            Iterator<String> dnsStringIterator = dnsAddresses.iterator();
            TrackedIterator dnsTrackedIterator = new TrackedIterator(dnsStringIterator, service);
            networkInterface.setDNSServer(dnsTrackedIterator);

            // Set metered
            boolean metered = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            networkInterface.setMetered(metered);

            results.add(networkInterface);
        }

        traceEvent = TraceEventType.INTERFACES_READY;

        DnsTransport readyTraceContext = new DnsTransport(service);
        DnsTransport readyTrace = new DnsTransport(14, readyTraceContext);
        if (readyTrace.isEnabled()) {
            readyTrace.emit(traceEvent);
        }

        Iterator<io.nekohasekai.libbox.NetworkInterface> networkIterator = results.iterator();
        // This TrackedIterator takes the service first, while the address and DNS iterators above
        // pass the iterator first.
        return new TrackedIterator(service, networkIterator);
    }

    /**
     * Stores listener in place of any previous one and queues a refresh. On the first call
     * registerNetworkCallback also queues one, so two refreshes are queued.
     */
    @Override
    public final void startDefaultInterfaceMonitor(
            InterfaceUpdateListener listener
    ) {
        Objects.requireNonNull(listener);

        Pros23VpnService service = vpnService;
        DnsTransport traceContext = new DnsTransport(service);
        DnsTransport trace = new DnsTransport(14, traceContext);
        if (trace.isEnabled()) {
            trace.emit(TraceEventType.DEFAULT_INTERFACE_MONITOR);
        }

        interfaceListener = listener;
        registerNetworkCallback();
        requestInterfaceRefresh();
    }

    @Override
    public final WIFIState readWIFIState(
    ) {
        DnsTransport traceContext = new DnsTransport(vpnService);

        DnsTransport trace = new DnsTransport(14, traceContext);
        if (trace.isEnabled()) {
            trace.emit(TraceEventType.WIFI_STATE_READ);
        }

        // Always returns null after the trace; no Wi-Fi details are reported.
        return null;
    }

    @Override
    public final ConnectionOwner findConnectionOwner(
            int protocol,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort
    ) {
        Objects.requireNonNull(sourceAddress);
        Objects.requireNonNull(destinationAddress);

        // ConnectivityManager.getConnectionOwnerUid exists only from API 29, so older versions
        // return null; useProcFS returns true on exactly those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            VpnLog.warn("connection owner unavailable");
            return null;
        }

        ConnectivityManager connectivityManager = getConnectivityManager();
        // A literal address string is parsed here without a lookup, and a hostname would be
        // resolved.
        InetSocketAddress localSocketAddress = new InetSocketAddress(sourceAddress, sourcePort);
        InetSocketAddress remoteSocketAddress = new InetSocketAddress(destinationAddress, destinationPort);

        // The system accepts only IPPROTO_TCP or IPPROTO_UDP here and answers only the active VPN
        // app.
        int uid = connectivityManager.getConnectionOwnerUid(protocol, localSocketAddress, remoteSocketAddress);
        // INVALID_UID means the system found no owner for this connection.
        if (uid == Process.INVALID_UID) {
            VpnLog.warn("connection owner unavailable");
            return null;
        }

        ConnectionOwner connectionOwner = new ConnectionOwner();
        connectionOwner.setUserId(uid);

        PackageManager packageManager = vpnService.getPackageManager();
        // One uid can map to several packages; only the first is used, and a null array, an empty
        // array or a null first entry yields an empty user name.
        String[] packagesArray = packageManager.getPackagesForUid(uid);

        String packageName;
        if (packagesArray != null) {
            if (packagesArray.length != 0) {
                packageName = packagesArray[0];
            } else {
                packageName = "";
            }

            if (packageName == null) {
                packageName = "";
            }
        } else {
            packageName = "";
        }

        connectionOwner.setUserName(packageName);

        return connectionOwner;
    }

    @Override
    public final void sendNotification(
            Notification notification
    ) {
    }

    @Override
    public final boolean useProcFS(
    ) {
        // True exactly on the versions where findConnectionOwner returns null without asking the
        // system.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }
}
