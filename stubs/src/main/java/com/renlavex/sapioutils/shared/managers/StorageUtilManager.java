/*
 * Stand-in for the maker's plugin utilities (not the real library): storage units (racks) and what
 * they hold. A unit's size is its UnitRows and UnitColumns (8 by 12 when unset); an item is in a
 * unit when its StorageLocationBarcode is the unit's StorageUnitId, or it is the unit's child. The
 * storage configuration is the records of the StorageConfiguration data type (which item data type
 * goes in which units: StorableItemDataType, StorableItemStorageUnits).
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.utilities.Location;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageUtilManager {
	public static final String CONFIGURATION_DATA_TYPE = "StorageConfiguration";
	private final ManagerContext managerContext;

	public StorageUtilManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	private Server server() {
		return managerContext.getDataMgmtServer().getServer();
	}

	/** The fields of each storage configuration record; none when the store has no such type. */
	public List<Map<String, Object>> getStorageConfigurationFields() throws RemoteException {
		List<Map<String, Object>> list = new ArrayList<>();
		if (server().getDataType(CONFIGURATION_DATA_TYPE) != null) {
			for (DataRecord r : server().query(CONFIGURATION_DATA_TYPE, null)) {
				list.add(r.getFields(managerContext.getUser()));
			}
		}
		return list;
	}

	/** The fields of the items of the type in the unit (by its id, or as children of the unit's record). */
	public List<Map<String, Object>> getStorageUnitChildFields(String storageUnitId, String itemDataType, Long storageUnitRecordId)
			throws RemoteException {
		User user = managerContext.getUser();
		Set<DataRecord> items = new LinkedHashSet<>();
		if (server().getDataType(itemDataType) == null) {
			return new ArrayList<>();
		}
		if (server().getDataType(itemDataType).getField("StorageLocationBarcode") != null) {
			items.addAll(server().queryByField(itemDataType, "StorageLocationBarcode", List.of(storageUnitId)));
		}
		DataRecord unit = storageUnitRecordId == null ? null : server().getRecord(storageUnitRecordId);
		if (unit != null) {
			items.addAll(List.of(unit.getChildrenOfType(itemDataType, user)));
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (DataRecord item : items) {
			list.add(item.getFields(user));
		}
		return list;
	}

	/** The unit's free positions in the order; a position a Sample in it holds is not free. */
	public static Iterator<Location> getNextAvailablePositions(DataRecord storageUnit, Order order, ManagerContext managerContext)
			throws RemoteException {
		User user = managerContext.getUser();
		Map<String, Object> unitFields = storageUnit.getFields(user);
		int rows = unitFields.get("UnitRows") instanceof Number n && n.intValue() > 0 ? n.intValue() : 8;
		int columns = unitFields.get("UnitColumns") instanceof Number n && n.intValue() > 0 ? n.intValue() : 12;
		Set<Location> taken = new HashSet<>();
		for (Map<String, Object> item : new StorageUtilManager(managerContext).getStorageUnitChildFields(
				(String) unitFields.get("StorageUnitId"), "Sample", storageUnit.getRecordId())) {
			if (item.get("RowPosition") != null && item.get("ColPosition") != null) {
				taken.add(new Location(item));
			}
		}
		return PlateUtilManager.getFreeLocations(rows, columns, order, taken);
	}
}
