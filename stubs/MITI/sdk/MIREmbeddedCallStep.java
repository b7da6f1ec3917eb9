// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIREmbeddedCallStep extends MIRActivityStep {
	public void setDisabled(boolean value) { set("disabled", value); }
}
