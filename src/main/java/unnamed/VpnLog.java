/*
 * Writes warning messages to the Android log under one fixed tag.
 */
package unnamed;

import android.util.Log;

public final class VpnLog {
    public static final String TAG = "Pros23Vpn";

    private VpnLog() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }
}
