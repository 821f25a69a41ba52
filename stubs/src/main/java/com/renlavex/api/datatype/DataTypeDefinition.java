/*
 * Stand-in for the LIMS server API (not the real one): a data type's definition, read from the
 * stand-in server's data types (host/DataTypeDef). Changes (fields, layouts, child types, names)
 * are kept until the data type manager stores the definition; a definition the manager created
 * is a new data type until then.
 */
package com.renlavex.api.datatype;

import com.renlavex.api.datatype.datatypelayout.DataFormComponent;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.datatypelayout.DataTypeTabDefinition;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.user.User;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;
import com.renlavex.host.Server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataTypeDefinition {
	private final Server server;
	private final String dataTypeName;
	private String displayName;
	private String pluralDisplayName;
	private String iconName;
	private boolean showSubTables;
	private boolean addable = true;
	private List<VeloxFieldDefinition<?>> newFields;
	private final List<String> newChildren = new ArrayList<>();
	private final Map<String, DataTypeLayout> newLayouts = new LinkedHashMap<>();

	public DataTypeDefinition(Server server, String dataTypeName) {
		this.server = server;
		DataTypeDef def = server.getDataType(dataTypeName);
		this.dataTypeName = def == null ? dataTypeName : def.getName();
		if (def != null) {
			displayName = def.getDisplayName();
			pluralDisplayName = def.getPluralDisplayName();
		} else {
			displayName = dataTypeName;
			newFields = new ArrayList<>();
		}
	}

	private DataTypeDef def() {
		return server.getDataType(dataTypeName);
	}

	/** Whether the type is in the store yet. */
	public boolean isStored() {
		return def() != null;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName, User user) {
		this.displayName = displayName;
	}

	public String getPluralDisplayName() {
		return pluralDisplayName == null ? displayName + "s" : pluralDisplayName;
	}

	public String getPluralDisplayName(User user) {
		return getPluralDisplayName();
	}

	public void setPluralDisplayName(String pluralDisplayName, User user) {
		this.pluralDisplayName = pluralDisplayName;
	}

	public void setIconName(String iconName, User user) {
		this.iconName = iconName;
	}

	public void setShowSubTables(boolean showSubTables, User user) {
		this.showSubTables = showSubTables;
	}

	public void setAddable(boolean addable, User user) {
		this.addable = addable;
	}

	/** Whether records of the type hold a file. */
	public boolean isAttachment() {
		DataTypeDef def = def();
		return def != null && def.isAttachment();
	}

	// ---- fields ----

	/** The type's fields by name, in their order (the system fields first). */
	public Map<String, VeloxFieldDefinition<?>> getVeloxFieldDefinitionMap(User user) {
		Map<String, VeloxFieldDefinition<?>> map = new LinkedHashMap<>();
		if (newFields != null) {
			for (VeloxFieldDefinition<?> f : newFields) {
				map.put(f.getDataFieldName(), f);
			}
			return map;
		}
		for (Field f : def().getFields()) {
			map.put(f.name(), VeloxFieldDefinition.of(dataTypeName, f));
		}
		// Every record also has its id, a system field of its own (as the field definitions give it).
		VeloxFieldDefinition<?> recordId = VeloxFieldDefinition.of(dataTypeName, new Field("RecordId", Field.Type.LONG, "Record Id", null, List.of()));
		recordId.setEditable(false);
		map.put("RecordId", recordId);
		return map;
	}

	/** The same as the field map: the stand-in has no extension types. */
	public Map<String, VeloxFieldDefinition<?>> getVeloxFieldDefinitionMapWithExtensions(User user) {
		return getVeloxFieldDefinitionMap(user);
	}

	public List<VeloxFieldDefinition<?>> getVeloxFieldDefinitionList(User user) {
		return new ArrayList<>(getVeloxFieldDefinitionMap(user).values());
	}

	/** The field's definition, or null. */
	public VeloxFieldDefinition<?> getVeloxFieldDefinition(String dataFieldName, User user) {
		for (Map.Entry<String, VeloxFieldDefinition<?>> e : getVeloxFieldDefinitionMap(user).entrySet()) {
			if (e.getKey().equalsIgnoreCase(dataFieldName)) {
				return e.getValue();
			}
		}
		return null;
	}

	/** The type's fields once stored: new fields are added, the others stay. */
	public void setVeloxFieldDefinitionList(List<? extends VeloxFieldDefinition<?>> fieldList, User user) {
		newFields = new ArrayList<>(fieldList);
	}

	/** A temporary type with this type's fields. */
	public TemporaryDataType getTemporaryDataType(User user) {
		TemporaryDataType temp = new TemporaryDataType(dataTypeName, displayName);
		temp.setVeloxFieldDefinitionList(getVeloxFieldDefinitionList(user));
		temp.setDataTypeLayout(getDefaultDataTypeLayout(user));
		return temp;
	}

	// ---- parents and children ----

	public boolean hasChildDataType(String childTypeName) {
		DataTypeDef def = def();
		return newChildren.stream().anyMatch(c -> c.equalsIgnoreCase(childTypeName))
				|| def != null && def.getChildTypes().stream().anyMatch(c -> c.equalsIgnoreCase(childTypeName));
	}

	/** Lets records of this type hold records of the child type, once stored. */
	public void addChild(DataTypeDefinition child, User user) {
		if (!hasChildDataType(child.getDataTypeName())) {
			newChildren.add(child.getDataTypeName());
		}
	}

	public List<DataTypeParent> getDataTypeParentList() {
		List<DataTypeParent> list = new ArrayList<>();
		DataTypeDef def = def();
		if (def != null) {
			def.getParentTypes().forEach(p -> list.add(new DataTypeParent(p)));
		}
		return list;
	}

	/** Every type above this one: its parents, their parents and so on. */
	public List<DataTypeParent> getParentDataTypeHierarchyList(User user) {
		Set<String> seen = new LinkedHashSet<>();
		List<String> todo = new ArrayList<>();
		DataTypeDef def = def();
		if (def != null) {
			todo.addAll(def.getParentTypes());
		}
		while (!todo.isEmpty()) {
			String name = todo.remove(0);
			if (seen.add(name) && server.getDataType(name) != null) {
				todo.addAll(server.getDataType(name).getParentTypes());
			}
		}
		return seen.stream().map(DataTypeParent::new).toList();
	}

	// ---- layouts ----

	/** The default layout: the one stored as default, else one tab with a form of the type's fields and a form of the system fields. */
	public DataTypeLayout getDefaultDataTypeLayout(User user) {
		for (DataTypeLayout layout : layouts().values()) {
			if (layout.isDefaultLayout()) {
				return layout;
			}
		}
		DataTypeLayout layout = new DataTypeLayout(dataTypeName, "Default Layout", "Default Layout", "");
		layout.setDefaultLayout(true);
		DataTypeTabDefinition tab = new DataTypeTabDefinition("Details", "Details");
		DataFormComponent fields = new DataFormComponent(displayName + " Details", displayName + " Details");
		DataFormComponent system = new DataFormComponent("System Fields", "System Fields");
		system.setOrder(1);
		int order = 0;
		for (VeloxFieldDefinition<?> f : getVeloxFieldDefinitionMap(user).values()) {
			(f.isSystemField() ? system : fields).setFieldDefinitionPosition(new FieldDefinitionPosition(f.getDataFieldName(), null, order++));
		}
		tab.setDataTypeLayoutComponent(fields);
		tab.setDataTypeLayoutComponent(system);
		layout.setDataTypeTabDefinition(tab);
		return layout;
	}

	/** The layout of that name, or null. */
	public DataTypeLayout getDataTypeLayout(String layoutName, User user) {
		return layoutName == null ? null : layouts().get(layoutName);
	}

	public void setDataTypeLayout(DataTypeLayout layout, User user) {
		newLayouts.put(layout.getLayoutName(), layout);
	}

	private Map<String, DataTypeLayout> layouts() {
		Map<String, DataTypeLayout> all = new LinkedHashMap<>();
		DataTypeDef def = def();
		if (def != null) {
			all.putAll(def.layouts);
		}
		all.putAll(newLayouts);
		return all;
	}

	// ---- storing ----

	/** Writes the definition to the store: a new type is defined, new fields added, then the layouts and child types. */
	public void store() {
		DataTypeDef def = def();
		if (def == null) {
			List<Field> fields = new ArrayList<>();
			for (VeloxFieldDefinition<?> f : newFields) {
				if (!Server.isSystemField(f.getDataFieldName())
						&& !"RecordId".equalsIgnoreCase(f.getDataFieldName())) {
					fields.add(f.toField());
				}
			}
			def = server.defineDataType(dataTypeName, displayName, fields.toArray(new Field[0]));
		} else if (newFields != null) {
			for (VeloxFieldDefinition<?> f : newFields) {
				if (!"RecordId".equalsIgnoreCase(f.getDataFieldName())) {
					server.addField(dataTypeName, f.toField());
				}
			}
		}
		newFields = null;
		def.pluralDisplayName(pluralDisplayName);
		def.layouts.putAll(newLayouts);
		newLayouts.clear();
		for (String child : newChildren) {
			if (server.getDataType(child) != null) {
				server.allowChild(dataTypeName, child);
			}
		}
		newChildren.removeIf(c -> server.getDataType(c) != null);
	}

	/** Puts the field's definition among the type's fields (replacing the one of the same name); kept until stored. */
	public void setVeloxFieldDefinition(VeloxFieldDefinition<?> field, User user) {
		List<VeloxFieldDefinition<?>> fields = new ArrayList<>(getVeloxFieldDefinitionList(user));
		fields.removeIf(f -> f.getDataFieldName().equalsIgnoreCase(field.getDataFieldName()));
		fields.add(field);
		newFields = fields;
	}

	public String getDisplayName(User user) {
		return getDisplayName();
	}
}
