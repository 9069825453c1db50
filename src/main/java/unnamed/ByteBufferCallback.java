package unnamed;

import java.nio.ByteBuffer;

public interface ByteBufferCallback {
    void onReply(ByteBuffer data);
}
