// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRFeatureMap extends MIRElement {
	public String getOperation() { return str("operation"); }
	public void setOperation(String value) { set("operation", value); }
	public void addSourceFeature(MIRFeature feature) { link("SourceFeature", feature, "SourceOfFeatureMap"); }
	public MIRSet<MIRFeature> getSourceFeatures() { return linked("SourceFeature"); }
	public MIRFeature getSourceFeature(String name) { return getSourceFeatures().stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null); }
	public void removeSourceFeature(MIRFeature feature) { if (feature != null) unlink("SourceFeature", feature, "SourceOfFeatureMap"); }
	public int getSourceFeatureCount() { return getSourceFeatures().size(); }
	public void addDestinationFeature(MIRFeature feature) { linkOne("DestinationFeature", feature, "DestinationOfFeatureMap"); }
	public MIRFeature getDestinationFeature() { return linkedOne("DestinationFeature"); }
	public void addControlFeature(MIRFeature feature) { link("ControlFeature", feature, "ControlOfFeatureMap"); }

	public MIRClassifierMap getClassifierMap() {
		return getParent() instanceof MIRClassifierMap ? (MIRClassifierMap) getParent() : null;
	}
}
