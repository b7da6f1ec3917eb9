// Stand-in for the maker's data type library: sets the data store system of a store model or connection.
package MITI.bridges.datatypelib;

import MITI.sdk.MIRSystemPackage;

public class MIRDataTypeLib {
	public static void setDataStore(MIRSystemPackage systemPackage, MIRDataStoreVersion version) {
		if (version == null) return;
		systemPackage.setSystemType(version.getSystemType());
		systemPackage.setSystemMajorVersion(version.getMajorVersion());
		systemPackage.setSystemMinorVersion(version.getMinorVersion());
	}
}
