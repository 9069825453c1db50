/*
 * Callback that takes one value and returns an object, used as a ValueCallback.
 */
package unnamed;

public interface CompletionCallback extends ValueCallback {
    Object accept(Object result);
}
