/* Stand-in for the maker's client plugin utilities (not the real library): the order a client page lists records in. */
package com.renlavex.veloxclientpluginutils.utilities;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.host.DataTypeDef;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataRecordSortUtil {

	private DataRecordSortUtil() {
	}

	/**
	 * Each record's place (from 0) when the records are ordered by their SampleId (their
	 * DataRecordName when the type has no SampleId), numbers by value.
	 */
	public static Map<Long, Integer> createSortMapForRecords(String dataTypeName, List<Long> recordIds, DataMgmtServer dataMgmtServer, User user)
			throws RemoteException {
		DataTypeDef def = dataMgmtServer.getServer().getDataType(dataTypeName);
		String key = def != null && def.getField("SampleId") != null ? "SampleId" : "DataRecordName";
		List<DataRecord> records = new ArrayList<>();
		for (Long id : recordIds) {
			DataRecord r = dataMgmtServer.getServer().getRecord(id);
			if (r != null) {
				records.add(r);
			}
		}
		Map<DataRecord, String> keys = new HashMap<>();
		for (DataRecord r : records) {
			keys.put(r, r.getStringVal(key, user));
		}
		records.sort((a, b) -> AlphaIntegerStringComparator.ALPHA_INTEGER.compare(keys.get(a), keys.get(b)));
		Map<Long, Integer> order = new HashMap<>();
		for (int i = 0; i < records.size(); i++) {
			order.put(records.get(i).getRecordId(), i);
		}
		return order;
	}
}
