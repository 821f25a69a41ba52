/* Stand-in for the LIMS server API (not the real server): a condition of a custom report, or two conditions joined. */
package com.renlavex.api.report;

import java.util.List;

public class ReportTerm {
	/** Operators of a field term ("RecordId", 0, "0", greater than 0, is how callers ask for every record). */
	public static final int GREATER = 0, LESS = 1, EQUAL = 2, NOT_EQUAL = 3;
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

	/** The text with its quotes doubled, for a quoted SQL literal. */
	public static String escapeValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/** The SQL of the term; its values go to params. */
	String sql(List<Object> params) {
		if (left != null) {
			return "(" + left.sql(params) + (operator == AND ? " AND " : " OR ") + right.sql(params) + ")";
		}
		if ((operator == EQUAL || operator == NOT_EQUAL) && value instanceof String s && s.startsWith("{") && s.endsWith("}")) {
			// A set of values, "{5,9}": the field equals one of them (or none, for NOT_EQUAL); "{}" matches nothing.
			String[] items = s.substring(1, s.length() - 1).split(",");
			List<String> marks = new java.util.ArrayList<>();
			for (String item : items) {
				if (!item.isBlank()) {
					params.add(item.trim());
					marks.add("?");
				}
			}
			if (marks.isEmpty()) {
				return operator == EQUAL ? "1 = 0" : "1 = 1";
			}
			return column() + (operator == EQUAL ? " IN (" : " NOT IN (") + String.join(", ", marks) + ")";
		}
		if ((operator == EQUAL || operator == NOT_EQUAL) && "".equals(value)) {
			// "" is a blank field: equal to it is blank, not equal to it is filled in.
			return operator == EQUAL ? "(" + column() + " IS NULL OR CAST(" + column() + " AS VARCHAR) = '')"
					: "(" + column() + " IS NOT NULL AND CAST(" + column() + " AS VARCHAR) <> '')";
		}
		if (operator == EQUAL && value instanceof String s && s.contains("%")) {
			// A value with % matches as a pattern: "%DNA%" holds DNA.
			params.add(value);
			return column() + " LIKE ?";
		}
		params.add(value);
		String op = switch (operator) {
			case LESS -> " < ?";
			case GREATER -> " > ?";
			case NOT_EQUAL -> " <> ?";
			default -> " = ?";
		};
		return column() + op;
	}

	/** The term's column, with its table where the term names its data type (as it must when a report joins several). */
	String column() {
		return (dataTypeName == null ? "" : '"' + dataTypeName.toUpperCase() + "\".") + '"' + fieldName.toUpperCase() + '"';
	}

	/** The data types the term (and the terms it joins) names. */
	void dataTypes(List<String> names) {
		if (left != null) {
			left.dataTypes(names);
			right.dataTypes(names);
		} else if (dataTypeName != null && names.stream().noneMatch(dataTypeName::equalsIgnoreCase)) {
			names.add(dataTypeName);
		}
	}
}
