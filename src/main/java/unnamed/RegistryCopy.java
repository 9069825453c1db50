/*
 * Snapshots a RegistryBuilder's four maps into new HashMaps, so later additions to the builder
 * don't appear here; keys and values stay shared.
 */
package unnamed;

import java.util.HashMap;

public final class RegistryCopy {
	public final HashMap firstMap;
	public final HashMap secondMap;
	public final HashMap thirdMap;
	public final HashMap fourthMap;

	public RegistryCopy(RegistryBuilder builder) {
		this.firstMap = new HashMap(builder.firstMap);
		this.secondMap = new HashMap(builder.secondMap);
		this.thirdMap = new HashMap(builder.thirdMap);
		this.fourthMap = new HashMap(builder.fourthMap);
	}
}
