// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

/** The logical names of the data types. */
public class MIRBaseTypeList {
	public static String getLogicalName(String dataType) {
		return dataType.isEmpty() ? "Undefined" : dataType.substring(0, 1).toUpperCase() + dataType.substring(1).toLowerCase();
	}
}
