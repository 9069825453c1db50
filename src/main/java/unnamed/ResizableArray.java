/*
 * Holds indexed objects that grow on writes past the end, while reads past the end return null
 * instead of throwing. The backing AtomicReferenceArray sits in a volatile field and is swapped
 * whole when it grows, so readers see either the old or the new array.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ResizableArray {
    private volatile AtomicReferenceArray<Object> array;

    public ResizableArray(int size) {
        array = new AtomicReferenceArray<Object>(size);

    }

    public final int size() {
        return array.length();
    }

    public final Object get(int index) {
        // The field is read once so the length check and the get use the same array even if set
        // swaps it in between.
        AtomicReferenceArray<Object> array = this.array;
        if (index < array.length()) {
            return array.get(index);
        } else {
            return null;
        }
    }

    public final void set(int index, Entry value) {
        AtomicReferenceArray<Object> array = this.array;
        int length = array.length();

        if (index < length) {
            array.set(index, value);
        } else {
            // New length is double the old one, or index + 1 if that is larger; e.g. length 4 and
            // index 5 gives 8, index 10 gives 11, and length 0 always gives index + 1.
            int newLength = (index + 1 < length * 2) ? length * 2 : index + 1;
            AtomicReferenceArray<Object> newArray = new AtomicReferenceArray<Object>(newLength);

            // Existing entries are copied into the new array before it is published, so the value
            // at index is the only new slot.
            for (int i = 0; i < length; i++) {
                Object element = array.get(i);
                newArray.set(i, element);
            }

            newArray.set(index, value);
            this.array = newArray;
        }
    }
}
