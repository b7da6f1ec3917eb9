// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRJoinTransformation extends MIRTransformation {
	public void addLeftTransformationDataSet(MIRTransformationDataSet dataSet) { own("Left", dataSet); }
	public MIRTransformationDataSet getLeftTransformationDataSet() { return this.<MIRTransformationDataSet>children("Left").first(); }
	public void addRightTransformationDataSet(MIRTransformationDataSet dataSet) { own("Right", dataSet); }
	public MIRTransformationDataSet getRightTransformationDataSet() { return this.<MIRTransformationDataSet>children("Right").first(); }
}
