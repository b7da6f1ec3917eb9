// Stand-in for the host's bridge options: values by option key.
package MITI.bridges.javabridge;

import java.util.HashMap;
import java.util.Map;

public class BridgeOptions {
	private final Map<String, String> values = new HashMap<>();

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	/** The option's value, "" when it is not given. */
	public String getValue(String key) {
		return values.getOrDefault(key, "");
	}

	public boolean hasOption(String key) {
		return values.containsKey(key);
	}

	public boolean hasValue(String key) {
		return !getValue(key).isEmpty();
	}
}
