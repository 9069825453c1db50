package unnamed;

/** The dispatcher of a job context. */
public class Dispatcher extends DispatcherBase {
}
