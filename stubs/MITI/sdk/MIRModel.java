// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRModel extends MIRElement {
	public void addType(MIRType type) { own("Type", type); }
	public MIRType getType(String name) { return named("Type", name); }
	public MIRSet<MIRType> getTypes() { return children("Type"); }
	public void addMetadataOrigin(MIRMetadataOrigin origin) { own("MetadataOrigin", origin); }
	public MIRMetadataOrigin getMetadataOrigin() { return this.<MIRMetadataOrigin>children("MetadataOrigin").first(); }
	public void addStoreConnection(MIRStoreConnection connection) { own("StoreConnection", connection); }
	public MIRStoreConnection getStoreConnection(String name) { return named("StoreConnection", name); }
	public MIRSet<MIRStoreConnection> getStoreConnections() { return children("StoreConnection"); }
	public void addPropertyType(MIRPropertyType type) { own("PropertyType", type); }
	public MIRSet<MIRPropertyType> getPropertyTypes() { return children("PropertyType"); }

	public MIRContent getContent() {
		return getParent() instanceof MIRContent ? (MIRContent) getParent() : null;
	}
}
