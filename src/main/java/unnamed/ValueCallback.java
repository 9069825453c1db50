package unnamed;

/** Base type of callbacks that take a value. */
public interface ValueCallback {
}
