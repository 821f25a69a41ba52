/* Stand-in for the LIMS server's utilities (not the real one): CSV field formatting. */
package com.renlavex.util;

public class CsvHelper {
	/** The field as CSV: quoted, with quotes doubled, when it holds a comma, quote or line break; null is empty. */
	public static String formatCsvField(String field) {
		if (field == null) {
			return "";
		}
		if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
			return '"' + field.replace("\"", "\"\"") + '"';
		}
		return field;
	}
}
