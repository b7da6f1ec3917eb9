// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRDatabaseSchema extends MIRElement {
	public void addNamespaceElement(MIRClass element) { own("NamespaceElement", element); }
}
