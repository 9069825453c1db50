package unnamed;

/** A connection state, such as ActiveState. */
public interface ConnectionState {
}
