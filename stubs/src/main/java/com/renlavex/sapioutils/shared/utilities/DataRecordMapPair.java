/* Stand-in for the maker's plugin utilities (not the real library): a record with the field values read for it. */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataRecordMapPair extends RecMapPair {
	public DataRecordMapPair(DataRecord dataRecord, Map<String, Object> fields) {
		super(dataRecord, fields);
	}

	public static List<DataRecordMapPair> toDataRecordMapPairList(List<DataRecord> records, ManagerContext managerContext)
			throws RemoteException {
		List<DataRecordMapPair> list = new ArrayList<>();
		for (DataRecord r : records) {
			list.add(new DataRecordMapPair(r, r.getFields(managerContext.getUser())));
		}
		return list;
	}
}
