// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRDelimitedFileDescriptor extends MIRFlatFileDescriptor {
	public void setDelimiter(String value) { set("delimiter", value); }
}
