// Stand-in for the host's model library (MITI.sdk): the root of every model object.
package MITI.sdk;

import MITI.MIRException;

public abstract class MIR_Object {
	/** An operation applied by depthTraversal to an object and everything it owns. */
	public interface MIRTraversalOperation {
		boolean traverse(MIRObject obj) throws MIRException;
		void pre_process(MIRObject obj, boolean top_level);
		void post_process(MIRObject obj);
	}
}
