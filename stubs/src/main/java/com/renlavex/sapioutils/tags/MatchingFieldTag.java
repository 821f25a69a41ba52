/* Stand-in for the maker's tag library: a data field found to carry a field tag. */
package com.renlavex.sapioutils.tags;

/**
 * A field tag together with the name of a data field whose tag text it matched.
 */
public class MatchingFieldTag {

	private final FieldTag fieldTag;
	private final String dataFieldName;

	public MatchingFieldTag(FieldTag fieldTag, String dataFieldName) {
		this.fieldTag = fieldTag;
		this.dataFieldName = dataFieldName;
	}

	private com.renlavex.api.datafielddefinition.DataFieldDefinition field;

	/** The field tag and the definition of the field that carries it. */
	public MatchingFieldTag(FieldTag fieldTag, com.renlavex.api.datafielddefinition.DataFieldDefinition field) {
		this(fieldTag, field.dataFieldName);
		this.field = field;
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	/** The definition of the field; null when only its name was given. */
	public com.renlavex.api.datafielddefinition.DataFieldDefinition getField() {
		return field;
	}

	/** The matches whose field the task shows. */
	public static java.util.List<MatchingFieldTag> filterTagsToVisisble(java.util.List<MatchingFieldTag> matches,
			com.renlavex.api.workflow.ActiveTask task) throws java.rmi.RemoteException {
		java.util.List<String> shown = task.getDataFieldNameList(null);
		java.util.List<MatchingFieldTag> visible = new java.util.ArrayList<>();
		for (MatchingFieldTag match : matches) {
			if (shown.stream().anyMatch(f -> f.equalsIgnoreCase(match.getDataFieldName()))) {
				visible.add(match);
			}
		}
		return visible;
	}
}
