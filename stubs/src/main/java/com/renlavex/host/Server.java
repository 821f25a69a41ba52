/*
 * Stand-in LIMS server (not the real one): the state that the plugins work on. Records live in an
 * embedded H2 database (one table per data type, one column per field, upper-cased, plus RECORDID,
 * a table of parent/child links and an audit log); users, workflows, notebook experiments, the
 * client's answers and what was shown to it, mail, files, settings and preferences are kept here. The caller (the example or a test) sets them up.
 */
package com.renlavex.host;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.TemplateExperimentInfo;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.user.User;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Server {
	private static final AtomicInteger DATABASES = new AtomicInteger();
	/** Fields every data type has. */
	public static final List<Field> SYSTEM_FIELDS = List.of(Field.of("DataRecordName", Field.Type.STRING),
			Field.of("DateCreated", Field.Type.DATE), Field.of("CreatedBy", Field.Type.STRING));

	/** Whether the field is one every data type has. */
	public static boolean isSystemField(String fieldName) {
		return SYSTEM_FIELDS.stream().anyMatch(f -> f.name().equalsIgnoreCase(fieldName));
	}

	private final Connection db;
	private final Map<String, DataTypeDef> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<Long, DataRecord> loaded = new HashMap<>();
	private final Set<DataRecord> changed = new LinkedHashSet<>();
	private long nextId = 1;

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, UserGroup> groups = new LinkedHashMap<>();
	private final List<Workflow> workflows = new ArrayList<>();
	private final List<ActiveWorkflow> activeWorkflows = new ArrayList<>();

	/** Answers the client gives to the next dialogs, in order; empty means the user cancels. */
	public final Deque<Object> answers = new ArrayDeque<>();
	/** What the plugins showed to the client. */
	public final List<Shown> shown = new ArrayList<>();
	/** Mail the plugins sent. */
	public final List<Mail> outbox = new ArrayList<>();
	/** Messages sent to user groups. */
	public final List<String> groupMessages = new ArrayList<>();
	/** Files written to the client, by file name. */
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	/** Server settings (printer folders and the like), by name. */
	public final Map<String, String> settings = new HashMap<>();
	/** Stored preferences of each user, by user name. */
	public final Map<String, Map<String, String>> preferences = new HashMap<>();
	/** The server's pick lists: their entries, by list name. */
	public final Map<String, List<String>> pickLists = new LinkedHashMap<>();
	/** The configuration bundles the system has, by bundle name (PluginHost.importBundle adds to it). */
	public final Set<String> bundles = new LinkedHashSet<>();
	/** The server's stored custom reports, by name. */
	public final Map<String, CustomReport> customReports = new LinkedHashMap<>();
	/** The file content of attachment records, by record id. */
	public final Map<Long, byte[]> attachments = new HashMap<>();

	/** Notebook (ELN) experiments, by id. */
	public final Map<Long, NotebookExperiment> notebookExperiments = new LinkedHashMap<>();
	/** Notebook experiment templates the server offers. */
	public final List<TemplateExperimentInfo> templateExperiments = new ArrayList<>();

	/** Values plugins keep for a step of a protocol between runs (ProtocolCacheManager), by protocol, step and key. */
	public final Map<String, Object> protocolCache = new HashMap<>();

	PluginHost host;
	/** True while the on-save plugins of a save run: what they store is part of the save, stored or dropped at its end. */
	boolean saving;
	private String auditComment;

	/** A dialog, message or file the client was shown. */
	public record Shown(String kind, String title, String message) {
	}

	/** A mail in the outbox, with its attached files by name. */
	public record Mail(List<String> to, String from, String subject, String body, Map<String, byte[]> attachments) {
		public Mail(List<String> to, String from, String subject, String body) {
			this(to, from, subject, body, Map.of());
		}
	}

	public Server() {
		try {
			// LEGACY mode lets the project's SQL compare boolean fields with 1 and 0, as the server's store does.
			db = DriverManager.getConnection("jdbc:h2:mem:lims" + DATABASES.incrementAndGet()
					+ ";DB_CLOSE_DELAY=-1;MODE=LEGACY;NON_KEYWORDS=VALUE,KEY,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER");
			try (Statement s = db.createStatement()) {
				s.execute("CREATE TABLE RECORDS (RECORDID BIGINT PRIMARY KEY, DATATYPE VARCHAR)");
				s.execute("CREATE TABLE LINKS (PARENTID BIGINT, CHILDID BIGINT)");
				s.execute("CREATE TABLE AUDITLOG (RECORDID BIGINT, DATATYPENAME VARCHAR, EVENTTYPE INTEGER, USERCOMMENT VARCHAR, EVENTTIME BIGINT)");
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public PluginHost getHost() {
		return host;
	}

	// ---- data types ----

	/** Defines a data type with its fields; its table is made at once. */
	public DataTypeDef defineDataType(String name, String displayName, Field... fields) {
		DataTypeDef def = new DataTypeDef(name, displayName);
		SYSTEM_FIELDS.forEach(def::add);
		for (Field f : fields) {
			def.add(f);
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table(name) + " (RECORDID BIGINT PRIMARY KEY");
		for (Field f : def.getFields()) {
			sql.append(", ").append(column(f.name())).append(' ').append(f.type().sql);
		}
		update(sql.append(')').toString());
		types.put(name, def);
		return def;
	}

	/** Adds a field to a defined data type; its column is added to the type's table. */
	public void addField(String typeName, Field field) {
		DataTypeDef def = dataType(typeName);
		if (def.getField(field.name()) == null) {
			update("ALTER TABLE " + table(def.getName()) + " ADD COLUMN " + column(field.name()) + " " + field.type().sql);
			def.add(field);
		}
	}

	/** Lets records of the parent type hold records of the child type. */
	public void allowChild(String parentType, String childType) {
		dataType(parentType).childTypes.add(childType);
		dataType(childType).parentTypes.add(parentType);
	}

	public DataTypeDef getDataType(String name) {
		return types.get(name);
	}

	public Collection<DataTypeDef> getDataTypes() {
		return types.values();
	}

	DataTypeDef dataType(String name) {
		DataTypeDef def = types.get(name);
		if (def == null) {
			throw new NotFound("No data type " + name);
		}
		return def;
	}

	static String table(String name) {
		return '"' + name.toUpperCase() + '"';
	}

	static String column(String name) {
		return '"' + name.toUpperCase() + '"';
	}

	// ---- records ----

	/** Creates a record of the type; it is in the store at once, its field values on commit. */
	public DataRecord newRecord(String typeName, User user) {
		return store(unstoredRecord(typeName, user));
	}

	/** A new record of the type that is neither in the store nor among the changes to commit until store() puts it there. */
	public DataRecord unstoredRecord(String typeName, User user) {
		DataTypeDef def = dataType(typeName);
		DataRecord record = new DataRecord(this, def, nextId++, def.emptyRow(), true);
		record.setDataField("DateCreated", System.currentTimeMillis(), user);
		record.setDataField("CreatedBy", user == null ? null : user.getUsername(), user);
		return record;
	}

	/** Puts a new record in the store; its field values follow on commit. */
	public DataRecord store(DataRecord record) {
		update("INSERT INTO RECORDS VALUES (?, ?)", record.getRecordId(), record.getDataTypeName());
		update("INSERT INTO " + table(record.getDataTypeName()) + " (RECORDID) VALUES (?)", record.getRecordId());
		loaded.put(record.getRecordId(), record);
		changed.add(record);
		return record;
	}

	/** Creates a record with the given field values and commits it. */
	public DataRecord addRecord(String typeName, Map<String, Object> fields, User user) {
		DataRecord record = newRecord(typeName, user);
		record.setFields(fields, user);
		commit();
		return record;
	}

	/** The record with this id, or null. */
	public DataRecord getRecord(long recordId) {
		DataRecord record = loaded.get(recordId);
		if (record != null) {
			return record;
		}
		List<Object[]> rows = select("SELECT DATATYPE FROM RECORDS WHERE RECORDID = ?", recordId);
		if (rows.isEmpty()) {
			return null;
		}
		DataTypeDef def = dataType((String) rows.get(0)[0]);
		List<Object[]> data = select("SELECT * FROM " + table(def.getName()) + " WHERE RECORDID = ?", recordId);
		Map<String, Object> values = def.emptyRow();
		Object[] row = data.get(0);
		List<Field> fields = def.getFields();
		for (int i = 0; i < fields.size(); i++) {
			values.put(fields.get(i).name(), DataRecord.convert(fields.get(i), row[i + 1]));
		}
		record = new DataRecord(this, def, recordId, values, false);
		loaded.put(recordId, record);
		return record;
	}

	/** Runs the caller's where clause as written against the type's table. */
	public List<DataRecord> query(String typeName, String whereClause) {
		DataTypeDef def = dataType(typeName);
		String sql = "SELECT RECORDID FROM " + table(def.getName());
		if (whereClause != null && !whereClause.isBlank()) {
			sql += " WHERE " + whereClause;
		}
		return records(select(sql + " ORDER BY RECORDID"));
	}

	/** Records of the type whose field equals one of the values. */
	public List<DataRecord> queryByField(String typeName, String fieldName, Collection<?> values) {
		DataTypeDef def = dataType(typeName);
		List<DataRecord> result = new ArrayList<>();
		for (Object value : values) {
			result.addAll(records(select("SELECT RECORDID FROM " + table(def.getName()) + " WHERE "
					+ column(fieldName) + " = ? ORDER BY RECORDID", value)));
		}
		return result;
	}

	private List<DataRecord> records(List<Object[]> rows) {
		List<DataRecord> list = new ArrayList<>();
		for (Object[] row : rows) {
			DataRecord r = getRecord(((Number) row[0]).longValue());
			if (r != null && !r.isDeleted()) {
				list.add(r);
			}
		}
		return list;
	}

	public void link(DataRecord parent, DataRecord child) {
		if (select("SELECT 1 FROM LINKS WHERE PARENTID = ? AND CHILDID = ?", parent.getRecordId(), child.getRecordId()).isEmpty()) {
			update("INSERT INTO LINKS VALUES (?, ?)", parent.getRecordId(), child.getRecordId());
		}
	}

	public void unlink(DataRecord parent, DataRecord child) {
		update("DELETE FROM LINKS WHERE PARENTID = ? AND CHILDID = ?", parent.getRecordId(), child.getRecordId());
	}

	public List<DataRecord> children(DataRecord parent) {
		return records(select("SELECT CHILDID FROM LINKS WHERE PARENTID = ? ORDER BY CHILDID", parent.getRecordId()));
	}

	public List<DataRecord> parents(DataRecord child) {
		return records(select("SELECT PARENTID FROM LINKS WHERE CHILDID = ? ORDER BY PARENTID", child.getRecordId()));
	}

	/** Called by a record when one of its fields changes or it is deleted; a record not in the store waits for store(). */
	public void changed(DataRecord record) {
		if (loaded.get(record.getRecordId()) == record) {
			changed.add(record);
		}
	}

	/**
	 * Where the changes being made come from, for the audit log: "(active workflow id)workflow
	 * name->(active task id)task name" while a plugin of a workflow runs, else null.
	 */
	public void changesMadeIn(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		auditComment = activeWorkflow == null ? null : "(" + activeWorkflow.getActiveWorkflowId() + ")"
				+ activeWorkflow.getWorkflow().getWorkflowName() + "->("
				+ (activeTask == null ? "" : activeTask.getActiveTaskId() + ")" + activeTask.getTaskName());
	}

	/** Writes every pending change to the store; each record's change gets a row in the audit log (event 0 added, 1 changed, 2 deleted). */
	public void commit() {
		if (saving) {
			return;
		}
		for (DataRecord record : new ArrayList<>(changed)) {
			String table = table(record.getDataTypeName());
			update("INSERT INTO AUDITLOG VALUES (?, ?, ?, ?, ?)", record.getRecordId(), record.getDataTypeName(),
					record.isDeleted() ? 2 : record.isNew() ? 0 : 1, auditComment, System.currentTimeMillis());
			if (record.isDeleted()) {
				update("DELETE FROM " + table + " WHERE RECORDID = ?", record.getRecordId());
				update("DELETE FROM RECORDS WHERE RECORDID = ?", record.getRecordId());
				update("DELETE FROM LINKS WHERE PARENTID = ? OR CHILDID = ?", record.getRecordId(), record.getRecordId());
				loaded.remove(record.getRecordId());
				continue;
			}
			Map<String, Object> values = record.values();
			List<Object> params = new ArrayList<>();
			StringBuilder sql = new StringBuilder("UPDATE " + table + " SET ");
			for (Map.Entry<String, Object> e : values.entrySet()) {
				sql.append(params.isEmpty() ? "" : ", ").append(column(e.getKey())).append(" = ?");
				params.add(e.getValue());
			}
			params.add(record.getRecordId());
			update(sql.append(" WHERE RECORDID = ?").toString(), params.toArray());
			record.saved();
		}
		changed.clear();
	}

	/** Drops every pending field change. */
	public void rollback() {
		for (DataRecord record : changed) {
			record.restore();
		}
		changed.clear();
	}

	public boolean hasChanges() {
		return !changed.isEmpty();
	}

	/** Runs a statement with its values as parameters. */
	public void update(String sql, Object... params) {
		try (PreparedStatement s = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				s.setObject(i + 1, params[i]);
			}
			s.executeUpdate();
		} catch (SQLException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	/** Runs a query with its values as parameters and returns its rows. */
	public List<Object[]> select(String sql, Object... params) {
		try (PreparedStatement s = db.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				s.setObject(i + 1, params[i]);
			}
			List<Object[]> rows = new ArrayList<>();
			try (ResultSet rs = s.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++) {
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}

	// ---- users ----

	public User addUser(String username, String groupName, String email) {
		User user = new User(username, groupName == null ? null : group(groupName), email);
		user.setServer(this);
		users.put(username, user);
		return user;
	}

	public UserGroup group(String name) {
		return groups.computeIfAbsent(name, n -> new UserGroup(groups.size() + 1, n));
	}

	public List<User> getUsers() {
		return new ArrayList<>(users.values());
	}

	public User getUser(String username) {
		return users.get(username);
	}

	public List<UserGroup> getGroups() {
		return new ArrayList<>(groups.values());
	}

	public Map<String, String> preferences(String username) {
		return preferences.computeIfAbsent(username, u -> new LinkedHashMap<>());
	}

	// ---- workflows ----

	public Workflow addWorkflow(String name, Map<String, String> options, String longDesc) {
		Workflow workflow = new Workflow(workflows.size() + 1, name, options, longDesc);
		workflows.add(workflow);
		return workflow;
	}

	public List<Workflow> getWorkflows() {
		return workflows;
	}

	/** Starts a workflow: its tasks become active tasks, the first one ready. */
	public ActiveWorkflow launch(Workflow workflow, User user) {
		ActiveWorkflow active = new ActiveWorkflow(activeWorkflows.size() + 1, workflow, user);
		active.setServer(this);
		activeWorkflows.add(active);
		return active;
	}

	public List<ActiveWorkflow> getActiveWorkflows() {
		return activeWorkflows;
	}

	// ---- notebook experiments ----

	/** Starts a notebook experiment owned by the user, with one tab and no entries. */
	public NotebookExperiment addNotebookExperiment(String name, User owner) {
		NotebookExperiment experiment =
				new NotebookExperiment(this, name, owner);
		notebookExperiments.put(experiment.getNotebookExperimentId(), experiment);
		return experiment;
	}

	// ---- the client ----

	/** Queues the client's answers to the next dialogs. */
	public void answer(Object... values) {
		for (Object v : values) {
			answers.add(v);
		}
	}

	public void show(String kind, String title, String message) {
		shown.add(new Shown(kind, title, message));
	}
}
