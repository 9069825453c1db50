/*
 * Turns a sequence into a list by delegating to CollectionUtils.toList.
 */
package unnamed;

import java.util.List;

public final class SequenceUtils {
    private SequenceUtils() {
    }

    public static List<Object> toList(Iterable<Object> sequence) {
        return CollectionUtils.toList(sequence);
    }
}
