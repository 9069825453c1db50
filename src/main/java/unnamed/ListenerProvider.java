/*
 * Exposes an EventListener; EventDispatcher casts activities to this and skips a null listener.
 */
package unnamed;

public interface ListenerProvider {
	EventListener getListener();
}
