package unnamed;

/** A unit of work a context belongs to. */
public interface Job {
}
