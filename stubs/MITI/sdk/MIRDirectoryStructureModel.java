// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRDirectoryStructureModel extends MIRModel {
	public void addFolderContent(MIRFolderContent content) { own("FolderContent", content); }
	public void addFolderContentUniqueName(MIRFolderContent content) { ownUnique("FolderContent", content, '_'); }
	public MIRFolderContent getFolderContent(String name) { return named("FolderContent", name); }
	public MIRSet<MIRFolderContent> getFolderContents() { return children("FolderContent"); }
	public void addConnectionStoreContent(MIRStoreContent content) { own("ConnectionStoreContent", content); }
	public MIRStoreContent getConnectionStoreContent(String name) { return named("ConnectionStoreContent", name); }
	public void setModificationTime(MIRDate time) { set("modificationTime", time); }
}
