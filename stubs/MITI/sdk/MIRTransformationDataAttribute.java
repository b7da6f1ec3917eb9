// Stand-in for the host's model library (MITI.sdk).
package MITI.sdk;

public class MIRTransformationDataAttribute extends MIRFeature {
	public MIRTransformationSortItem getTransformationSortItem() { return this.<MIRTransformationSortItem>children("TransformationSortItem").first(); }
}
