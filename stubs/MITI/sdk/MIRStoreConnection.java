// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRStoreConnection extends MIRElement implements MIRSystemPackage {
	public void addConnectionPackage(MIRConnectionPackage pkg) { own("ConnectionPackage", pkg); }
	public MIRConnectionPackage getConnectionPackage(String name) { return named("ConnectionPackage", name); }
	public MIRSet<MIRConnectionPackage> getConnectionPackages() { return children("ConnectionPackage"); }
	public void addSourceOfMappingModel(MIRDiModel model) { link("SourceOfMappingModel", model, "SourceStoreConnection"); }
	public void addDestinationOfMappingModel(MIRDiModel model) { link("DestinationOfMappingModel", model, "DestinationStoreConnection"); }
	public byte getStoreType() { return val("storeType", (byte) 0); }
	public void setStoreType(byte value) { set("storeType", value); }
	public String getSystemType() { return str("systemType"); }
	public void setSystemType(String value) { set("systemType", value); }
	public void setSystemMajorVersion(int value) { set("systemMajorVersion", value); }
	public void setSystemMinorVersion(int value) { set("systemMinorVersion", value); }
}
