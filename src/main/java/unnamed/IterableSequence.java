/*
 * Wraps any Iterable as an Iterable of Object by handing out the source's own iterator with an
 * unchecked cast, so removal and concurrent-change behaviour are the source's.
 */
package unnamed;

import java.util.Iterator;

/** A sequence over the items of an Iterable. */
public final class IterableSequence implements Iterable<Object> {
    public final int kind;
    public final Iterable<?> source;

    public IterableSequence(int kind, Iterable<?> source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator<Object> iterator() {
        return (Iterator<Object>) source.iterator();
    }
}
