package unnamed;

/** Thrown when a switch meets a value none of its branches covers. */
public final class UnexpectedBranchException extends RuntimeException {
    public UnexpectedBranchException() {
        super("unexpected branch");
    }
}
