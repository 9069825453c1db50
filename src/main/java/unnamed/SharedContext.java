/*
 * Context element that wraps a ProtoMessage. getContext returns that message, and clone delegates
 * to the base class's copyElement.
 */
package unnamed;

public final class SharedContext extends ContextElementBase implements ContextElement {
    @Override
    public final ProtoMessage getContext() {
        return context;
    }

    @Override
    public final Object clone() {
        return copyElement();
    }

    public SharedContext(ProtoMessage message) {
        super(message);
    }
}
