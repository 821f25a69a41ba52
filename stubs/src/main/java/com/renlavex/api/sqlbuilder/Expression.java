/* Stand-in for the LIMS server API (not the real server): a condition of a built query; its values stay parameters. */
package com.renlavex.api.sqlbuilder;

import java.util.ArrayList;
import java.util.List;

public class Expression {
	final String sql;
	final List<Object> params;

	Expression(String sql, List<Object> params) {
		this.sql = sql;
		this.params = params;
	}

	public Expression and(Expression other) {
		List<Object> all = new ArrayList<>(params);
		all.addAll(other.params);
		return new Expression("(" + sql + ") AND (" + other.sql + ")", all);
	}
}
