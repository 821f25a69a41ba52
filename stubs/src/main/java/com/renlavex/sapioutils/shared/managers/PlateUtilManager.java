/*
 * Stand-in for the maker's plugin utilities (not the real library): the wells of a plate. A plate's
 * size is its PlateRows and PlateColumns, else its PlateWellCnt (0: 96, 1: 384, 2: 1536 wells),
 * else 8 by 12; its wells are its child Sample records with a RowPosition and ColPosition.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.Location;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlateUtilManager {
	private final ManagerContext managerContext;

	public PlateUtilManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** Rows and columns of the plate. */
	public static int[] getPlateDimensions(Map<String, Object> plateFields) {
		Object rows = plateFields.get("PlateRows");
		Object cols = plateFields.get("PlateColumns");
		if (rows instanceof Number r && cols instanceof Number c && r.intValue() > 0 && c.intValue() > 0) {
			return new int[] { r.intValue(), c.intValue() };
		}
		Object count = plateFields.get("PlateWellCnt");
		int code = count instanceof Number n ? n.intValue() : 0;
		return switch (code) {
			case 1 -> new int[] { 16, 24 };
			case 2 -> new int[] { 32, 48 };
			default -> new int[] { 8, 12 };
		};
	}

	/** Every position of a grid of the size, in the order. */
	public static List<Location> getLocations(int rows, int columns, Order order) {
		List<Location> list = new ArrayList<>();
		if (order == Order.ROW) {
			for (int r = 1; r <= rows; r++) {
				for (int c = 1; c <= columns; c++) {
					list.add(new Location(Location.rowLetters(r), Integer.toString(c)));
				}
			}
		} else {
			for (int c = 1; c <= columns; c++) {
				for (int r = 1; r <= rows; r++) {
					list.add(new Location(Location.rowLetters(r), Integer.toString(c)));
				}
			}
		}
		return list;
	}

	/** The wells on the plate (its child samples with a position), with their fields. */
	public List<DataRecordMapPair> getNonEmptyWellPairs(DataRecord plate) throws RemoteException {
		User user = managerContext.getUser();
		List<DataRecordMapPair> wells = new ArrayList<>();
		for (DataRecord child : plate.getChildrenOfType("Sample", user)) {
			Map<String, Object> fields = child.getFields(user);
			if (fields.get("RowPosition") != null && fields.get("ColPosition") != null) {
				wells.add(new DataRecordMapPair(child, fields));
			}
		}
		return wells;
	}

	/** The wells on the plate (its child samples with a position). */
	public List<DataRecord> getNonEmptyWells(DataRecord plate) throws RemoteException {
		List<DataRecord> wells = new ArrayList<>();
		for (DataRecordMapPair pair : getNonEmptyWellPairs(plate)) {
			wells.add(pair.getDataRecord());
		}
		return wells;
	}

	/** The plate's empty positions, in the order. */
	public Iterator<Location> getEmptyLocationIterator(DataRecord plate, Order order) throws RemoteException {
		Set<Location> taken = new HashSet<>();
		for (DataRecordMapPair well : getNonEmptyWellPairs(plate)) {
			taken.add(new Location(well));
		}
		int[] size = getPlateDimensions(plate.getFields(managerContext.getUser()));
		return getFreeLocations(size[0], size[1], order, taken);
	}

	/** The positions of a grid of the size that are not taken, in the order. */
	static Iterator<Location> getFreeLocations(int rows, int columns, Order order, Set<Location> taken) {
		List<Location> free = getLocations(rows, columns, order);
		free.removeAll(taken);
		return free.iterator();
	}
}
