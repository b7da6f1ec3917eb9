// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRLookupTransformation extends MIRConnectedTransformation {
	public void addControlTransformationDataSet(MIRTransformationDataSet dataSet) { own("Control", dataSet); }
	public MIRTransformationDataSet getControlTransformationDataSet() { return this.<MIRTransformationDataSet>children("Control").first(); }
	public void addDataTransformationDataSet(MIRTransformationDataSet dataSet) { own("Data", dataSet); }
}
