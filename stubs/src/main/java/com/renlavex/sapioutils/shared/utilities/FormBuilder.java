/*
 * Stand-in for the maker's plugin utilities (not the real library): builds the field definitions
 * (older API) of a temporary data type for a form or table dialog.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.PickListFieldDefinition;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import org.apache.commons.lang3.SerializationUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FormBuilder {
	/** The name of the temporary type when the caller gives none. */
	public static final String TEMPORARY_DATA_TYPE = "TemporaryDataType";

	private final ManagerContext managerContext;
	private final DataFieldDefinitions definitions;
	private int formCount;

	public FormBuilder(ManagerContext managerContext) {
		this(managerContext, TEMPORARY_DATA_TYPE);
	}

	public FormBuilder(ManagerContext managerContext, String dataTypeName) {
		this.managerContext = managerContext;
		this.definitions = new DataFieldDefinitions(dataTypeName);
	}

	/** What one field of the form is: its display name, kind ("String", "Long", "Selection", ...) and settings. */
	public class FieldDefinitionValues {
		private String displayName;
		private String description;
		private String fieldType = "String";
		private boolean editable = true;
		public boolean required;
		public boolean directEntry;
		/** Whether the form shows the field. */
		public boolean visible = true;
		private Object defaultValue;
		private String pickListName;
		private String dataType;
		private int formOrder;
		private int formCol;
		private int formColSpan = 4;
		private int numOfLines = 1;

		public FieldDefinitionValues(String displayName) {
			this.displayName = displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setFieldType(String fieldType) {
			this.fieldType = fieldType;
		}

		public void setEditable(boolean editable) {
			this.editable = editable;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}

		public void setDirectEntry(boolean directEntry) {
			this.directEntry = directEntry;
		}

		public void setDefaultValue(Object defaultValue) {
			this.defaultValue = defaultValue;
		}

		public void setPickListName(String pickListName) {
			this.pickListName = pickListName;
		}

		/** The data type a record-id field points at. */
		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public void setFormOrder(int formOrder) {
			this.formOrder = formOrder;
		}

		public void setFormCol(int formCol) {
			this.formCol = formCol;
		}

		public void setFormColSpan(int formColSpan) {
			this.formColSpan = formColSpan;
		}

		public void setNumOfLines(int numOfLines) {
			this.numOfLines = numOfLines;
		}

		/** The definition of this field under the name, on the form. */
		DataFieldDefinition toDefinition(String dataFieldName, String formName) {
			short code = DataFieldDefinition.getTypeForString(fieldType);
			DataFieldDefinition def = DataFieldDefinition.ofType(code < 0 ? 6 : code);
			def.dataTypeName = definitions.getDataTypeName();
			def.dataFieldName = dataFieldName;
			def.displayName = displayName;
			def.description = description;
			def.editable = editable;
			def.required = required;
			def.defaultValue = defaultValue == null ? null : defaultValue.toString();
			def.formName = formName;
			def.order = formOrder;
			def.formCol = formCol;
			def.formColSpan = formColSpan;
			if (def instanceof StringFieldDefinition s) {
				s.numLines = numOfLines;
				s.maxLength = Math.max(s.maxLength, 4000);
			} else if (def instanceof SelectionFieldDefinition s) {
				s.pickListName = pickListName;
				s.directEdit = directEntry;
				List<String> entries = managerContext == null || pickListName == null ? null
						: managerContext.getDataMgmtServer().getServer().pickLists.get(pickListName);
				s.values = entries == null ? new String[0] : entries.toArray(new String[0]);
			} else if (def instanceof PickListFieldDefinition p) {
				p.pickListName = pickListName;
			}
			return def;
		}
	}

	/** A field's values: its default value, whether it is editable and required, and its kind. */
	public FieldDefinitionValues getFieldDefinitionValues(Object defaultValue, boolean editable, boolean required, String fieldType) {
		FieldDefinitionValues values = new FieldDefinitionValues(null);
		values.setDefaultValue(defaultValue);
		values.setEditable(editable);
		values.setRequired(required);
		values.setFieldType(fieldType);
		return values;
	}

	/** Adds a form of the fields (by field name), in their form order. */
	public void addFieldDefinitions(Map<String, FieldDefinitionValues> fields, String formName) {
		List<Map.Entry<String, FieldDefinitionValues>> entries = new ArrayList<>(fields.entrySet());
		entries.sort(Comparator.comparingInt(e -> e.getValue().formOrder));
		definitions.addDataForm(new DataForm(definitions.getDataTypeName(), formName, formCount++));
		for (Map.Entry<String, FieldDefinitionValues> e : entries) {
			DataFieldDefinition def = e.getValue().toDefinition(e.getKey(), formName);
			if (def.displayName == null) {
				def.displayName = e.getKey();
			}
			definitions.set(def);
		}
	}

	/**
	 * Adds a form of the fields in the given order. A field the map does not hold comes from the
	 * named data type's own definition, where that type has the field.
	 */
	public void addFieldDefinitions(Map<String, FieldDefinitionValues> fields, List<String> fieldOrder, String formName,
			String dataTypeName) throws RemoteException {
		definitions.addDataForm(new DataForm(definitions.getDataTypeName(), formName, formCount++));
		DataFieldDefinitions typeDefs = null;
		if (dataTypeName != null && managerContext.getDataMgmtServer().getServer().getDataType(dataTypeName) != null) {
			typeDefs = managerContext.getDataMgmtServer().getDataFieldDefManager(managerContext.getUser()).getDataFieldDefinitions(dataTypeName);
		}
		int order = 0;
		for (String name : fieldOrder) {
			DataFieldDefinition def;
			if (fields.containsKey(name)) {
				def = fields.get(name).toDefinition(name, formName);
				if (def.displayName == null) {
					DataFieldDefinition typeDef = typeDefs == null ? null : typeDefs.get(name);
					def.displayName = typeDef == null ? name : typeDef.displayName;
				}
			} else if (typeDefs != null && typeDefs.get(name) != null) {
				def = SerializationUtils.clone(typeDefs.get(name));
				def.dataTypeName = definitions.getDataTypeName();
				def.formName = formName;
			} else {
				continue;
			}
			def.order = order++;
			definitions.set(def);
		}
	}

	public DataFieldDefinitions getDataFieldDefinitions() {
		return definitions;
	}

	/** A deep copy of the definitions without the system fields and their form. */
	public static DataFieldDefinitions copyAndRemoveSystemFields(DataFieldDefinitions definitions) {
		return FieldDefinitions.getNonSystemFieldDefinitions(definitions);
	}

	/** A deep copy of the definitions whose default values are the given values (as text). */
	public DataFieldDefinitions getFieldsWithValues(DataFieldDefinitions definitions, Map<String, Object> values) {
		DataFieldDefinitions copy = SerializationUtils.clone(definitions);
		for (DataFieldDefinition def : copy.getDataFieldDefinitionList()) {
			Object value = values.get(def.dataFieldName);
			if (value != null) {
				def.defaultValue = value.toString();
			}
		}
		return copy;
	}
}
