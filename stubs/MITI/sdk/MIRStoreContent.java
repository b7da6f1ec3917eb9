// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRStoreContent extends MIRContent {
	public void addModel(MIRStoreModel model) { super.addModel(model); }
	public void setAuthor(String value) { set("author", value); }
}
