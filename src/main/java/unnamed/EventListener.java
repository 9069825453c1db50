/*
 * Receives each ActivityEvent passed to it through a single callback method.
 */
package unnamed;

public interface EventListener {
    void onEvent(ActivityEvent event);
}
