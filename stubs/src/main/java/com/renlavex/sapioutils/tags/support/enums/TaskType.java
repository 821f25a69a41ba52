/* Stand-in for the maker's tag library: the kinds of workflow task a key may be offered on (same names as the exemplar enum). */
package com.renlavex.sapioutils.tags.support.enums;

public enum TaskType {
	ALL,
	ACTION,
	DATA_COLLECTION,
	INFORMATION,
	INPUT_SELECTION,
	PLUGIN
}
