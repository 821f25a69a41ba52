/*
 * Stand-in for the LIMS server API (not the real one): a field definition of the older API, a
 * plain object with public fields. The field kind is a code: 0 boolean, 1 double, 2 enum, 3 long,
 * 4 integer, 5 short, 6 string, 7 date, 8 file, 9 auto accession, 10 selection, 11 identifier,
 * 12 action, 13 pick list.
 */
package com.renlavex.api.datafielddefinition;

import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.host.Field;
import com.renlavex.host.Server;

import java.io.Serializable;

public abstract class DataFieldDefinition implements Serializable {
	private static final String[] TYPE_NAMES = { "Boolean", "Double", "Enum", "Long", "Integer", "Short", "String", "Date",
			"File", "Auto Accession", "Selection", "Identifier", "Action", "Pick List" };

	public String dataTypeName;
	public String dataFieldName;
	public String displayName;
	public String description;
	/** The field's tag text; empty when it has none. */
	public String tag = "";
	public String formName;
	public short dataFieldType;
	public int order;
	public int formCol;
	public int formColSpan = 4;
	public boolean editable = true;
	/** Whether the field may be edited only inside a workflow. */
	public boolean workflowOnlyEditing;
	public boolean visible = true;
	public boolean required;
	public boolean sortKey;
	public String defaultValue;
	private boolean systemDefined;

	protected DataFieldDefinition(int dataFieldType) {
		this.dataFieldType = (short) dataFieldType;
	}

	/** The type's name of a kind code, e.g. "Date" for 7. */
	public static String getStringForType(short dataFieldType) {
		return dataFieldType >= 0 && dataFieldType < TYPE_NAMES.length ? TYPE_NAMES[dataFieldType] : "Unknown";
	}

	/** The kind code of a type name ("String", "Long", ...), or -1. */
	public static short getTypeForString(String typeName) {
		for (short i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equalsIgnoreCase(typeName == null ? "" : typeName.trim())) {
				return i;
			}
		}
		return -1;
	}

	/** An empty definition of the kind with this code. */
	public static DataFieldDefinition ofType(short dataFieldType) {
		return switch (dataFieldType) {
			case 0 -> new BooleanFieldDefinition();
			case 1 -> new DoubleFieldDefinition();
			case 2 -> new EnumFieldDefinition();
			case 3 -> new LongFieldDefinition();
			case 4 -> new IntegerFieldDefinition();
			case 5 -> new ShortFieldDefinition();
			case 7 -> new DateFieldDefinition();
			case 8 -> new FileFieldDefinition();
			case 10 -> new SelectionFieldDefinition();
			case 13 -> new PickListFieldDefinition();
			default -> new StringFieldDefinition();
		};
	}

	/** The definition of a stored field of a data type, on the form it sits on. */
	public static DataFieldDefinition of(String dataTypeName, String formName, Field field, int order) {
		short code = VeloxFieldDefinition.FieldType.of(field.type()).getCode();
		DataFieldDefinition def = ofType(code);
		def.dataFieldType = code;
		def.dataTypeName = dataTypeName;
		def.dataFieldName = field.name();
		def.displayName = field.displayName();
		def.tag = field.tag() == null ? "" : field.tag();
		def.order = order;
		def.systemDefined = "RecordId".equalsIgnoreCase(field.name())
				|| Server.isSystemField(field.name());
		def.formName = def.systemDefined ? "System Fields" : formName;
		def.editable = !def.systemDefined;
		if (def instanceof SelectionFieldDefinition s) {
			s.values = field.pickList().toArray(new String[0]);
		} else if (def instanceof PickListFieldDefinition p) {
			p.values = field.pickList().toArray(new String[0]);
		}
		return def;
	}

	/** Whether the server defines the field on every type (name, creation date, creator). */
	public boolean isSystemDefined() {
		return systemDefined;
	}

	/** The field's name as the definitions hold it. */
	public String getFullName() {
		return dataFieldName;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
