// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRStoreModel extends MIRModel implements MIRSystemPackage {
	public void addDataPackage(MIRDatabaseSchema schema) { own("DataPackage", schema); }
	public byte getStoreType() { return val("storeType", (byte) 0); }
	public void setStoreType(byte value) { set("storeType", value); }
	public String getSystemType() { return str("systemType"); }
	public void setSystemType(String value) { set("systemType", value); }
	public int getSystemMajorVersion() { return val("systemMajorVersion", 0); }
	public void setSystemMajorVersion(int value) { set("systemMajorVersion", value); }
	public int getSystemMinorVersion() { return val("systemMinorVersion", 0); }
	public void setSystemMinorVersion(int value) { set("systemMinorVersion", value); }
}
