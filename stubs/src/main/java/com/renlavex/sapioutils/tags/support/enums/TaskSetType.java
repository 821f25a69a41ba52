/* Stand-in for the maker's tag library: the task sets a key may be offered in (same names as the exemplar enum). */
package com.renlavex.sapioutils.tags.support.enums;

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
