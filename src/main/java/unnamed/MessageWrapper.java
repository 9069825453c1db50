/*
 * Holder of a ProtoMessage passed to ContextElementBase; clone delegates to the inherited copy.
 */
package unnamed;

public final class MessageWrapper extends ContextElementBase implements MessageHolder {
	@Override
	public final ProtoMessage getMessage() {
		return message;
	}

	@Override
	public final Object clone() {
		return copy();
	}

	public MessageWrapper(ProtoMessage message) {
		super(message);
	}
}
