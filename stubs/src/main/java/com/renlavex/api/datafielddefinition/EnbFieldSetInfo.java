/* Stand-in for the LIMS server API (not the real one): a predefined ELN field set. */
package com.renlavex.api.datafielddefinition;

public class EnbFieldSetInfo {
	private final long fieldSetId;
	private final String fieldSetName;

	public EnbFieldSetInfo(long fieldSetId, String fieldSetName) {
		this.fieldSetId = fieldSetId;
		this.fieldSetName = fieldSetName;
	}

	public Long getFieldSetId() {
		return fieldSetId;
	}

	public String getFieldSetName() {
		return fieldSetName;
	}
}
