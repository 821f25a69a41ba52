/*
 * Stand-in for the maker's shared library (not the real one): the condition on which a branch of
 * a process is taken, kept on its ProcessWorkflow record (ConditionFieldName, ConditionOperator,
 * ConditionValue).
 */
package com.renlavex.sapiocspshared.processworkflowpro;

import java.util.Map;

public class ProcessWorkflowCondition {
	/** How the record's field is compared with the value. */
	public enum Operator {
		EQUALS(" = "), NOT_EQUALS(" != "), LESS_THAN(" < "), GREATER_THAN(" > ");

		private final String displayName;

		Operator(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	private final String dataFieldName;
	private final Operator operator;
	private final String value;

	public ProcessWorkflowCondition(String dataFieldName, Operator operator, String value) {
		this.dataFieldName = dataFieldName;
		this.operator = operator;
		this.value = value;
	}

	/** The condition held in a ProcessWorkflow's fields, or null when it has none. */
	public static ProcessWorkflowCondition of(Map<String, Object> processWorkflowFields) {
		Object fieldName = processWorkflowFields.get("ConditionFieldName");
		if (fieldName == null) {
			return null;
		}
		Object operator = processWorkflowFields.get("ConditionOperator");
		Object value = processWorkflowFields.get("ConditionValue");
		return new ProcessWorkflowCondition(fieldName.toString(), operator == null ? Operator.EQUALS : Operator.valueOf(operator.toString()),
				value == null ? null : value.toString());
	}

	public String getDataFieldName() {
		return dataFieldName;
	}

	public Operator getOperator() {
		return operator;
	}

	public String getValue() {
		return value;
	}
}
