/*
 * Keeps the items of source, in source order, whose predicate result equals sendWhen, and collects
 * them anew on each iterator() call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/** The items of a sequence whose predicate result equals sendWhen. */
public final class FilteringSequence implements Iterable<Object> {
    public final Iterable<Object> source;
    public final boolean sendWhen;
    public final Function<Object, Object> predicate;

    public FilteringSequence(Iterable<Object> source, boolean sendWhen, Function<Object, Object> predicate) {
        this.source = source;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator<Object> iterator() {
        // The whole source is walked when iterator() is called, so a later change to source is not
        // seen by an iterator already handed out.
        List<Object> items = new ArrayList<>();
        for (Object item : source) {
            // Only a Boolean equal to sendWhen matches, so a null or non-Boolean predicate result
            // drops the item.
            if (Boolean.valueOf(sendWhen).equals(predicate.apply(item))) {
                items.add(item);
            }
        }
        return items.iterator();
    }
}
