// Stand-in for the host's import statistics: counts what was imported, by model and element type, as CSV.
package MITI.statistics;

import java.util.Map;
import java.util.TreeMap;

public class Statistics {
	private final String header;
	private final Map<String, Integer> counters = new TreeMap<>();

	public Statistics(String bridgeId, String bridgeName, String modelName) {
		header = String.join(",", bridgeId, bridgeName, modelName);
	}

	public void incCounter(String path, String modelName, String modelNativeType, short modelType, String nativeType, short type,
			String detail, String extra, int count) {
		String key = String.join(",", modelNativeType, String.valueOf(modelType), nativeType, String.valueOf(type));
		counters.merge(key, count, Integer::sum);
	}

	public String printCsv() {
		StringBuilder csv = new StringBuilder(header).append("\nModelNativeType,ModelType,NativeType,Type,Count\n");
		counters.forEach((key, count) -> csv.append(key).append(',').append(count).append('\n'));
		return csv.toString();
	}
}
