package unnamed;

/** What a ByteSink answers a session through. */
public interface ResponseCallback {
}
