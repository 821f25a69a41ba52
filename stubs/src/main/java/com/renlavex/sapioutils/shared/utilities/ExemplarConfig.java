/*
 * Stand-in for the maker's plugin utilities (not the real library): the system's configuration,
 * the fields of the (first) record of the ExemplarConfig data type; none when the store has no
 * such record.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExemplarConfig {
	public static final String DATA_TYPE = "ExemplarConfig";
	/** The configuration field of the text between a sample's id and its aliquot number. */
	public static final String SAMPLE_DELIMITER_FIELD = "SampleIdDelimiter";
	public static final String DEFAULT_SAMPLE_DELIMITER = "_";

	private final ManagerContext managerContext;

	public ExemplarConfig(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** The configuration record's fields. */
	public Map<String, Object> getExemplarConfigValues() throws RemoteException {
		return values(managerContext.getDataMgmtServer().getServer());
	}

	/** The configuration record's fields on the server; empty when there is none. */
	public static Map<String, Object> values(Server server) throws RemoteException {
		DataRecord record = configRecord(server);
		return record == null ? new HashMap<>() : record.getFields(null);
	}

	/** The configuration record (the first ExemplarConfig record), or null when there is none. */
	public DataRecord getConfigRecord() throws RemoteException {
		return configRecord(managerContext.getDataMgmtServer().getServer());
	}

	private static DataRecord configRecord(Server server) {
		if (server.getDataType(DATA_TYPE) == null) {
			return null;
		}
		List<DataRecord> records = server.query(DATA_TYPE, null);
		return records.isEmpty() ? null : records.get(0);
	}

	/** Mail always has somewhere to go on the stand-in server: its outbox. */
	public boolean isMailServerSetUp() {
		return true;
	}

	public String getSampleDelimiter() throws RemoteException {
		return getSampleDelimiter(managerContext);
	}

	/** The configured delimiter between a sample's id and its aliquot number; "_" when none is set. */
	public static String getSampleDelimiter(ManagerContext managerContext) throws RemoteException {
		Object delimiter = values(managerContext.getDataMgmtServer().getServer()).get(SAMPLE_DELIMITER_FIELD);
		return delimiter == null || delimiter.toString().isEmpty() ? DEFAULT_SAMPLE_DELIMITER : delimiter.toString();
	}

	/** The addresses in the configuration's SampleReceivingEmail field (split on commas, semicolons or line breaks). */
	public List<String> getSampleReceivingEmailList() throws RemoteException {
		Object value = getExemplarConfigValues().get("SampleReceivingEmail");
		List<String> list = new java.util.ArrayList<>();
		if (value != null) {
			for (String address : value.toString().split("[,;\\s]+")) {
				if (!address.isBlank()) {
					list.add(address.trim());
				}
			}
		}
		return list;
	}
}
