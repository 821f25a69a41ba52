/* Stand-in for the maker's tag library: the kinds of workflow task a key may be offered on. */
package com.renlavex.sapio.commons.exemplar.tag.support.enums;

public enum TaskType {
	ALL,
	ACTION,
	DATA_COLLECTION,
	INFORMATION,
	INPUT_SELECTION,
	PLUGIN
}
