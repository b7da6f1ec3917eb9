// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

/** A precedence between two steps, owned by its predecessor. */
public class MIRStepReference extends MIRElement {
	public void addPredecessorStepElement(MIRActivityStep step) { step.own("SuccessorStepReference", this); }
	public void addSuccessorStepElement(MIRActivityStep step) { link("SuccessorStepElement", step, "PredecessorStepReference"); }
}
