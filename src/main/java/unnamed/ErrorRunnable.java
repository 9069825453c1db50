package unnamed;

/** Answers a reply's call with a measurement error; posted to the main thread. */
public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final ReplyAction reply;

    public ErrorRunnable(int kind, ReplyAction reply) {
        this.kind = kind;
        this.reply = reply;
    }

    @Override
    public void run() {
        ((MethodResult) reply.target).error("measurement_failed", "Latency measurement failed", null);
    }
}
