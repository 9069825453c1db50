package unnamed;

/** Tunnel stages kept as the diagnostics' startup stage. */
public enum TunnelEvent {
    TUN_OPEN_ENTERED,
    TUN_ESTABLISHED,
    PROTECT_ATTEMPTED,
    PROTECT_SUCCEEDED,
    PROTECT_FAILED
}
