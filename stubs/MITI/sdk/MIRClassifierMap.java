// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRClassifierMap extends MIRElement {
	public String getOperation() { return str("operation"); }
	public void setOperation(String value) { set("operation", value); }
	public void addSourceClassifier(MIRClassifier classifier) { link("SourceClassifier", classifier, "SourceOfClassifierMap"); }
	public MIRSet<MIRClassifier> getSourceClassifiers() { return linked("SourceClassifier"); }
	public boolean containsSourceClassifier(MIRClassifier classifier) { return getSourceClassifiers().contains(classifier); }
	public int getSourceClassifierCount() { return getSourceClassifiers().size(); }
	public void addDestinationClassifier(MIRClassifier classifier) { linkOne("DestinationClassifier", classifier, "DestinationOfClassifierMap"); }
	public MIRClassifier getDestinationClassifier() { return linkedOne("DestinationClassifier"); }
	public void addFeatureMap(MIRFeatureMap map) { own("FeatureMap", map); }
	public MIRSet<MIRFeatureMap> getFeatureMaps() { return children("FeatureMap"); }
	public boolean containsFeatureMap(MIRFeatureMap map) { return getFeatureMaps().contains(map); }
}
