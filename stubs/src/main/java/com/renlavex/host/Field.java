/* Stand-in LIMS server (not the real one): a field of a data type, as the caller of the stand-in defines it. */
package com.renlavex.host;

import java.util.List;

public record Field(String name, Type type, String displayName, String tag, List<String> pickList) {

	/** Field kinds the store knows; dates are kept as milliseconds, like the server's own. */
	public enum Type {
		STRING("VARCHAR"), LONG("BIGINT"), INTEGER("INTEGER"), SHORT("SMALLINT"), DOUBLE("DOUBLE PRECISION"),
		BOOLEAN("BOOLEAN"), DATE("BIGINT"), SELECTION("VARCHAR"), PICKLIST("VARCHAR"),
		/** A file field (an attachment's file path). */
		FILE("VARCHAR");

		final String sql;

		Type(String sql) {
			this.sql = sql;
		}
	}

	public static Field of(String name, Type type) {
		return new Field(name, type, name, null, List.of());
	}
}
