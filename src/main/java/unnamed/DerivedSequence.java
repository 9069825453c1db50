package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * A sequence made from another by mode: 0 keeps the first item of each key (fn a Function),
 * 1 sorts (fn a Comparator), 2 maps each item (fn a Function).
 */
public final class DerivedSequence implements Iterable<Object> {
    public final Iterable<Object> source;
    public final Object fn;
    public final int mode;

    public DerivedSequence(Iterable<Object> source, Object fn, int mode) {
        this.source = source;
        this.fn = fn;
        this.mode = mode;
    }

    @Override
    public Iterator<Object> iterator() {
        List<Object> items = new ArrayList<>();
        Set<Object> keys = new HashSet<>();
        for (Object item : source) {
            if (mode == 2) {
                items.add(((Function<Object, Object>) fn).apply(item));
            } else if (mode == 1 || keys.add(((Function<Object, Object>) fn).apply(item))) {
                items.add(item);
            }
        }
        if (mode == 1) {
            items.sort((Comparator<Object>) fn);
        }
        return items.iterator();
    }
}
