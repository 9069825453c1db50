/*
 * Turns a framework reply buffer into a handled flag for ReplyReceiver: a nonzero first byte means
 * handled, and a null or zero-capacity buffer yields false.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

public final class KeyEmbedderReplyHandler implements ByteBufferCallback {
	public final ReplyReceiver replyReceiver;

	public KeyEmbedderReplyHandler(ReplyReceiver responder) {
		this.replyReceiver = responder;
	}

	@Override
	public final void onReply(ByteBuffer data) {
		Boolean handled = false;
		if (data != null) {
			// Rewinding reads the first byte even if the buffer position was already advanced.
			data.rewind();
			if (data.capacity() != 0) {
				handled = data.get() != 0;
			}
		} else {
			Log.w(
				"KeyEmbedderResponder",
				"A null reply was received when sending a key event to the framework."
			);
		}
		this.replyReceiver.receive(handled);
	}
}
