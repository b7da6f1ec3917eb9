// Stand-in for the host's message mechanism: one message of a catalog, with its level and its text.
package MITI.messages;

import MITI.util.log.MIRLogger;

public class Message {
	private final int level;
	private final String text;

	public Message(int level, String text) {
		this.level = level;
		this.text = text;
	}

	/** The text with its arguments in place (String.format placeholders). */
	public String getMessage(Object... args) {
		return String.format(text, args);
	}

	public void log(Object... args) {
		MIRLogger.getLogger().log(level, getMessage(args), null);
	}

	public void log(Throwable cause, Object... args) {
		MIRLogger.getLogger().log(level, getMessage(args), cause);
	}
}
