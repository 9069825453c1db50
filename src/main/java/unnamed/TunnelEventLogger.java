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
        stage(context, event.name().toLowerCase(Locale.ROOT));
    }

    /** Stores the stage at once (commit), so it is kept even if the process dies right after. */
    public void stage(Context context, String stage) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(STAGE_KEY, stage).commit();
    }
}
