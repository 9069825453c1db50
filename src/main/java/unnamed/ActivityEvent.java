package unnamed;

/** A lifecycle event of an activity. */
public interface ActivityEvent {
}
