/*
 * Reads the per-app routing choice from private preferences once, at construction, and rewrites a
 * JSON core config so that its tun inbounds carry that choice. The constructor normalizes the
 * saved values, and applyTo then works only from them and the config string it is given.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The saved per-app routing (prefs pros23_vpn_application_routing), applied to a core config. */
public final class VpnSettings {
    public final boolean enabled;
    public final boolean includeSelected;
    public final List<String> selectedPackageIds;

    public VpnSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pros23_vpn_application_routing", Context.MODE_PRIVATE);
        enabled = prefs.getBoolean("enabled", true);
        // Any mode other than include_selected, including a missing one, means exclude.
        includeSelected = "include_selected".equals(prefs.getString("mode", "exclude_selected"));
        TreeSet<String> ids = new TreeSet<>();
        for (String id : prefs.getStringSet("selected_package_ids", EmptySets.INSTANCE)) {
            // Ids failing packageIdFilter are dropped, and the TreeSet sorts the rest, so
            // {org.b.app, com.a.app} is kept as [com.a.app, org.b.app].
            if (RoutingConfig.packageIdFilter.matches(id)) ids.add(id);
        }
        selectedPackageIds = new ArrayList<>(ids);
    }

    /**
     * The config with each tun inbound's app lists replaced by the selection: include_package for
     * include_selected, exclude_package otherwise. Disabled leaves the config as it is.
     */
    public String applyTo(String config) throws JSONException {
        if (!enabled) return config;
        JSONObject root = new JSONObject(config);
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound == null || !"tun".equals(inbound.optString("type"))) continue;
            // The opposite list is removed so an inbound never keeps both; in exclude mode, an
            // inbound holding include_package [com.example.kept] ends with only exclude_package.
            inbound.remove(includeSelected ? "exclude_package" : "include_package");
            inbound.put(includeSelected ? "include_package" : "exclude_package", new JSONArray(selectedPackageIds));
        }
        return root.toString();
    }
}
