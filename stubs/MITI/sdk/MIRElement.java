// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRElement extends MIRObject {
	public String getDescription() { return str("description"); }
	public void setDescription(String value) { set("description", value); }
	public String getComment() { return str("comment"); }
	public void setComment(String value) { set("comment", value); }
	public String getNativeId() { return str("nativeId"); }
	public void setNativeId(String value) { set("nativeId", value); }
	public String getNativeType() { return str("nativeType"); }
	public void setNativeType(String value) { set("nativeType", value); }
	public String getStereotype() { return str("stereotype"); }
	public void setStereotype(String value) { set("stereotype", value); }
	public String getPhysicalName() { return str("physicalName"); }
	public void setPhysicalName(String value) { set("physicalName", value); }

	/** The nearest model this element is in, itself when it is one. */
	public MIRModel getRootModel() {
		for (MIRObject o = this; o != null; o = o.getParent()) {
			if (o instanceof MIRModel) return (MIRModel) o;
		}
		return null;
	}
}
