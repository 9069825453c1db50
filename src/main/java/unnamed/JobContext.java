/*
 * Context element pairing a dispatcher with a job, both fixed at construction and returned as they
 * are by their getters.
 */
package unnamed;

public final class JobContext extends ContextBase {
    public final Dispatcher dispatcher;
    public final Job job;

    public JobContext(Dispatcher dispatcher, Job job) {
        this.dispatcher = dispatcher;
        this.job = job;
    }

    @Override
    public final Job getJob() {
        return job;
    }

    @Override
    public final DispatcherBase getDispatcher() {
        return dispatcher;
    }
}
