// Stand-in for the host's model library (MITI.sdk): collects the objects of the given element types during a traversal.
package MITI.sdk.util;

import MITI.sdk.MIRObject;
import MITI.sdk.MIR_Object;

import java.util.Set;
import java.util.TreeSet;

public class ObjectCollector implements MIR_Object.MIRTraversalOperation {
	private final short[] types;
	private final Set<MIRObject> objects = new TreeSet<>();

	public ObjectCollector(short[] types) {
		this.types = types;
	}

	public Set<MIRObject> getObjects() {
		return objects;
	}

	public boolean traverse(MIRObject obj) {
		return true;
	}

	public void pre_process(MIRObject obj, boolean top_level) {
		for (short type : types) {
			if (obj.isInstanceOf(type)) objects.add(obj);
		}
	}

	public void post_process(MIRObject obj) {
	}
}
