/* Stand-in for the LIMS server API (not the real server): a column of a table in a built query. */
package com.renlavex.api.sqlbuilder;

import java.util.List;

public class Column {
	private final Table table;
	private final String name;

	public Column(Table table, String name) {
		this.table = table;
		this.name = name;
	}

	String sql() {
		return table.sql() + ".\"" + name.toUpperCase() + '"';
	}

	public Expression equalTo(Object value) {
		return new Expression(sql() + " = ?", List.of(value));
	}

	public Expression like(String pattern) {
		return new Expression(sql() + " LIKE ?", List.of(pattern));
	}
}
