// Stand-in for the maker's shared bridge message catalog: the members the bridge calls.
package MITI.messages.MIRModelBridge;

import MITI.messages.Message;
import MITI.util.log.MIRLogger;

public class BLIB {
	/** A value of an enumerated bridge option. */
	public static class EnumValue {
		private final String id;

		EnumValue(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static final EnumValue BP_ENCODING_ENUM_UTF_8 = new EnumValue("UTF-8");
	public static final Message DBG_DEBUG = new Message(MIRLogger.DEBUG, "%s");
	public static final Message ERR_UNABLE_TO_OPEN_INPUT_FILE = new Message(MIRLogger.ERROR, "Unable to open input file '%s': %s");
}
