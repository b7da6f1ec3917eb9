// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

/** The sort order of an attribute, owned by that attribute. */
public class MIRTransformationSortItem extends MIRElement {
	public int getPosition() { return val("position", 0); }
	public void setPosition(int value) { set("position", value); }
	public void setAscending(boolean value) { set("ascending", value); }
	public void addTransformationDataAttribute(MIRTransformationDataAttribute attribute) { attribute.own("TransformationSortItem", this); }
}
