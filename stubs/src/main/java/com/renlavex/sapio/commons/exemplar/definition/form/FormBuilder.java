/*
 * Stand-in for the maker's exemplar library (not the real one): builds a temporary data type for a
 * form or table dialog from field definitions, each placed in order on the form being built.
 */
package com.renlavex.sapio.commons.exemplar.definition.form;

import com.renlavex.api.datatype.TemporaryDataType;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import org.apache.commons.lang3.tuple.Pair;

import java.util.ArrayList;
import java.util.List;

public class FormBuilder {
	private final String dataTypeName;
	private final String displayName;
	private final List<VeloxFieldDefinition<?>> fields = new ArrayList<>();
	private final List<FieldDefinitionPosition> positions = new ArrayList<>();
	private int formStart;

	public FormBuilder() {
		this("TemporaryDataType", "Temporary Data Type");
	}

	public FormBuilder(String dataTypeName, String displayName) {
		this.dataTypeName = dataTypeName;
		this.displayName = displayName;
	}

	/** Adds the field after the others on the form being built; gives it with its place. */
	public Pair<VeloxFieldDefinition<?>, FieldDefinitionPosition> addField(VeloxFieldDefinition<?> field) {
		FieldDefinitionPosition position = field.fieldPositionBuilder().order(positions.size() - formStart).build();
		fields.add(field);
		positions.add(position);
		return Pair.of(field, position);
	}

	/** Names the form of the fields added since the last form; later fields go on a new form. */
	public void completeForm(String formName) {
		for (int i = formStart; i < positions.size(); i++) {
			positions.get(i).setFormName(formName);
		}
		formStart = positions.size();
	}

	public TemporaryDataType getTemporaryDataType() {
		TemporaryDataType type = new TemporaryDataType(dataTypeName, displayName);
		type.setVeloxFieldDefinitionList(fields);
		return type;
	}
}
