// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRConnectionPackage extends MIRElement {
	public void addClassifier(MIRClassifier classifier) { own("Classifier", classifier); }
	public MIRSet<MIRConnectionDataSet> getClassifiers() { return children("Classifier"); }
}
