// Stand-in for the host's logger: writes each message at or under the global level to standard error.
package MITI.util.log;

public class MIRLogger {
	public static final int ERROR = 1, WARNING = 2, INFO = 3, STATUS = 4, DEBUG = 5, TRACE = 6;
	private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO", "STATUS", "DEBUG", "TRACE" };
	private static final MIRLogger LOGGER = new MIRLogger();
	private static int globalLevel = INFO;

	public static MIRLogger getLogger() {
		return LOGGER;
	}

	public static int getGlobalLevel() {
		return globalLevel;
	}

	public static void setGlobalLevel(int level) {
		globalLevel = level;
	}

	public void log(int level, String message, Throwable cause) {
		if (level > globalLevel) return;
		System.err.println(LEVELS[Math.min(level, TRACE)] + ": " + message);
		if (cause != null) System.err.println("  " + cause);
	}
}
