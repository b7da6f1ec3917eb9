// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

/** The embedding of a design content in another, owned by its client. */
public class MIRDiEmbedding extends MIRElement {
	public void addClientDiDesignContent(MIRDiDesignContent content) { content.own("DiEmbedding", this); }
	public void addSupplierDiDesignContent(MIRDiDesignContent content) { link("SupplierDiDesignContent", content, "SupplierOfDiEmbedding"); }
}
