package unnamed;

/** Base type of the dispatcher a context names. */
public abstract class DispatcherBase {
}
