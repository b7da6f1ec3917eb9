// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public interface MIRSystemPackage {
	String getSystemType();
	void setSystemType(String systemType);
	void setSystemMajorVersion(int version);
	void setSystemMinorVersion(int version);
}
