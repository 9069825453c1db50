package unnamed;

/** A protobuf message; fields it does not know are kept in unknownFields. */
public class ProtoMessage {
    public UnknownFieldSet unknownFields = UnknownFieldSet.EMPTY;
}
