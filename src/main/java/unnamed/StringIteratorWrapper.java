/*
 * Forwards hasNext and next to the public delegate iterator, which must be set before either is
 * called, and rejects remove with UnsupportedOperationException.
 */
package unnamed;

import java.util.Iterator;

public final class StringIteratorWrapper implements Iterator<String> {

    public Iterator<String> delegate;

    @Override
    public final boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public final String next() {
        return delegate.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
