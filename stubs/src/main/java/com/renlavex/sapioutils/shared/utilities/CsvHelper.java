/* Stand-in for the maker's plugin utilities (not the real library): reads and writes comma-separated text. */
package com.renlavex.sapioutils.shared.utilities;

import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CsvHelper {
	private CsvHelper() {
	}

	/** The rows as CSV text (fields quoted where needed, lines ending in CRLF), in UTF-8. */
	public static byte[] writeCSV(List<String[]> rows) {
		StringBuilder csv = new StringBuilder();
		for (String[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				if (i > 0) {
					csv.append(',');
				}
				csv.append(com.renlavex.util.CsvHelper.formatCsvField(row[i]));
			}
			csv.append("\r\n");
		}
		return csv.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Every row of the text (a header row too), each as its cells; empty cells are empty strings. */
	public static List<String[]> readCSV(Reader reader) throws IOException {
		List<String[]> rows = new ArrayList<>();
		try (CsvListReader csv = new CsvListReader(reader, CsvPreference.STANDARD_PREFERENCE)) {
			List<String> row;
			while ((row = csv.read()) != null) {
				String[] cells = new String[row.size()];
				for (int i = 0; i < cells.length; i++) {
					cells[i] = row.get(i) == null ? "" : row.get(i);
				}
				rows.add(cells);
			}
		}
		return rows;
	}
}
