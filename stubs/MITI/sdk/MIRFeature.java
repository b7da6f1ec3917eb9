// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRFeature extends MIRElement {
	public short getPosition() { return val("position", (short) 0); }
	public void setPosition(short value) { set("position", value); }
	public int getObjectId() { return val("objectId", 0); }
	public void setObjectId(int value) { set("objectId", value); }
	public void setLineageOption(int value) { set("lineageOption", value); }
	public void addType(MIRType type) { linkOne("Type", type, "TypedFeature"); }
	public MIRType getType() { return linkedOne("Type"); }
	public MIRFeatureMap getDestinationOfFeatureMap() { return linkedOne("DestinationOfFeatureMap"); }
	public MIRSet<MIRFeatureMap> getSourceOfFeatureMaps() { return linked("SourceOfFeatureMap"); }
	public int getSourceOfFeatureMapCount() { return getSourceOfFeatureMaps().size(); }

	public MIRClassifier getClassifier() {
		return getParent() instanceof MIRClassifier ? (MIRClassifier) getParent() : null;
	}
}
