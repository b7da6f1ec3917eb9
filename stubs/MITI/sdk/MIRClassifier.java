// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MIRClassifier extends MIRElement {
	public void addFeature(MIRFeature feature) { own("Feature", feature); }
	public void addFeatureUniqueName(MIRFeature feature) { ownUnique("Feature", feature, '_'); }
	public MIRFeature getFeature(String name) { return named("Feature", name); }
	public MIRSet<MIRFeature> getFeatures() { return children("Feature"); }
	public int getFeatureCount() { return getFeatures().size(); }
	public MIRClassifierMap getDestinationOfClassifierMap() { return linkedOne("DestinationOfClassifierMap"); }
	public MIRSet<MIRClassifierMap> getSourceOfClassifierMaps() { return linked("SourceOfClassifierMap"); }
	public int getSourceOfClassifierMapCount() { return getSourceOfClassifierMaps().size(); }

	/** The features ordered by position, then by creation. */
	public List<MIRFeature> getFeatureByPosition() {
		List<MIRFeature> features = new ArrayList<>(getFeatures());
		features.sort(Comparator.comparingInt(MIRFeature::getPosition));
		return features;
	}

	/** Takes the features out of this classifier, keeping them and their maps. */
	public void removeFeatures() {
		getFeatures().forEach(MIRObject::detach);
	}
}
