// Stand-in for the host's model exception.
package MITI;

public class MIRException extends Exception {
	public MIRException(String message) {
		super(message);
	}

	public MIRException(Throwable cause) {
		super(cause);
	}
}
