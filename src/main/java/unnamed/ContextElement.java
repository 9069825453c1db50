package unnamed;

public interface ContextElement {
    ProtoMessage getContext();
}
