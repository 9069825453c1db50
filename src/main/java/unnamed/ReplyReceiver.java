/*
 * Takes a single Boolean reply telling whether something was handled.
 */
package unnamed;

public interface ReplyReceiver {
    void receive(Boolean handled);
}
