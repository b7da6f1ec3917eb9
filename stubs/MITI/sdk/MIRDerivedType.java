// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRDerivedType extends MIRType {
	public int getLength() { return val("length", 0); }
	public void setLength(int value) { set("length", value); }
	public int getScale() { return val("scale", 0); }
	public void setScale(int value) { set("scale", value); }
	public void addDerivedFromConcreteType(MIRBaseType type) { linkOne("DerivedFromConcreteType", type, "DerivedType"); }
	public MIRSet<MIRFeature> getTypedFeatures() { return linked("TypedFeature"); }
	public MIRBaseType getDerivedFromConcreteType() { return linkedOne("DerivedFromConcreteType"); }
}
