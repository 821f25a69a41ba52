/* Stand-in for the maker's plugin utilities (not the real library): the field definitions (older API) of one data type, with helpers over them. */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.tags.FieldTag;
import org.apache.commons.lang3.SerializationUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class FieldDefinitions {
	private final DataFieldDefinitions definitions;

	public FieldDefinitions(String dataTypeName, ManagerContext managerContext) throws RemoteException {
		definitions = managerContext.getDataMgmtServer().getDataFieldDefManager(managerContext.getUser())
				.getDataFieldDefinitions(dataTypeName);
	}

	public DataFieldDefinitions getDefinitions() {
		return definitions;
	}

	/** The field's definition, or null. */
	public DataFieldDefinition getDefinition(String dataFieldName) {
		return definitions.get(dataFieldName);
	}

	public boolean isFieldExist(String dataFieldName) {
		return definitions.get(dataFieldName) != null;
	}

	private boolean isType(String dataFieldName, int code) {
		DataFieldDefinition def = definitions.get(dataFieldName);
		return def != null && def.dataFieldType == code;
	}

	public boolean isBooleanField(String dataFieldName) {
		return isType(dataFieldName, 0);
	}

	public boolean isDoubleField(String dataFieldName) {
		return isType(dataFieldName, 1);
	}

	public boolean isLongField(String dataFieldName) {
		return isType(dataFieldName, 3);
	}

	public boolean isShortField(String dataFieldName) {
		return isType(dataFieldName, 5);
	}

	public boolean isStringField(String dataFieldName) {
		return isType(dataFieldName, 6);
	}

	public boolean isDateField(String dataFieldName) {
		return isType(dataFieldName, 7);
	}

	/** The fields whose tag text matches one of the tags. */
	public List<DataFieldDefinition> getFieldsWithTag(FieldTag... tags) {
		List<DataFieldDefinition> list = new ArrayList<>();
		for (DataFieldDefinition def : definitions.getDataFieldDefinitionList()) {
			for (FieldTag tag : tags) {
				if (def.tag != null && tag.matches(def.tag)) {
					list.add(def);
					break;
				}
			}
		}
		return list;
	}

	/** A copy of the definitions without the system fields (and without the system form). */
	public static DataFieldDefinitions getNonSystemFieldDefinitions(DataFieldDefinitions definitions) {
		DataFieldDefinitions copy = new DataFieldDefinitions(definitions.getDataTypeName());
		for (DataForm form : definitions.getDataFormList(true)) {
			if (!"System Fields".equals(form.getName())) {
				copy.addDataForm(form);
			}
		}
		for (DataFieldDefinition def : definitions.getDataFieldDefinitionList()) {
			if (!def.isSystemDefined()) {
				copy.set(SerializationUtils.clone(def));
			}
		}
		return copy;
	}

	/**
	 * The value in the kind the field holds: numbers for the number kinds (a date as epoch
	 * milliseconds), true/false for a boolean, text for the text kinds. Null stays null.
	 */
	public static Object getConvertedValueForFieldType(DataFieldDefinition field, Object value) {
		if (value == null) {
			return null;
		}
		String text = value instanceof java.util.Date d ? Long.toString(d.getTime()) : value.toString().trim();
		return switch (field.dataFieldType) {
			case 0 -> value instanceof Boolean ? value : Boolean.valueOf(text);
			case 1 -> value instanceof Number n ? n.doubleValue() : Double.valueOf(text);
			case 3, 7 -> value instanceof Number n ? n.longValue() : Long.valueOf(text);
			case 4 -> value instanceof Number n ? n.intValue() : Integer.valueOf(text);
			case 5, 2 -> value instanceof Number n ? n.shortValue() : Short.valueOf(text);
			default -> value.toString();
		};
	}
}
