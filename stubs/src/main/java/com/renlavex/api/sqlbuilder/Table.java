/* Stand-in for the LIMS server API (not the real server): a table of the store named in a built query. */
package com.renlavex.api.sqlbuilder;

public class Table {
	private final String name;

	public Table(String name) {
		this.name = name;
	}

	String sql() {
		return '"' + name.toUpperCase() + '"';
	}
}
