package unnamed;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/** API 33 calls: the quick settings tile prompt and the launcher query flags. */
public final class PackageFlags {
    private PackageFlags() {
    }

    /** Asks the system to offer the tile to the user; the answer goes to callback on executor. */
    public static void requestAddTileService(StatusBarManager manager, ComponentName tile, Icon icon,
            Executor executor, Consumer<Integer> callback) {
        manager.requestAddTileService(tile, "VPN", icon, executor, callback);
    }

    /** MATCH_ALL (0x20000), as the flags object queryIntentActivities takes on API 33+. */
    public static PackageManager.ResolveInfoFlags launcherQueryFlags() {
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL);
    }
}
