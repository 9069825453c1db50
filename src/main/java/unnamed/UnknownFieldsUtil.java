/*
 * Collects protobuf fields that a message doesn't recognize. getUnknownFields gives a message its
 * own mutable set in place of the shared EMPTY instance. parseUnknownField reads one field
 * according to the current tag's wire type, recursing for groups, and stores it under a tag
 * rebuilt from the field number and wire type.
 */
package unnamed;

import com.google.protobuf.ByteString;

import java.io.IOException;

public final class UnknownFieldsUtil {
	public static UnknownFieldSet getUnknownFields(Object message) {
		ProtoMessage protoMessage = (ProtoMessage) message;
		UnknownFieldSet unknownFields = protoMessage.unknownFields;
		// Identity comparison: only the shared EMPTY instance is replaced, so it is never written
		// to.
		if (unknownFields == UnknownFieldSet.EMPTY) {
			unknownFields = UnknownFieldSet.create();
			protoMessage.unknownFields = unknownFields;
		}

		return unknownFields;
	}

	public static boolean parseUnknownField(Object unknownFields, ParseInput input) throws IOException {
		int tag = input.tag;
		CodedReader reader = input.reader;
		// Example: tag 26 gives field 3 and wire type 2, a length-delimited value.
		int fieldNumber = tag >>> 3;
		int tagWireType = tag & 7;

		boolean result;
		parse:
		{
			switch (tagWireType) {
				case 0:
					input.expectWireType(0);
					long varint = reader.readVarint64();
					((UnknownFieldSet) unknownFields).addField(fieldNumber << 3, varint);
					result = true;
					break parse;
				case 1:
					input.expectWireType(1);
					long fixed64 = reader.readFixed64();
					((UnknownFieldSet) unknownFields).addField(fieldNumber << 3 | 1, fixed64);
					result = true;
					break parse;
				case 2:
					ByteString bytes = input.readBytes();
					((UnknownFieldSet) unknownFields).addField(fieldNumber << 3 | 2, bytes);
					result = true;
					break parse;
				case 3:
					UnknownFieldSet group = UnknownFieldSet.create();
					int startTag = fieldNumber << 3;
					int endGroupTag = startTag | 4;

					// Read the group's fields until its end-group tag is reached
					while (input.readTag() != Integer.MAX_VALUE && parseUnknownField(group, input)) {
					}

					// For field 5 the start tag is 43, so the end-group tag must be 44.
					if (endGroupTag != input.tag) {
						throw new InvalidProtocolException("Protocol message end-group tag did not match expected tag.");
					}

					group.isMutable = false;
					((UnknownFieldSet) unknownFields).addField(startTag | 3, group);
					result = true;
					break parse;
				case 4:
					// End-group tag: returning false tells the enclosing group loop to stop.
					result = false;
					break parse;
				case 5:
					input.expectWireType(5);
					int fixed32 = reader.readFixed32();
					((UnknownFieldSet) unknownFields).addField(fieldNumber << 3 | 5, fixed32);
					result = true;
					break parse;
				default:
					throw InvalidProtocolException.invalidWireType();
			}
		}

		return result;
	}
}
