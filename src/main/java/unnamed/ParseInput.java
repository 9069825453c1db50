package unnamed;

import com.google.protobuf.ByteString;

/** Protobuf parse position: the tag last read and the reader for the field that follows. */
public final class ParseInput {
    public int tag;
    public final CodedReader reader;

    public ParseInput(CodedReader reader) {
        this.reader = reader;
    }

    /** Reads the next tag; Integer.MAX_VALUE at the end of the input. */
    public int readTag() throws InvalidProtocolException {
        if (reader.isAtEnd()) {
            tag = Integer.MAX_VALUE;
        } else {
            tag = (int) reader.readVarint64();
            if (tag >>> 3 == 0) {
                throw new InvalidProtocolException("Protocol message contained an invalid tag (zero).");
            }
        }
        return tag;
    }

    public void expectWireType(int wireType) throws InvalidProtocolException {
        if ((tag & 7) != wireType) {
            throw InvalidProtocolException.invalidWireType();
        }
    }

    /** A length-delimited field: a varint length, then that many bytes. */
    public ByteString readBytes() throws InvalidProtocolException {
        expectWireType(2);
        return ByteString.copyFrom(reader.readRawBytes((int) reader.readVarint64()));
    }
}
