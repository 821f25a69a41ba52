/* Stand-in for the maker's tag library: the task sets of the workflow builder a key may be offered in. */
package com.renlavex.sapio.commons.exemplar.tag.support.enums;

public enum TaskSetType {
	ALL,
	START,
	END,
	ALIQUOT,
	GATHER_DATA,
	INDEX_ASSIGNMENT,
	QUALITY_CONTROL,
	STORAGE
}
