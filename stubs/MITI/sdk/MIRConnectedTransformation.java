// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRConnectedTransformation extends MIRTransformation {
	public String getConnectionName() { return str("connectionName"); }
	public void setConnectionName(String value) { set("connectionName", value); }
	public void setPositionBasedQuery(boolean value) { set("positionBasedQuery", value); }
	public void setUserDefinedQuery(boolean value) { set("userDefinedQuery", value); }
	public void addConnectionDataSet(MIRConnectionDataSet dataSet) { own("ConnectionDataSet", dataSet); }
	public void addFlatFileDescriptor(MIRFlatFileDescriptor descriptor) { own("FlatFileDescriptor", descriptor); }
}
