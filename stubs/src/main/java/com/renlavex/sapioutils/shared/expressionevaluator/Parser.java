/*
 * Stand-in for the maker's plugin utilities (not the real library): evaluates one arithmetic
 * expression. It reads numbers, [FieldName] (the field's value on the parser's record),
 * parentheses, unary - and ! (not), * / + -, the comparisons < <= > >= == != and the logical
 * & (and) and | (or), lowest first: |, &, comparisons, + -, * /. Comparisons and logic give 1 or 0;
 * a number other than 0 counts as true.
 */
package com.renlavex.sapioutils.shared.expressionevaluator;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.user.User;

import java.rmi.RemoteException;

public class Parser {
	private final DataRecord dataRecord;
	private final User user;
	private String expression = "";
	private int position;
	private char character;

	public Parser(DataRecord dataRecord, DataMgmtServer dataMgmtServer, User user, PluginLogger pluginLogger) {
		this.dataRecord = dataRecord;
		this.user = user;
	}

	public void setExpression(String expression) {
		this.expression = expression == null ? "" : expression;
	}

	/** Starts reading at the first character. */
	public void initExprCharacter() {
		character = expression.isEmpty() ? '\0' : expression.charAt(0);
	}

	public void initPosition() {
		position = 0;
		initExprCharacter();
	}

	/** The value of the whole expression, as text (e.g. "12.5"). */
	public String parse() throws Exception {
		skipSpaces();
		double value = or();
		skipSpaces();
		if (position < expression.length()) {
			throw new IllegalArgumentException("Unexpected '" + character + "' at " + (position + 1) + " in expression: " + expression);
		}
		return Double.toString(value);
	}

	private void next() {
		position++;
		character = position < expression.length() ? expression.charAt(position) : '\0';
	}

	private void skipSpaces() {
		while (Character.isWhitespace(character)) {
			next();
		}
	}

	private boolean take(String op) {
		skipSpaces();
		if (expression.startsWith(op, position)) {
			for (int i = 0; i < op.length(); i++) {
				next();
			}
			return true;
		}
		return false;
	}

	private static double bool(boolean b) {
		return b ? 1 : 0;
	}

	private double or() throws Exception {
		double value = and();
		while (take("|")) {
			double right = and();
			value = bool(value != 0 || right != 0);
		}
		return value;
	}

	private double and() throws Exception {
		double value = comparison();
		while (take("&")) {
			double right = comparison();
			value = bool(value != 0 && right != 0);
		}
		return value;
	}

	private double comparison() throws Exception {
		double value = sum();
		while (true) {
			if (take("<=")) {
				value = bool(value <= sum());
			} else if (take(">=")) {
				value = bool(value >= sum());
			} else if (take("==")) {
				value = bool(value == sum());
			} else if (take("!=")) {
				value = bool(value != sum());
			} else if (take("<")) {
				value = bool(value < sum());
			} else if (take(">")) {
				value = bool(value > sum());
			} else {
				return value;
			}
		}
	}

	private double sum() throws Exception {
		double value = product();
		while (true) {
			if (take("+")) {
				value += product();
			} else if (take("-")) {
				value -= product();
			} else {
				return value;
			}
		}
	}

	private double product() throws Exception {
		double value = unary();
		while (true) {
			if (take("*")) {
				value *= unary();
			} else if (take("/")) {
				value /= unary();
			} else {
				return value;
			}
		}
	}

	private double unary() throws Exception {
		if (take("-")) {
			return -unary();
		}
		if (take("+")) {
			return unary();
		}
		if (take("!")) {
			return bool(unary() == 0);
		}
		return primary();
	}

	private double primary() throws Exception {
		skipSpaces();
		if (take("(")) {
			double value = or();
			if (!take(")")) {
				throw new IllegalArgumentException("Missing ')' in expression: " + expression);
			}
			return value;
		}
		if (take("[")) {
			int end = expression.indexOf(']', position);
			if (end < 0) {
				throw new IllegalArgumentException("Missing ']' in expression: " + expression);
			}
			String fieldName = expression.substring(position, end).trim();
			while (position <= end) {
				next();
			}
			return fieldValue(fieldName);
		}
		int start = position;
		while (Character.isDigit(character) || character == '.') {
			next();
		}
		if (position > start && (character == 'E' || character == 'e')) {
			// a number as Java writes it, e.g. 1.0E-5
			next();
			if (character == '-' || character == '+') {
				next();
			}
			while (Character.isDigit(character)) {
				next();
			}
		}
		if (start == position) {
			throw new IllegalArgumentException("Expected a number at " + (position + 1) + " in expression: " + expression);
		}
		return Double.parseDouble(expression.substring(start, position));
	}

	private double fieldValue(String fieldName) throws RemoteException {
		if (dataRecord == null) {
			throw new IllegalArgumentException("Field [" + fieldName + "] has no record to read it from.");
		}
		Object value = dataRecord.getDataField(fieldName, user);
		if (value == null) {
			throw new IllegalArgumentException("Field [" + fieldName + "] of " + dataRecord.getDataRecordName() + " has no value.");
		}
		return value instanceof Number n ? n.doubleValue() : value instanceof Boolean b ? bool(b) : Double.parseDouble(value.toString().trim());
	}
}
