package unnamed;

import java.util.Map;

/** Hands the results to a reply; posted to the main thread. */
public final class ReplyRunnable implements Runnable {
    public final int kind;
    public final ReplyAction reply;
    public final Map results;

    public ReplyRunnable(int kind, ReplyAction reply, Map results) {
        this.kind = kind;
        this.reply = reply;
        this.results = results;
    }

    @Override
    public void run() {
        reply.accept(results);
    }
}
