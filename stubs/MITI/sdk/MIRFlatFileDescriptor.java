// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRFlatFileDescriptor extends MIRElement {
	public void setCodePage(String value) { set("codePage", value); }
	public void setFirstRowsToSkip(int value) { set("firstRowsToSkip", value); }
}
