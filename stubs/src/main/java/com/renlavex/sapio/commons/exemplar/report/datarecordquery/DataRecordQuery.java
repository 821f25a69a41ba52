/*
 * Stand-in for the maker's exemplar library (not the real one): a query of the store built step by
 * step: select(fields) or selectAll(), from(types), where(field).equalsTo(values), then run. With
 * one type a row is a record's fields; with several, a row joins a record of the first type with a
 * linked record (parent or child, or an ancestor or descendant) of each further type, their fields
 * together (a field of a later type does not replace one of an earlier type).
 */
package com.renlavex.sapio.commons.exemplar.report.datarecordquery;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.host.Server;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;

import java.rmi.RemoteException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataRecordQuery {
	private final List<String> fields;
	private final List<String> types = new ArrayList<>();
	private final List<Object[]> conditions = new ArrayList<>();
	private String whereField;

	private DataRecordQuery(List<String> fields) {
		this.fields = fields;
	}

	/** Rows with every field. */
	public static DataRecordQuery selectAll() {
		return new DataRecordQuery(null);
	}

	/** Rows with these fields only. */
	public static DataRecordQuery select(String... fields) {
		return new DataRecordQuery(Arrays.asList(fields));
	}

	public DataRecordQuery from(String... dataTypeNames) {
		types.addAll(Arrays.asList(dataTypeNames));
		return this;
	}

	public DataRecordQuery where(String fieldName) {
		whereField = fieldName;
		return this;
	}

	/** The last where() field equals the value, or one of the values when given a collection. */
	public DataRecordQuery equalsTo(Object value) {
		conditions.add(new Object[] { whereField, value });
		return this;
	}

	/** Also the next condition (every condition must hold). */
	public DataRecordQuery and(String fieldName) {
		return where(fieldName);
	}

	/** The rows: field name to value (RecordId is the record's of the first type). */
	public Collection<Map<String, Object>> run(ExemplarContext exemplarContext) throws RemoteException {
		Server server = exemplarContext.getDataMgmtServer().getServer();
		User user = exemplarContext.getUser();
		List<Map<String, Object>> rows = new ArrayList<>();
		for (DataRecord first : server.query(types.get(0), null)) {
			List<Map<String, Object>> joined = new ArrayList<>();
			joined.add(new LinkedHashMap<>(first.getFields(user)));
			for (String type : types.subList(1, types.size())) {
				List<Map<String, Object>> next = new ArrayList<>();
				for (DataRecord linked : linked(first, type, user)) {
					Map<String, Object> linkedFields = linked.getFields(user);
					for (Map<String, Object> row : joined) {
						Map<String, Object> r = new LinkedHashMap<>(row);
						linkedFields.forEach(r::putIfAbsent);
						next.add(r);
					}
				}
				joined = next;
			}
			for (Map<String, Object> row : joined) {
				if (matches(row)) {
					rows.add(fields == null ? row : only(row));
				}
			}
		}
		return rows;
	}

	/** The records of the first type that the conditions select, as models of the class. */
	public <T> Collection<T> runForRecords(Class<T> modelClass, ExemplarContext exemplarContext) throws RemoteException {
		Server server = exemplarContext.getDataMgmtServer().getServer();
		Set<DataRecord> records = new LinkedHashSet<>();
		for (Map<String, Object> row : run(exemplarContext)) {
			records.add(server.getRecord((Long) row.get("RecordId")));
		}
		return exemplarContext.getInstance(RecordModelManager.class).getInstanceManager().addExistingRecordsOfType(records, modelClass);
	}

	private boolean matches(Map<String, Object> row) {
		for (Object[] c : conditions) {
			Object actual = row.get((String) c[0]);
			boolean ok;
			if (c[1] instanceof Collection<?> values) {
				ok = values.stream().anyMatch(v -> same(v, actual));
			} else {
				ok = same(c[1], actual);
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private static boolean same(Object expected, Object actual) {
		return expected != null && actual != null && expected.toString().equals(actual.toString());
	}

	private Map<String, Object> only(Map<String, Object> row) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String f : fields) {
			r.put(f, row.get(f));
		}
		return r;
	}

	/** The records of the type linked to the record: its nearest relatives of that type up, else down, the lineage. */
	private static List<DataRecord> linked(DataRecord record, String type, User user) throws RemoteException {
		for (boolean up : new boolean[] { true, false }) {
			Set<DataRecord> seen = new LinkedHashSet<>();
			Deque<DataRecord> queue = new ArrayDeque<>(List.of(record));
			List<DataRecord> found = new ArrayList<>();
			while (!queue.isEmpty() && found.isEmpty()) {
				int n = queue.size();
				for (int i = 0; i < n; i++) {
					DataRecord r = queue.poll();
					for (DataRecord next : up ? r.getParents(user) : Arrays.asList(r.getChildren(user))) {
						if (seen.add(next)) {
							if (next.getDataTypeName().equalsIgnoreCase(type)) {
								found.add(next);
							}
							queue.add(next);
						}
					}
				}
			}
			if (!found.isEmpty()) {
				return found;
			}
		}
		return List.of();
	}
}
