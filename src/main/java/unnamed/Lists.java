/*
 * Copies a collection into a new ArrayList that can be changed without touching the source.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Lists {
    private Lists() {
    }

    public static <T> List<T> copyOf(Collection<T> collection) {
        return new ArrayList<>(collection);
    }
}
