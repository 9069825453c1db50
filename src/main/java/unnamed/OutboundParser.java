/*
 * Extracts proxy nodes from a JSON document with an "outbounds" array. An entry is kept only when
 * its tag fully matches pros23-node-N, where N is a positive integer without leading zeros, its
 * server is non-blank and its port is 1 to 65535. The result is then reduced to one node per port,
 * keeping the first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class OutboundParser {
	public static final PackageFilter NODE_TAG_PATTERN = new PackageFilter(
		"^pros23-node-([1-9][0-9]*)$"
	);
	public static final AtomicBoolean running = new AtomicBoolean(false);
	public static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static ArrayList parseOutbounds(String outboundsJson) throws JSONException {
		// A missing "outbounds" key or invalid JSON throws JSONException.
		JSONArray outboundsArray = (new JSONObject(outboundsJson)).getJSONArray("outbounds");
		ArrayList nodes = new ArrayList();
		int i = 0;

		for (int count = outboundsArray.length(); i < count; i++) {
			JSONObject outbound = outboundsArray.optJSONObject(i);
			// Array elements that are not objects give null and are skipped.
			if (outbound != null) {
				String tag = outbound.optString("tag");
				// The whole tag has to match the pattern
				Matcher matcher = OutboundParser.NODE_TAG_PATTERN.pattern.matcher(tag);
				RegexMatch matchResult;
				if (!matcher.matches()) {
					matchResult = null;
				} else {
					matchResult = new RegexMatch(matcher, tag);
				}
				if (matchResult != null) {
					String server = outbound.optString("server");
					// A missing or non-numeric port gives 0 and fails the range check.
					int port = outbound.optInt("server_port");
					if (!StringUtils.isBlank(server) && port >= 1 && port < 65536) {
						if (matchResult.groupValues == null) {
							matchResult.groupValues = new GroupValues(matchResult);
						}
						GroupValues groupValues = matchResult.groupValues;
						String nodeTag = "pros23-node-" + groupValues.get(1);
						nodes.add(new OutboundNode(port, nodeTag, server));
					}
				}
			}
		}

		HashSet seenPorts = new HashSet();
		ArrayList uniqueNodes = new ArrayList();
		int size = nodes.size();

		for (int index = 0; index < size; index++) {
			Object node = nodes.get(index);
			// Example: node-1 and node-2 both on port 443 leave only node-1.
			if (seenPorts.add(((OutboundNode) node).port)) {
				uniqueNodes.add(node);
			}
		}

		return uniqueNodes;
	}
}
