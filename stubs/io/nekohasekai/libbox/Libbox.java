// Stand-in for the VPN core library (libbox), which is not part of this build.
package io.nekohasekai.libbox;

public final class Libbox {
    private Libbox() {
    }

    /** A core service for a JSON config; an invalid config throws. */
    public static BoxService newService(String configJson, PlatformInterface platform) throws Exception {
        return new BoxService(configJson, platform);
    }
}
