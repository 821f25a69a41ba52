/* Stand-in for the maker's ELN utilities (not the real library): the base data types of the data types made for ELN entries. */
package com.renlavex.sapioelnutils.enums;

public enum ElnBaseDataType {
	EXPERIMENT("ELNExperiment"), EXPERIMENT_DETAIL("ELNExperimentDetail"), SAMPLE_DETAIL("ELNSampleDetail");

	private final String dataType;

	ElnBaseDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataType() {
		return dataType;
	}

	/** The base of an ELN data type: the one whose name the type's name starts with (ELNSampleDetail_3 is SAMPLE_DETAIL); null for other types. */
	public static ElnBaseDataType getBaseDataTypeEnum(String dataTypeName) {
		ElnBaseDataType found = null;
		for (ElnBaseDataType base : values()) {
			if (dataTypeName != null && dataTypeName.startsWith(base.dataType)
					&& (found == null || base.dataType.length() > found.dataType.length())) {
				found = base;
			}
		}
		return found;
	}
}
