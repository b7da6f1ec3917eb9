// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRDiDesignContent extends MIRContent {
	public void addModel(MIRDiModel model) { super.addModel(model); }
	public void setExecutable(boolean value) { set("executable", value); }
	public void addParameterDiDesignContent(MIRDiDesignContent content) { link("ParameterDiDesignContent", content, "ParameterOfDiDesignContent"); }
}
