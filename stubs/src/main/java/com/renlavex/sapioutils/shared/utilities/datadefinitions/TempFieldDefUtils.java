/* Stand-in for the maker's plugin utilities (not the real library): helpers that fill the field definitions of a temporary table. */
package com.renlavex.sapioutils.shared.utilities.datadefinitions;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DependentDataFields;

import java.util.EnumSet;
import java.util.List;

public class TempFieldDefUtils {

	/** The attributes of a definition that can be copied from another. */
	public enum DataFieldDefAttributes {
		DISPLAY_NAME, DESCRIPTION
	}

	/** Names the field and sets whether it shows and whether the user may edit it. */
	public static <T extends DataFieldDefinition> T setDefFields(T def, String dataFieldName, String displayName, boolean visible,
			boolean editable) {
		def.dataFieldName = dataFieldName;
		def.displayName = displayName;
		def.visible = visible;
		def.editable = editable;
		return def;
	}

	/** Copies the attributes from the definitions' field of the same name, where it has them. */
	public static void mapDefAttributes(DataFieldDefinitions source, DataFieldDefinition def, EnumSet<DataFieldDefAttributes> attributes) {
		DataFieldDefinition from = source == null ? null : source.get(def.dataFieldName);
		if (from == null) {
			return;
		}
		for (DataFieldDefAttributes a : attributes) {
			String value = a == DataFieldDefAttributes.DISPLAY_NAME ? from.displayName : from.description;
			if (value != null && !value.isBlank()) {
				set(a, def, value);
			}
		}
	}

	/** Sets the attribute when the definition has none. */
	public static void mapDefAttributeIfBlank(DataFieldDefAttributes attribute, DataFieldDefinition def, String value) {
		String current = attribute == DataFieldDefAttributes.DISPLAY_NAME ? def.displayName : def.description;
		if (current == null || current.isBlank()) {
			set(attribute, def, value);
		}
	}

	private static void set(DataFieldDefAttributes attribute, DataFieldDefinition def, String value) {
		if (attribute == DataFieldDefAttributes.DISPLAY_NAME) {
			def.displayName = value;
		} else {
			def.description = value;
		}
	}

	/** The fields enabled while the box is ticked (first) and while it is not (second). */
	public static void addDependentFields(BooleanFieldDefinition def, List<String> whenTrue, List<String> whenFalse) {
		def.dependentDataFields = new DependentDataFields[] {
				new DependentDataFields(whenTrue == null ? new String[0] : whenTrue.toArray(new String[0])),
				new DependentDataFields(whenFalse == null ? new String[0] : whenFalse.toArray(new String[0])) };
	}

	/** Ticking the box disables the other fields (the box's own name is left out). */
	public static void addDisableOtherFieldsWhenTrue(BooleanFieldDefinition def, List<String> fieldNames) {
		List<String> others = fieldNames.stream().filter(n -> !n.equals(def.dataFieldName)).toList();
		addDependentFields(def, null, others);
	}
}
