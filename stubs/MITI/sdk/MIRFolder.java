// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRFolder extends MIRFolderContent {
	public void addFolderContent(MIRFolderContent content) { own("FolderContent", content); }
	public void addFolderContentUniqueName(MIRFolderContent content) { ownUnique("FolderContent", content, '_'); }
	public void addFolderContentUniqueName(MIRFolderContent content, char separator) { ownUnique("FolderContent", content, separator); }
	public MIRFolderContent getFolderContent(String name) { return named("FolderContent", name); }
	public MIRSet<MIRFolderContent> getFolderContents() { return children("FolderContent"); }
	public int getFolderContentCount() { return getFolderContents().size(); }
}
