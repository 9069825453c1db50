package unnamed;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.function.Function;

import ru.evvora.pros23_secure_access.MainActivity;

/**
 * A reply chosen by mode: 0 answers refreshPings (and keeps the latencies), 1 answers disconnect,
 * 2 answers selectOutbound; target is the MethodResult. Mode 3 maps a launcher ResolveInfo to an
 * app entry; target is the PackageManager.
 */
public final class ReplyAction implements Function<Object, Object> {
    public final MainActivity activity;
    public final Object target;
    public final int mode;

    public ReplyAction(MainActivity activity, Object target, int mode) {
        this.activity = activity;
        this.target = target;
        this.mode = mode;
    }

    /** Answers the call with the value; runs on the main thread. */
    public void accept(Object value) {
        MethodResult result = (MethodResult) target;
        switch (mode) {
            case 0:
                synchronized (TunnelState.lock) {
                    TunnelState.nodeLatencyMs = (Map) value;
                }
                result.success(value);
                return;
            case 1:
                result.success(null);
                return;
            case 2:
                result.success((Boolean) value);
                return;
            default:
                throw new IllegalStateException("mode " + mode + " gives no reply");
        }
    }

    /** Delivers the outcome on the main thread; callable from any thread. */
    public void complete(boolean success) {
        new Handler(Looper.getMainLooper()).post(() -> accept(Boolean.valueOf(success)));
    }

    /** Mode 3: the app entry {packageId, label} of a launcher activity, or null for a refused id. */
    @Override
    public Object apply(Object item) {
        if (mode != 3) {
            throw new IllegalStateException("mode " + mode + " maps nothing");
        }
        ResolveInfo resolveInfo = (ResolveInfo) item;
        String packageId = resolveInfo.activityInfo != null ? resolveInfo.activityInfo.packageName : null;
        if (packageId == null || !RoutingConfig.packageIdFilter.matches(packageId)) {
            return null;
        }
        String label = String.valueOf(resolveInfo.loadLabel((PackageManager) target));
        return MapUtils.mapOf(new Entry[]{new Entry("packageId", packageId), new Entry("label", label)});
    }
}
