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

	public String getDataFieldName() {
		return dataFieldName;
	}
}
