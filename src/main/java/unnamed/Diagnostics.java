package unnamed;

import android.util.Log;

import java.io.File;

/** Log lines of the update job. */
public final class Diagnostics {
    private static final String TAG = "Pros23Update";

    private Diagnostics() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void errorFor(File file, String prefix) {
        Log.e(TAG, Texts.concat(prefix, file.getPath()));
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
