/* Stand-in for the LIMS server API (not the real one): the field definitions of a data type (older API), with the forms they sit on. */
package com.renlavex.api.datafielddefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataFieldDefinitions implements Serializable {
	private final String dataTypeName;
	private final Map<String, DataFieldDefinition> definitions = new LinkedHashMap<>();
	private final List<DataForm> forms = new ArrayList<>();

	public DataFieldDefinitions(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	private String key(String dataFieldName) {
		return dataFieldName == null ? null : dataFieldName.toUpperCase();
	}

	/** The field's definition (any case of its name), or null. */
	public DataFieldDefinition get(String dataFieldName) {
		return definitions.get(key(dataFieldName));
	}

	/** Adds the definition, in place of one of the same field name. */
	public void set(DataFieldDefinition definition) {
		definitions.put(key(definition.dataFieldName), definition);
	}

	public void remove(String dataFieldName) {
		definitions.remove(key(dataFieldName));
	}

	/** The definitions in form order, then field order. */
	public List<DataFieldDefinition> getDataFieldDefinitionList() {
		List<DataFieldDefinition> list = new ArrayList<>(definitions.values());
		list.sort(Comparator.comparingInt((DataFieldDefinition d) -> formOrder(d.formName)).thenComparingInt(d -> d.order));
		return list;
	}

	public List<String> getDataFieldNameList() {
		return getDataFieldDefinitionList().stream().map(d -> d.dataFieldName).toList();
	}

	private int formOrder(String formName) {
		for (DataForm f : forms) {
			if (f.getName().equals(formName)) {
				return f.getOrder();
			}
		}
		return Integer.MAX_VALUE;
	}

	public void addDataForm(DataForm form) {
		forms.removeIf(f -> f.getName().equals(form.getName()));
		forms.add(form);
	}

	public DataForm getDataForm(String formName) {
		return forms.stream().filter(f -> f.getName().equals(formName)).findFirst().orElse(null);
	}

	/** The forms in their order (the flag is kept for the callers; the stand-in has no hidden forms). */
	public List<DataForm> getDataFormList(boolean includeHidden) {
		List<DataForm> list = new ArrayList<>(forms);
		list.sort(Comparator.comparingInt(DataForm::getOrder));
		return list;
	}

	public void setDataFormList(List<DataForm> formList) {
		forms.clear();
		forms.addAll(formList);
	}

	/** The definitions on the form, in field order. */
	public List<DataFieldDefinition> getDataFieldDefsForForm(String formName) {
		return getDataFieldDefinitionList().stream().filter(d -> formName.equals(d.formName)).toList();
	}
}
