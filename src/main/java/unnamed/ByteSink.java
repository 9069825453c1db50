/*
 * Declares writing byte frames to a sink id, optionally with callback, and responding to sessions.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ByteSink {

  void writeWithCallback(String sinkId, ByteBuffer frame, ByteBufferCallback callback);

  void write(String sinkId, ByteBuffer frame);

  void respond(String sessionId, ResponseCallback callback);
}
