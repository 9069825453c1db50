package unnamed;

import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The Sidecar state can expose its data either as a public field or through accessors. A missing
 * field raises NoSuchFieldError when the code runs, so each helper tries the field first and then
 * falls back to reflection.
 */
public abstract class SidecarCompat {

    /** Works as {@link SidecarDeviceState#getPosture()} without linking to that API directly. */
    public static int readPosture(SidecarDeviceState state) {
        try {
            return state.posture;
        } catch (NoSuchFieldError ignore) {
            // no op
        }
        try {
            Method method = SidecarDeviceState.class.getMethod("getPosture");
            return (int) method.invoke(state);
        } catch (NoSuchMethodException ignore) {
            // no op
        } catch (IllegalAccessException ignore) {
            // no op
        } catch (InvocationTargetException ignore) {
            // no op
        }
        // 0 is returned when neither form is present or the accessor throws.
        return 0;
    }

    /** Works as {@link SidecarDeviceState#setPosture(int)} without linking to that API directly. */
    public static void writePosture(SidecarDeviceState state, int posture) {
        try {
            state.posture = posture;
            return;
        } catch (NoSuchFieldError ignore) {
            // no op
        }
        // If neither the field nor setPosture exists, the write is silently dropped.
        try {
            Method method = SidecarDeviceState.class.getMethod("setPosture", int.class);
            method.invoke(state, posture);
            return;
        } catch (NoSuchMethodException ignore) {
            // no op
        } catch (IllegalAccessException ignore) {
            // no op
        } catch (InvocationTargetException ignore) {
            // no op
        }
    }

    /** Returns the device posture; values outside 0..4 become 0. */
    public static int normalizePosture(SidecarDeviceState state) {
        // Values outside the range, such as 7 or -1, become 0, the same value readPosture returns
        // on failure.
        int posture = readPosture(state);
        if (posture >= 0 && posture <= 4) {
            return posture;
        }
        return 0;
    }

    /**
     * Works as {@link SidecarWindowLayoutInfo#getDisplayFeatures()} without linking to that API directly.
     */
    public static List readDisplayFeatures(
            SidecarWindowLayoutInfo windowLayoutInfo
    ) {
        List displayFeatures;
        try {
            displayFeatures = windowLayoutInfo.displayFeatures;
        } catch (NoSuchFieldError ignore) {
            // Reflection failures and a null field value both yield EmptyList.INSTANCE instead of
            // null.
            try {
                Method method = SidecarWindowLayoutInfo.class.getMethod("getDisplayFeatures");
                return (List) method.invoke(windowLayoutInfo);
            } catch (NoSuchMethodException ignored) {
                // no op
            } catch (IllegalAccessException ignored) {
                // no op
            } catch (InvocationTargetException ignored) {
                // no op
            }
            return EmptyList.INSTANCE;
        }
        if (displayFeatures != null) {
            return displayFeatures;
        }
        return EmptyList.INSTANCE;
    }
}
