/*
 * Completion handler that passes a failure's cause to a callback supplied by the caller and
 * ignores the callback's return value. toString gives the callback's class name and this handler's
 * hex address for debugging.
 */
package unnamed;

public final class UserSuppliedCompletionHandler implements CompletionHandler {
    public final CompletionCallback callback;

    public UserSuppliedCompletionHandler(CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onFailure(Throwable cause) {
        callback.accept(cause);
    }

    @Override
    public final String toString() {
        return "InternalCompletionHandler.UserSupplied[" + callback.getClass().getSimpleName() + "@" + DebugStrings.hexAddress(this) + "]";
    }
}
