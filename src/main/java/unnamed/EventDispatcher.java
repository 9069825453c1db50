/*
 * Forwards an activity event to the listener of an activity that implements ListenerProvider; a
 * null event throws, and other activities or a null listener drop the event.
 */
package unnamed;

import android.app.Activity;

public abstract class EventDispatcher {
	public static void dispatchEvent(Activity activity, ActivityEvent event) {
		if (event == null) {
			throw new NullPointerException();
		} else {
			if (activity instanceof ListenerProvider) {
				final EventListener listener = ((ListenerProvider) activity).getListener();
				if (listener != null) {
					listener.onEvent(event);
				}
			}
		}
	}
}
