// Stand-in for the VPN core library (libbox), which is not part of this build.
package io.nekohasekai.libbox;

/** Sends commands to a running core and tells its handler what changed. */
public final class CommandClient {
    private final BoxService service;
    private final CommandClientHandler handler;

    public CommandClient(BoxService service, CommandClientHandler handler) {
        this.service = service;
        this.handler = handler;
    }

    public void selectOutbound(String group, String tag) throws Exception {
        service.select(group, tag);
        if (handler != null) {
            handler.selectedOutbound(group, tag);
        }
    }

    /** The core's traffic figures since the last status. */
    public StatusMessage status() throws Exception {
        return service.status();
    }
}
