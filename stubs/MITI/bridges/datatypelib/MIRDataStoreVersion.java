// Stand-in for the maker's data type library: a data store system and its version.
package MITI.bridges.datatypelib;

public class MIRDataStoreVersion {
	private final String systemType;
	private final int majorVersion, minorVersion;

	public MIRDataStoreVersion(String systemType, int majorVersion, int minorVersion, int releaseVersion) {
		this.systemType = systemType;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public String getSystemType() {
		return systemType;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}
}
