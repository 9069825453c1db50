/*
 * Fills a new array of the requested length from one SecureRandom shared by every call; size zero
 * gives an empty array.
 */
package unnamed;

import java.security.SecureRandom;

/** Random bytes from one shared SecureRandom. */
public final class RandomBytes {
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomBytes() {
    }

    public static byte[] generate(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
