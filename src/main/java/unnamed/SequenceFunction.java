package unnamed;

import java.util.Map;
import java.util.function.Function;

/** Mode 0: whether the item is null; mode 1: the package id of an app entry. */
public final class SequenceFunction implements Function<Object, Object> {
    public final int mode;

    public SequenceFunction(int mode) {
        this.mode = mode;
    }

    @Override
    public Object apply(Object item) {
        return mode == 0 ? Boolean.valueOf(item == null) : ((Map) item).get("packageId");
    }
}
