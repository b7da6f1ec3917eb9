// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRTransformation extends MIRElement {
	public void setTechnicalName(String value) { set("technicalName", value); }
	public void addClassifierMap(MIRClassifierMap map) { own("ClassifierMap", map); }
	public void addInputTransformationDataSet(MIRTransformationDataSet dataSet) { own("Input", dataSet); }
	public MIRTransformationDataSet getInputTransformationDataSet() { return this.<MIRTransformationDataSet>children("Input").first(); }
	public MIRSet<MIRTransformationDataSet> getInputTransformationDataSets() { return children("Input"); }
	public void addOutputTransformationDataSet(MIRTransformationDataSet dataSet) { own("Output", dataSet); }
	public MIRTransformationDataSet getOutputTransformationDataSet() { return this.<MIRTransformationDataSet>children("Output").first(); }
	public void addErrorTransformationDataSet(MIRTransformationDataSet dataSet) { own("Error", dataSet); }
	public MIRTransformationDataSet getErrorTransformationDataSet() { return this.<MIRTransformationDataSet>children("Error").first(); }

	public MIRDiModel getDiModel() {
		return getRootModel() instanceof MIRDiModel ? (MIRDiModel) getRootModel() : null;
	}
}
