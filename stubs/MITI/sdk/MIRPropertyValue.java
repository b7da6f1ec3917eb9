// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

/** The value of a user defined property, owned by the element it describes. */
public class MIRPropertyValue extends MIRElement {
	public String getValue() { return str("value"); }
	public void setValue(String value) { set("value", value); }
	public void addPropertyType(MIRPropertyType type) { linkOne("PropertyType", type, "PropertyValue"); }

	public void addTo(MIRElement element) {
		element.own("PropertyValue", this);
	}
}
