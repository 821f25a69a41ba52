/*
 * Stand-in for the maker's accession service (not the real one): hands out the next IDs from its
 * own counters, kept per stand-in server: one global counter per prefix and suffix, and one per data
 * type field, prefix and suffix. An ID is the prefix, the number padded to the digit count, and the
 * suffix; an ID of a data type field that the store already holds is skipped. Barcodes come from
 * the server's barcode counter (SystemManager).
 */
package com.renlavex.accessionservice;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.system.SystemManager;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AccessionServiceBasicManager {
	private static final Map<Server, Map<String, Long>> COUNTERS = new WeakHashMap<>();
	private static final int BARCODE_DIGITS = 10;
	private final Server server;

	public AccessionServiceBasicManager(ManagerContext managerContext) {
		this(managerContext.getDataMgmtServer().getServer());
	}

	public AccessionServiceBasicManager(Server server) {
		this.server = server;
	}

	// ---- one data type field ----

	public List<String> getAffixedIDsInBatch(String dataTypeName, String dataFieldName, int count, String prefix, String suffix, int numberOfDigits) {
		return getAffixedIDsInBatch(dataTypeName, dataFieldName, count, prefix, suffix, numberOfDigits, null);
	}

	/** The next IDs of the data type field's counter; the first is at least startNumber when one is given. */
	public List<String> getAffixedIDsInBatch(String dataTypeName, String dataFieldName, int count, String prefix, String suffix,
			Integer numberOfDigits, Integer startNumber) {
		return next("field:" + dataTypeName + "." + dataFieldName, dataTypeName, dataFieldName, count, prefix, suffix, numberOfDigits, startNumber);
	}

	public String getNextLocalAffixedID(String dataTypeName, String dataFieldName, String prefix, String suffix, int numberOfDigits) {
		return getAffixedIDsInBatch(dataTypeName, dataFieldName, 1, prefix, suffix, numberOfDigits).get(0);
	}

	// ---- the global counter ----

	public List<String> getGlobalAffixedIDsInBatch(int count, String prefix, String suffix, int numberOfDigits) {
		return getGlobalAffixedIDsInBatch(count, prefix, suffix, numberOfDigits, null);
	}

	/** The next IDs of the global counter; the first is at least startNumber when one is given. */
	public List<String> getGlobalAffixedIDsInBatch(int count, String prefix, String suffix, Integer numberOfDigits, Integer startNumber) {
		return next("global", null, null, count, prefix, suffix, numberOfDigits, startNumber);
	}

	public String getNextGlobalAffixedID(String prefix, String suffix, int numberOfDigits) {
		return getGlobalAffixedIDsInBatch(1, prefix, suffix, numberOfDigits).get(0);
	}

	// ---- barcodes ----

	/** The next numbers of the server's barcode counter, padded to ten digits. */
	public List<String> getBarcodes(int count) throws RemoteException {
		SystemManager system = new SystemManager(server);
		List<String> barcodes = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			barcodes.add(pad(system.getNextBarcode(null), BARCODE_DIGITS));
		}
		return barcodes;
	}

	public String getNextBarcode() throws RemoteException {
		return getBarcodes(1).get(0);
	}

	private List<String> next(String counter, String dataTypeName, String dataFieldName, int count, String prefix, String suffix,
			Integer numberOfDigits, Integer startNumber) {
		String pre = prefix == null ? "" : prefix;
		String suf = suffix == null ? "" : suffix;
		String key = counter + "|" + pre + "|" + suf;
		List<String> ids = new ArrayList<>();
		synchronized (COUNTERS) {
			Map<String, Long> counters = COUNTERS.computeIfAbsent(server, s -> new HashMap<>());
			long n = counters.getOrDefault(key, 0L);
			while (ids.size() < count) {
				n = Math.max(n + 1, startNumber == null ? 1 : startNumber);
				String id = pre + pad(n, numberOfDigits) + suf;
				if (!taken(dataTypeName, dataFieldName, id)) {
					ids.add(id);
				}
			}
			counters.put(key, n);
		}
		return ids;
	}

	private static String pad(long n, Integer digits) {
		String s = Long.toString(n);
		return digits == null || s.length() >= digits ? s : "0".repeat(digits - s.length()) + s;
	}

	/** Whether a record of the data type already holds the ID in the field. */
	private boolean taken(String dataTypeName, String dataFieldName, String id) {
		if (dataTypeName == null) {
			return false;
		}
		DataTypeDef def = server.getDataType(dataTypeName);
		if (def == null || def.getField(dataFieldName) == null) {
			return false;
		}
		List<DataRecord> holders = server.queryByField(dataTypeName, dataFieldName, List.of(id));
		return !holders.isEmpty();
	}
}
