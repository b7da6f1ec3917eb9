// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRContent extends MIRFolderContent {
	public MIRModel getModel() { return this.<MIRModel>children("Model").first(); }
	public void setLastModificationTime(MIRDate time) { set("lastModificationTime", time); }

	protected void addModel(MIRModel model) {
		own("Model", model);
	}

	public MIRFolder getFolder() {
		return getParent() instanceof MIRFolder ? (MIRFolder) getParent() : null;
	}
}
