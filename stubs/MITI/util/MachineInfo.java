// Stand-in for the maker's utility library: facts of the machine.
package MITI.util;

public class MachineInfo {
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
