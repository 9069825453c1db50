package unnamed;

import java.util.function.Supplier;

/** A value computed once from its supplier, on first use. */
public final class ContextProvider {
    private Supplier<?> supplier;
    private Object value;

    public ContextProvider(Supplier<?> supplier) {
        this.supplier = supplier;
    }

    public synchronized Object get() {
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
