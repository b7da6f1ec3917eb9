// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

import java.time.Instant;

/** A point in time, or NONE. */
public class MIRDate {
	public static final MIRDate NONE = new MIRDate(-1);
	private final long time;

	public MIRDate(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return time < 0 ? "" : Instant.ofEpochMilli(time).toString();
	}
}
