// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRTransformationDataSet extends MIRClassifier {
}
