// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

/** A user defined property of one element type, owned by a model. */
public class MIRPropertyType extends MIRElement {
	public short getElementTypeOf() { return val("elementType", (short) 0); }
	public void setElementTypeOf(short value) { set("elementType", value); }
	public String getCategory() { return str("category"); }
	public void setCategory(String value) { set("category", value); }
	public void setDataType(String value) { set("dataType", value); }
	public void setDefaultValue(String value) { set("defaultValue", value); }
}
