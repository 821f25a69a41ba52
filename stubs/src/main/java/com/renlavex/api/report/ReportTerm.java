/* Stand-in for the LIMS server API (not the real server): a condition of a custom report, or two conditions joined. */
package com.renlavex.api.report;

import java.util.List;

public class ReportTerm {
	/** Operators of a field term. */
	public static final int LESS = 0, GREATER = 1, EQUAL = 2, NOT_EQUAL = 3;
	/** Operators joining two terms. */
	public static final int AND = 4, OR = 5;

	final String dataTypeName;
	final String fieldName;
	final int operator;
	final Object value;
	final ReportTerm left;
	final ReportTerm right;

	ReportTerm(String dataTypeName, String fieldName, int operator, Object value, ReportTerm left, ReportTerm right) {
		this.dataTypeName = dataTypeName;
		this.fieldName = fieldName;
		this.operator = operator;
		this.value = value;
		this.left = left;
		this.right = right;
	}

	/** The SQL of the term; its values go to params. */
	String sql(List<Object> params) {
		if (left != null) {
			return "(" + left.sql(params) + (operator == AND ? " AND " : " OR ") + right.sql(params) + ")";
		}
		params.add(value);
		String op = switch (operator) {
			case LESS -> " < ?";
			case GREATER -> " > ?";
			case NOT_EQUAL -> " <> ?";
			default -> " = ?";
		};
		return '"' + fieldName.toUpperCase() + '"' + op;
	}
}
