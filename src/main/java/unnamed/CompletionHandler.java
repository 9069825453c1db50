package unnamed;

public interface CompletionHandler {
    void onFailure(Throwable cause);
}
