// Stand-in for the maker's shared bridge library: user defined properties (types in the model, values on elements).
package MITI.bridges.bridgelib;

import MITI.sdk.MIRElement;
import MITI.sdk.MIRModel;
import MITI.sdk.MIRPropertyType;
import MITI.sdk.MIRPropertyValue;

public class MIRUdpLib {

	/** The model's property type of that name, category and element type, created when missing and asked. */
	public static MIRPropertyType fetchPropertyType(MIRModel model, short elementType, String name, byte dataTypeId, String category,
			String defaultValue, String dataType, boolean create) {
		if (model == null) return null;
		for (MIRPropertyType type : model.getPropertyTypes()) {
			if (type.getName().equals(name) && type.getCategory().equals(category) && type.getElementTypeOf() == elementType) return type;
		}
		if (!create) return null;
		MIRPropertyType type = new MIRPropertyType();
		type.setName(name);
		type.setElementTypeOf(elementType);
		type.setCategory(category);
		type.setDataType(dataType);
		type.setDefaultValue(defaultValue);
		model.addPropertyType(type);
		return type;
	}

	/** Sets the element's value of the property; an empty value sets none and gives null. */
	public static MIRPropertyValue setPropertyValue(MIRPropertyType type, String value, MIRElement element) {
		if (type == null || value == null || value.isEmpty()) return null;
		MIRPropertyValue propertyValue = new MIRPropertyValue();
		propertyValue.setName(type.getName());
		propertyValue.setValue(value);
		propertyValue.addPropertyType(type);
		propertyValue.addTo(element);
		return propertyValue;
	}
}
