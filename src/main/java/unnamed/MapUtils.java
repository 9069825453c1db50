package unnamed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapUtils {
    private MapUtils() {
    }

    /** A map of the pairs in their order; a repeated key keeps its first place and last value. */
    public static Map mapOf(Entry[] entries) {
        Map map = new LinkedHashMap(mapCapacity(entries.length));
        for (Entry entry : entries) {
            map.put(entry.first, entry.second);
        }
        return map;
    }

    /** The hash capacity that holds the given number of entries without rehashing. */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) return expectedSize;
        if (expectedSize < 3) return expectedSize + 1;
        if (expectedSize < (1 << 30)) return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }

    public static int capacityFor(Collection collection) {
        return mapCapacity(collection.size());
    }

    /** The value of a key that must be present. */
    public static <K, V> V get(Map<K, V> map, K key) {
        V value = map.get(key);
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }
}
