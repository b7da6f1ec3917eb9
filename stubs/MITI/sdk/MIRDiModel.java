// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

import java.util.Iterator;

public class MIRDiModel extends MIRModel {
	public void addTransformation(MIRTransformation transformation) { own("Transformation", transformation); }
	public void addTransformationUniqueName(MIRTransformation transformation) { ownUnique("Transformation", transformation, '_'); }
	public void addClassifierMap(MIRClassifierMap map) { own("ClassifierMap", map); }
	public void addActivityStep(MIRActivityStep step) { own("ActivityStep", step); }
	public MIRActivityStep getActivityStep(String nativeId) { return MIRActivityStep.find(children("ActivityStep"), nativeId); }
	public Iterator<MIRActivityStep> getActivityStepIterator() { return this.<MIRActivityStep>children("ActivityStep").iterator(); }
	public void addParameterContext(MIRParameterContext context) { own("ParameterContext", context); }
	public MIRParameterContext getParameterContext(String name) { return named("ParameterContext", name); }
	public void addParameterDefinition(MIRParameterDefinition definition) { own("ParameterDefinition", definition); }
	public MIRParameterDefinition getParameterDefinition(String name) { return named("ParameterDefinition", name); }

	/** The data set of the variables store connection, when the model has one. */
	public MIRConnectionDataSet getVariableConnectionDataSet() {
		for (MIRStoreConnection connection : getStoreConnections()) {
			if (!connection.getNativeType().equals("Variables")) continue;
			for (MIRConnectionPackage pkg : connection.getConnectionPackages()) {
				if (pkg.getClassifiers().first() != null) return pkg.getClassifiers().first();
			}
		}
		return null;
	}

	/** The names from the directory structure down to the model's content, and the model's own name when asked. */
	public String getPath(boolean withModel) {
		StringBuilder path = new StringBuilder(withModel ? "/" + getName() : "");
		for (MIRObject o = getParent(); o != null && !(o instanceof MIRDirectoryStructureModel); o = o.getParent()) {
			path.insert(0, "/" + o.getName());
		}
		return path.toString();
	}
}
