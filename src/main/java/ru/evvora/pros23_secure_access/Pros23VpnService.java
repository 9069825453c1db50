package ru.evvora.pros23_secure_access;

import android.net.VpnService;

import io.nekohasekai.libbox.CommandClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.OutboundParser;
import unnamed.PackageFilter;

/** SKELETON written by the lead: the service helper fills in the rest. */
public final class Pros23VpnService extends VpnService {
    public static final PackageFilter nodeNamePattern = OutboundParser.NODE_TAG_PATTERN;
    public static volatile Pros23VpnService instance;

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile CommandClient commandClient;
}
