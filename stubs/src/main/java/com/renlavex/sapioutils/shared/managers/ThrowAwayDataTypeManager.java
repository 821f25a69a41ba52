/*
 * Stand-in for the maker's plugin utilities (not the real library): throwaway records, records of a
 * working type that stand in for records of another type during a task, and carry their values
 * back on submit.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ThrowAwayDataTypeManager {
	private final ManagerContext managerContext;

	public ThrowAwayDataTypeManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	private Server server() {
		return managerContext.getDataMgmtServer().getServer();
	}

	/** The names of the non-system fields both types have (the throwaway type's spelling). */
	private List<String> sharedFields(String throwAwayType, String sourceType) {
		DataTypeDef throwAway = server().getDataType(throwAwayType);
		DataTypeDef source = server().getDataType(sourceType);
		List<String> names = new ArrayList<>();
		for (Field f : throwAway.getFields()) {
			boolean system = Server.isSystemField(f.name());
			if (!system && source.getField(f.name()) != null) {
				names.add(f.name());
			}
		}
		return names;
	}

	/**
	 * A new throwaway record for each source record, holding the values of the fields both types
	 * have; fieldNameMap maps a throwaway field to the source field it takes (null: the same names).
	 */
	public List<DataRecordMapPair> throwawayCreatorAndFieldMapper(String throwAwayType, List<DataRecord> sourceRecords,
			Map<String, String> fieldNameMap) throws RemoteException {
		List<DataRecordMapPair> pairs = new ArrayList<>();
		if (sourceRecords.isEmpty()) {
			return pairs;
		}
		List<String> fields = sharedFields(throwAwayType, sourceRecords.get(0).getDataTypeName());
		for (DataRecord source : sourceRecords) {
			Map<String, Object> values = new HashMap<>();
			for (String f : fields) {
				values.put(f, source.getDataField(f, managerContext.getUser()));
			}
			if (fieldNameMap != null) {
				for (Map.Entry<String, String> e : fieldNameMap.entrySet()) {
					values.put(e.getKey(), source.getDataField(e.getValue(), managerContext.getUser()));
				}
			}
			DataRecord record = managerContext.getDataRecordManager().addDataRecord(throwAwayType, managerContext.getUser());
			record.setFields(values, managerContext.getUser());
			pairs.add(new DataRecordMapPair(record, record.getFields(managerContext.getUser())));
		}
		return pairs;
	}

	/**
	 * Writes the values of the task's throwaway records back into the task's source records: each
	 * throwaway record goes to the source record with the same value in the match field.
	 */
	public void updateRecordsFromThrowAway(String throwAwayType, String sourceType, String matchOnField, ActiveTask activeTask)
			throws RemoteException {
		List<DataRecord> throwAways = activeTask.getAttachedDataRecords(throwAwayType, managerContext.getUser());
		List<DataRecord> sources = activeTask.getAttachedDataRecords(sourceType, managerContext.getUser());
		List<String> fields = sharedFields(throwAwayType, sourceType);
		for (DataRecord throwAway : throwAways) {
			Object key = throwAway.getDataField(matchOnField, managerContext.getUser());
			for (DataRecord source : sources) {
				if (key != null && Objects.equals(String.valueOf(key), String.valueOf(source.getDataField(matchOnField, managerContext.getUser())))) {
					for (String f : fields) {
						source.setDataField(f, throwAway.getDataField(f, managerContext.getUser()), managerContext.getUser());
					}
				}
			}
		}
	}
}
