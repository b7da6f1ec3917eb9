// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRParameterDefinition extends MIRElement {
	public String getValue() { return str("value"); }
	public void setValue(String value) { set("value", value); }
}
