package unnamed;

/** Holds a message, read as its message (MessageWrapper) or its context (SharedContext); copies keep the holder's kind. */
public abstract class ContextElementBase implements Cloneable {
    public final ProtoMessage message;
    public final ProtoMessage context;

    protected ContextElementBase(ProtoMessage message) {
        this.message = message;
        this.context = message;
    }

    /** A new holder of this one's class over the same message. */
    public final ContextElementBase copy() {
        try {
            return (ContextElementBase) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public final ContextElementBase copyElement() {
        return copy();
    }
}
