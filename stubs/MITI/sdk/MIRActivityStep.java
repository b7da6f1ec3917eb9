// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

import java.util.Collection;

public class MIRActivityStep extends MIRElement {
	static MIRActivityStep find(Collection<MIRActivityStep> steps, String nativeId) {
		return steps.stream().filter(step -> step.getNativeId().equals(nativeId)).findFirst().orElse(null);
	}
}
