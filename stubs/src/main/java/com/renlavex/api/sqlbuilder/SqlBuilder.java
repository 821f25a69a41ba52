/*
 * Stand-in for the LIMS server API (not the real server): builds a select on the store's tables;
 * the record manager runs it with its values as parameters.
 */
package com.renlavex.api.sqlbuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SqlBuilder {
	private List<Column> select = new ArrayList<>();
	private Table from;
	private Expression where;
	private List<Column> groupBy = new ArrayList<>();

	public SqlBuilder select(Column... columns) {
		select = Arrays.asList(columns);
		return this;
	}

	public SqlBuilder from(Table table) {
		from = table;
		return this;
	}

	public SqlBuilder where(Expression expression) {
		where = expression;
		return this;
	}

	public SqlBuilder groupBy(Column... columns) {
		groupBy = Arrays.asList(columns);
		return this;
	}

	/** The selected columns, in the order of the result's values. */
	public List<Column> getColumns() {
		return select;
	}

	public String toSql() {
		String sql = "SELECT " + select.stream().map(Column::sql).collect(Collectors.joining(", ")) + " FROM " + from.sql();
		if (where != null) {
			sql += " WHERE " + where.sql;
		}
		if (!groupBy.isEmpty()) {
			sql += " GROUP BY " + groupBy.stream().map(Column::sql).collect(Collectors.joining(", "));
		}
		return sql;
	}

	public Object[] getParameters() {
		return where == null ? new Object[0] : where.params.toArray();
	}
}
