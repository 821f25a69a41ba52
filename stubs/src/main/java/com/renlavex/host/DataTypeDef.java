/* Stand-in LIMS server (not the real one): a data type definition: its fields and the types it may hold. */
package com.renlavex.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataTypeDef {
	private final String name;
	private final String displayName;
	private final Map<String, Field> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<String> fieldOrder = new ArrayList<>();
	final List<String> parentTypes = new ArrayList<>();
	final List<String> childTypes = new ArrayList<>();

	DataTypeDef(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	private String pluralDisplayName;
	private boolean attachment;
	/** The type's stored layouts, by layout name (kept by the data type manager). */
	public final Map<String, com.renlavex.api.datatype.datatypelayout.DataTypeLayout> layouts = new LinkedHashMap<>();

	/** The plural display name; the display name with an "s" when none was set. */
	public String getPluralDisplayName() {
		return pluralDisplayName == null ? displayName + "s" : pluralDisplayName;
	}

	public DataTypeDef pluralDisplayName(String pluralDisplayName) {
		this.pluralDisplayName = pluralDisplayName;
		return this;
	}

	/** Whether records of the type hold a file (kept in Server.attachments). */
	public boolean isAttachment() {
		return attachment;
	}

	public DataTypeDef attachment(boolean attachment) {
		this.attachment = attachment;
		return this;
	}

	void add(Field field) {
		if (fields.put(field.name(), field) == null) {
			fieldOrder.add(field.name());
		}
	}

	public Field getField(String fieldName) {
		return fields.get(fieldName);
	}

	public List<Field> getFields() {
		List<Field> list = new ArrayList<>();
		for (String f : fieldOrder) {
			list.add(fields.get(f));
		}
		return list;
	}

	public List<String> getParentTypes() {
		return parentTypes;
	}

	public List<String> getChildTypes() {
		return childTypes;
	}

	Map<String, Object> emptyRow() {
		Map<String, Object> row = new LinkedHashMap<>();
		for (String f : fieldOrder) {
			row.put(f, null);
		}
		return row;
	}
}
