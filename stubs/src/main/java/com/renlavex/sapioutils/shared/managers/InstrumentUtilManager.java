/*
 * Stand-in for the maker's plugin utilities (not the real library): instruments (Instrument
 * records). The instrument chosen on a task is the one whose record name a field of the task's
 * records holds, where the field's tag names the instrument type.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.host.DataTypeDef;
import com.renlavex.host.Field;

import java.rmi.RemoteException;
import java.util.List;

public class InstrumentUtilManager extends ManagerBase {
	public InstrumentUtilManager(ManagerContext managerContext) {
		super(managerContext);
	}

	/** The instrument of the type chosen on the active task's records, or null. */
	public DataRecord getSelectedInstrument(String instrumentType) throws RemoteException {
		if (activeTask == null || dataMgmtServer.getServer().getDataType("Instrument") == null) {
			return null;
		}
		for (DataRecord record : activeTask.getAttachedDataRecords(user)) {
			DataTypeDef def = dataMgmtServer.getServer().getDataType(record.getDataTypeName());
			for (Field f : def.getFields()) {
				if (f.tag() == null || !f.tag().contains(instrumentType)) {
					continue;
				}
				String name = record.getStringVal(f.name(), user);
				if (name != null && !name.isBlank()) {
					List<DataRecord> found = dataRecordManager.queryDataRecords("Instrument", "DataRecordName", List.of(name), user);
					if (!found.isEmpty()) {
						return found.get(0);
					}
				}
			}
		}
		return null;
	}
}
