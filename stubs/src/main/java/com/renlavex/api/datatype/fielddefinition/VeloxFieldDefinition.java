/*
 * Stand-in for the LIMS server API (not the real one): a field's definition. The stand-in makes one
 * from each field of a data type (host/Field), and plugins build new ones for temporary types and
 * forms with the builders.
 */
package com.renlavex.api.datatype.fielddefinition;

import com.renlavex.host.Field;
import com.renlavex.host.Server;

public abstract class VeloxFieldDefinition<T> {

	/** The kinds of field; the code is the one the older field definition API uses. */
	public enum FieldType {
		BOOLEAN(0), DOUBLE(1), ENUM(2), LONG(3), INTEGER(4), SHORT(5), STRING(6), DATE(7), FILE(8), AUTO_ACCESSION(9),
		SELECTION(10), IDENTIFIER(11), ACTION(12), PICKLIST(13);

		private final short code;

		FieldType(int code) {
			this.code = (short) code;
		}

		public short getCode() {
			return code;
		}

		public boolean isNumericBaseType() {
			return this == DOUBLE || this == LONG || this == INTEGER || this == SHORT || this == DATE;
		}

		public static FieldType of(Field.Type type) {
			return switch (type) {
				case STRING -> STRING;
				case LONG -> LONG;
				case INTEGER -> INTEGER;
				case SHORT -> SHORT;
				case DOUBLE -> DOUBLE;
				case BOOLEAN -> BOOLEAN;
				case DATE -> DATE;
				case SELECTION -> SELECTION;
				case PICKLIST -> PICKLIST;
				case FILE -> FILE;
			};
		}

		/** The store's kind for this field kind. */
		public Field.Type toFieldType() {
			return switch (this) {
				case BOOLEAN -> Field.Type.BOOLEAN;
				case DOUBLE -> Field.Type.DOUBLE;
				case LONG -> Field.Type.LONG;
				case INTEGER -> Field.Type.INTEGER;
				case SHORT, ENUM -> Field.Type.SHORT;
				case DATE -> Field.Type.DATE;
				case SELECTION -> Field.Type.SELECTION;
				case PICKLIST -> Field.Type.PICKLIST;
				case FILE -> Field.Type.FILE;
				default -> Field.Type.STRING;
			};
		}
	}

	private final FieldType fieldType;
	private String dataTypeName;
	private String dataFieldName;
	private String displayName;
	private String description;
	private String tag;
	private boolean editable = true;
	private boolean visible = true;
	private boolean required;
	private boolean uniqueValue;
	private boolean systemField;
	private T defaultValue;

	protected VeloxFieldDefinition(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	/** The definition of a stored field of a data type. */
	public static VeloxFieldDefinition<?> of(String dataTypeName, Field field) {
		VeloxFieldDefinition<?> def = switch (field.type()) {
			case STRING -> new VeloxStringFieldDefinition();
			case LONG, DATE -> new VeloxLongFieldDefinition(FieldType.of(field.type()));
			case DOUBLE -> new VeloxDoubleFieldDefinition();
			case SELECTION, PICKLIST -> new VeloxSelectionFieldDefinition(FieldType.of(field.type()), field.pickList());
			default -> new Plain(FieldType.of(field.type()));
		};
		def.dataTypeName = dataTypeName;
		def.dataFieldName = field.name();
		def.displayName = field.displayName();
		def.tag = field.tag() == null ? "" : field.tag();
		def.systemField = Server.isSystemField(field.name());
		def.editable = !def.systemField;
		return def;
	}

	/** A definition of a kind that has no builder. */
	static class Plain extends VeloxFieldDefinition<Object> {
		Plain(FieldType fieldType) {
			super(fieldType);
		}
	}

	/** The store's field for this definition. */
	public Field toField() {
		return new Field(dataFieldName, fieldType.toFieldType(), displayName == null ? dataFieldName : displayName, tag,
				this instanceof VeloxSelectionFieldDefinition s ? s.getValues() : java.util.List.of());
	}

	public FieldType getDataFieldType() {
		return fieldType;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getTag() {
		return tag;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isUniqueValue() {
		return uniqueValue;
	}

	public boolean isSystemField() {
		return systemField;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	/** A builder of where this field sits on a form. */
	public FieldDefinitionPosition.Builder fieldPositionBuilder() {
		return new FieldDefinitionPosition.Builder(dataFieldName);
	}

	public static VeloxStringFieldDefinition.Builder stringFieldBuilder() {
		return new VeloxStringFieldDefinition.Builder();
	}

	public static VeloxLongFieldDefinition.Builder longFieldBuilder() {
		return new VeloxLongFieldDefinition.Builder();
	}

	public static VeloxDoubleFieldDefinition.Builder doubleFieldBuilder() {
		return new VeloxDoubleFieldDefinition.Builder();
	}

	public static VeloxSelectionFieldDefinition.Builder selectionFieldBuilder() {
		return new VeloxSelectionFieldDefinition.Builder();
	}

	/** What every builder sets; B is the builder's own type, D the definition it builds. */
	@SuppressWarnings("unchecked")
	public abstract static class Builder<B extends Builder<B, D, V>, D extends VeloxFieldDefinition<V>, V> {
		protected final D def;

		protected Builder(D def) {
			this.def = def;
		}

		public B dataTypeName(String dataTypeName) {
			def.setDataTypeName(dataTypeName);
			return (B) this;
		}

		public B dataFieldName(String dataFieldName) {
			((VeloxFieldDefinition<V>) def).dataFieldName = dataFieldName;
			return (B) this;
		}

		public B displayName(String displayName) {
			def.setDisplayName(displayName);
			return (B) this;
		}

		public B description(String description) {
			((VeloxFieldDefinition<V>) def).description = description;
			return (B) this;
		}

		public B tag(String tag) {
			((VeloxFieldDefinition<V>) def).tag = tag;
			return (B) this;
		}

		public B editable(boolean editable) {
			def.setEditable(editable);
			return (B) this;
		}

		public B visible(boolean visible) {
			def.setVisible(visible);
			return (B) this;
		}

		public B required(boolean required) {
			((VeloxFieldDefinition<V>) def).required = required;
			return (B) this;
		}

		public B defaultValue(V defaultValue) {
			((VeloxFieldDefinition<V>) def).defaultValue = defaultValue;
			return (B) this;
		}

		/** The column width a table shows; the stand-in has no table to size. */
		public B defaultTableColumnWidth(int width) {
			return (B) this;
		}

		public B isForPluginUseOnly(boolean pluginOnly) {
			return (B) this;
		}

		public D build() {
			if (def.getDisplayName() == null) {
				def.setDisplayName(def.getDataFieldName());
			}
			return def;
		}
	}
}
