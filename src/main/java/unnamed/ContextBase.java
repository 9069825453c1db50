package unnamed;

/** A context made of a job and the dispatcher that runs it. */
public abstract class ContextBase {
    public abstract Job getJob();

    public abstract DispatcherBase getDispatcher();
}
