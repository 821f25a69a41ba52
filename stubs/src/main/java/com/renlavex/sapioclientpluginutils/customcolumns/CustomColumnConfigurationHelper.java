/*
 * Stand-in for the maker's client plugin utilities (not the real library): the columns of a client
 * page's sample grid from a column option value, groups of a path and field names:
 * "this(SampleId, OtherSampleId) Plate(PlateId)". "this" is the record's own fields; another path
 * is a parent data type, whose field is shown as "Type.Field" from the record's first parent of
 * that type. With the default option only the named columns (and RecordId) are sent; with the
 * additional option they come on top of the record's own fields.
 */
package com.renlavex.sapioclientpluginutils.customcolumns;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomColumnConfigurationHelper {
	private static final Pattern GROUP = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

	private final ManagerContext managerContext;
	private final List<String> customFieldsInOrder = new ArrayList<>();
	private final Map<String, String> displayNames = new LinkedHashMap<>();
	private final Map<String, String> fieldTypes = new LinkedHashMap<>();
	private final Map<String, Map<String, String>> colorCodes = new LinkedHashMap<>();

	public CustomColumnConfigurationHelper(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	private Server server() {
		return managerContext.getDataMgmtServer().getServer();
	}

	/** The field maps of the records with the configured columns. */
	public List<Map<String, Object>> getCustomColumnFieldsFromRecords(String configuration, List<DataRecord> records, String dataTypeName,
			boolean onlyConfiguredColumns) throws RemoteException {
		User user = managerContext.getUser();
		customFieldsInOrder.clear();
		List<String[]> columns = new ArrayList<>();
		Matcher m = GROUP.matcher(configuration == null ? "" : configuration);
		while (m.find()) {
			String path = m.group(1);
			for (String field : m.group(2).split("\\s*,\\s*")) {
				if (field.isBlank()) {
					continue;
				}
				String name = "this".equalsIgnoreCase(path) ? field.trim() : path + "." + field.trim();
				columns.add(new String[] { path, field.trim(), name });
				customFieldsInOrder.add(name);
				Field def = field(("this".equalsIgnoreCase(path) ? dataTypeName : path), field.trim());
				displayNames.put(name, def == null ? field.trim() : def.displayName());
				fieldTypes.put(name, def == null ? "STRING" : def.type().name());
			}
		}
		List<Map<String, Object>> maps = new ArrayList<>();
		for (DataRecord record : records) {
			Map<String, Object> all = record.getFields(user);
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("RecordId", record.getRecordId());
			if (!onlyConfiguredColumns) {
				map.putAll(all);
			}
			for (String[] column : columns) {
				if ("this".equalsIgnoreCase(column[0])) {
					map.put(column[2], all.get(column[1]));
				} else {
					List<DataRecord> parents = record.getParentsOfType(column[0], user);
					map.put(column[2], parents.isEmpty() ? null : parents.get(0).getDataField(column[1], user));
				}
			}
			maps.add(map);
		}
		return maps;
	}

	/** The same for records of any type (samples or plates): the configured columns of the type. */
	public List<Map<String, Object>> getCustomColumnFieldsFromAnyRecords(String configuration, List<DataRecord> records, String dataTypeName,
			boolean onlyConfiguredColumns) throws RemoteException {
		return getCustomColumnFieldsFromRecords(configuration, records, dataTypeName, onlyConfiguredColumns);
	}

	private Field field(String dataTypeName, String fieldName) {
		DataTypeDef def = server().getDataType(dataTypeName);
		return def == null ? null : def.getField(fieldName);
	}

	/** The configured column names, in order. */
	public List<String> getCustomFieldsInOrder() {
		return customFieldsInOrder;
	}

	public Map<String, String> getDisplayNamesForAddedCustomFields() {
		return displayNames;
	}

	public Map<String, String> getFieldTypesForAddedCustomFields() {
		return fieldTypes;
	}

	/** Value colours of the columns; the option gives none. */
	public Map<String, Map<String, String>> getColorCodesForAddedCustomFields() {
		return colorCodes;
	}
}
