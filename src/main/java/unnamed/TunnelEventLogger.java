package unnamed;

import android.content.Context;

import java.util.Locale;

/** Writes the latest tunnel stage into the diagnostics preferences. */
public final class TunnelEventLogger {
    public static final TunnelEventLogger INSTANCE = new TunnelEventLogger();
    public static final String PREFS = "pros23_vpn_diagnostics";
    public static final String STAGE_KEY = "startup_stage";

    private TunnelEventLogger() {
    }

    public void record(Context context, TunnelEvent event) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(STAGE_KEY, event.name().toLowerCase(Locale.ROOT))
                .commit();
    }
}
