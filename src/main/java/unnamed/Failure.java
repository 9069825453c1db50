package unnamed;

/** Marks a failed result in place of a value; holds the cause. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
