// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRConnectionDataSet extends MIRClassifier {
	public MIRConnectionPackage getConnectionDataPackage() {
		return getParent() instanceof MIRConnectionPackage ? (MIRConnectionPackage) getParent() : null;
	}
}
