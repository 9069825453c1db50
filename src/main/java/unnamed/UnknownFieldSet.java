/*
 * Appends (tag, value) pairs into two parallel arrays that grow together; count tells how many
 * slots are filled.
 */
package unnamed;

import java.util.Arrays;

/** Unknown protobuf fields as (tag, value) pairs in the order they were read. */
public final class UnknownFieldSet {
    /**
     * EMPTY is immutable, so addField on it throws; create() gives a fresh mutable set.
     */
    public static final UnknownFieldSet EMPTY = new UnknownFieldSet(false);

    public boolean isMutable;
    int count;
    int[] tags = new int[0];
    Object[] values = new Object[0];

    private UnknownFieldSet(boolean isMutable) {
        this.isMutable = isMutable;
    }

    public static UnknownFieldSet create() {
        return new UnknownFieldSet(true);
    }

    public void addField(int tag, Object value) {
        if (!isMutable) {
            throw new UnsupportedOperationException("Unknown field set is immutable");
        }
        if (count == tags.length) {
            // Capacity starts at 8 and then doubles when full: 0, 8, 16, 32.
            int capacity = Math.max(8, count * 2);
            tags = Arrays.copyOf(tags, capacity);
            values = Arrays.copyOf(values, capacity);
        }
        tags[count] = tag;
        values[count] = value;
        count++;
    }
}
