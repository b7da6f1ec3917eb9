// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRParameterContext extends MIRElement {
	public void addParameterDefinition(MIRParameterDefinition definition) { own("ParameterDefinition", definition); }
	public MIRParameterDefinition getParameterDefinition(String name) { return named("ParameterDefinition", name); }
	public void addChildParameterContext(MIRParameterContext context) { own("ChildParameterContext", context); }
	public MIRParameterContext getChildParameterContext(String name) { return named("ChildParameterContext", name); }
}
