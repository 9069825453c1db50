package unnamed;

import android.net.Network;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Times a TCP connect to a node through the given network; gives the milliseconds, throws on failure. */
public final class ProbeTask implements Callable<Integer> {
    public final Network network;
    public final OutboundNode node;

    public ProbeTask(Network network, OutboundNode node) {
        this.network = network;
        this.node = node;
    }

    @Override
    public Integer call() throws Exception {
        try (Socket socket = network.getSocketFactory().createSocket()) {
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(node.server, node.port), 5000);
            return (int) ((System.nanoTime() - start) / 1_000_000L);
        }
    }
}
