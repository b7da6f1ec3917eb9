// Stand-in for the host's bridge base class.
package MITI.bridges.javabridge;

import MITI.sdk.MIRMetadataOrigin;

public abstract class JavaBridge {
	/** A metadata origin naming this bridge. */
	public MIRMetadataOrigin generateMetadataOrigin() {
		MIRMetadataOrigin origin = new MIRMetadataOrigin();
		origin.setBridgeName(getClass().getSimpleName());
		origin.setName(getClass().getSimpleName());
		return origin;
	}
}
