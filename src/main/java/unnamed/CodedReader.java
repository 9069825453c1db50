package unnamed;

import java.util.Arrays;

/** Reads protobuf wire values from a byte array. */
public final class CodedReader {
    private final byte[] buffer;
    private int position;

    public CodedReader(byte[] buffer) {
        this.buffer = buffer;
    }

    public boolean isAtEnd() {
        return position == buffer.length;
    }

    public long readVarint64() throws InvalidProtocolException {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            byte b = readByte();
            result |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                return result;
            }
        }
        throw new InvalidProtocolException("CodedInputStream encountered a malformed varint.");
    }

    public long readFixed64() throws InvalidProtocolException {
        return (readFixed32() & 0xFFFFFFFFL) | ((long) readFixed32() << 32);
    }

    public int readFixed32() throws InvalidProtocolException {
        byte[] b = readRawBytes(4);
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    public byte[] readRawBytes(int size) throws InvalidProtocolException {
        if (size < 0) {
            throw new InvalidProtocolException("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
        }
        if (size > buffer.length - position) {
            throw truncated();
        }
        position += size;
        return Arrays.copyOfRange(buffer, position - size, position);
    }

    private byte readByte() throws InvalidProtocolException {
        if (position == buffer.length) {
            throw truncated();
        }
        return buffer[position++];
    }

    private static InvalidProtocolException truncated() {
        return new InvalidProtocolException("While parsing a protocol message, the input ended unexpectedly in the middle of a field.");
    }
}
