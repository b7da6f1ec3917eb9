// Stand-in for the maker's shared bridge library: base types of a model and the merging of equal derived types.
package MITI.bridges.bridgelib;

import MITI.sdk.MIRBaseType;
import MITI.sdk.MIRDerivedType;
import MITI.sdk.MIRFeature;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRType;

import java.util.HashMap;
import java.util.Map;

public class MIRTypeLib {

	public static MIRBaseType getUndefinedBaseType(MIRModel model) {
		return getBaseType(model, "Undefined");
	}

	/** The model's base type of that name, created when missing. */
	public static MIRBaseType getBaseType(MIRModel model, String name) {
		MIRType type = model.getType(name);
		if (type instanceof MIRBaseType) return (MIRBaseType) type;
		MIRBaseType baseType = new MIRBaseType();
		baseType.setName(name);
		baseType.setDataType(name.toUpperCase());
		model.addType(baseType);
		return baseType;
	}

	/** Merges the derived types of a model that are equal: their features then share one. */
	public static void factorizeTypes(MIRModel model) {
		Map<String, MIRDerivedType> kept = new HashMap<>();
		for (MIRType type : model.getTypes()) {
			if (!(type instanceof MIRDerivedType)) continue;
			MIRDerivedType derived = (MIRDerivedType) type;
			String key = String.join("\u0000", derived.getName(), derived.getDataType(), derived.getNativeDataType(),
				String.valueOf(derived.getLength()), String.valueOf(derived.getScale()),
				derived.getDerivedFromConcreteType() == null ? "" : derived.getDerivedFromConcreteType().getName());
			MIRDerivedType first = kept.putIfAbsent(key, derived);
			if (first == null) continue;
			for (MIRFeature feature : derived.getTypedFeatures()) feature.addType(first);
			derived.delete();
		}
	}
}
