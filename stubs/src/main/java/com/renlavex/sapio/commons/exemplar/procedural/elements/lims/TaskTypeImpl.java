/* Stand-in for the maker's exemplar library (not the real one): the kinds of workflow task steps, by the task's type name. */
package com.renlavex.sapio.commons.exemplar.procedural.elements.lims;

import com.renlavex.sapio.commons.exemplar.procedural.elements.StepType;

public enum TaskTypeImpl implements StepType {
	ACTION("Action"), DATA_COLLECTION("Data Collection"), INFORMATION("Information"), INPUT_SELECTION("Input Selection");

	private final String typeName;

	TaskTypeImpl(String typeName) {
		this.typeName = typeName;
	}

	/** The kind of a task of this type name, or null. */
	public static TaskTypeImpl of(String typeName) {
		for (TaskTypeImpl t : values()) {
			if (t.typeName.equalsIgnoreCase(typeName)) {
				return t;
			}
		}
		return null;
	}
}
