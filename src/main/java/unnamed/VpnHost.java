package unnamed;

import android.content.pm.PackageManager;

import ru.evvora.pros23_secure_access.Pros23VpnService;

/** Mode 0: the service's worker (target is the Pros23VpnService); mode 1: the installed-app check of app routing (target is the VpnPlatform). */
public final class VpnHost {
    public final int mode;
    public final Object target;

    public VpnHost(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /** Runs the task on the service's executor. */
    public void submit(Runnable task) {
        ((Pros23VpnService) target).executor.execute(task);
    }

    /** True when the package is installed on the device. */
    public boolean isInstalled(String packageName) {
        try {
            ((VpnPlatform) target).vpnService.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
