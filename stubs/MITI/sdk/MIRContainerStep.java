// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

import java.util.Iterator;

public class MIRContainerStep extends MIRActivityStep {
	public void addActivityStep(MIRActivityStep step) { own("ActivityStep", step); }
	public MIRActivityStep getActivityStep(String nativeId) { return MIRActivityStep.find(children("ActivityStep"), nativeId); }
	public Iterator<MIRActivityStep> getActivityStepIterator() { return this.<MIRActivityStep>children("ActivityStep").iterator(); }
}
