/*
 * Adds one package to a VpnService.Builder as an allowed or a disallowed application, chosen by
 * index; apply does not use name or signature.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.net.VpnService;

/** One per-app builder call: index 0 addAllowedApplication, 1 addDisallowedApplication. */
public final class ReflectiveBuilderCall {
    public final VpnService.Builder builder;
    public final String name;
    public final String signature;
    public final int index;

    public ReflectiveBuilderCall(VpnService.Builder builder, String name, String signature, int index) {
        this.builder = builder;
        this.name = name;
        this.signature = signature;
        this.index = index;
    }

    public void apply(String packageName) throws PackageManager.NameNotFoundException {
        // Any index other than 0 takes the disallowed branch. An unknown package throws
        // NameNotFoundException, which applyAppRouting counts as skipped.
        if (index == 0) {
            builder.addAllowedApplication(packageName);
        } else {
            builder.addDisallowedApplication(packageName);
        }
    }
}
