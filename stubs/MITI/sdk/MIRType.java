// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRType extends MIRElement {
	public String getDataType() { return str("dataType"); }
	public void setDataType(String value) { set("dataType", value); }
	public String getNativeDataType() { return str("nativeDataType"); }
	public void setNativeDataType(String value) { set("nativeDataType", value); }
}
