/*
 * Stand-in for the maker's plugin utilities (not the real library): folders, which are records of
 * the "Directory" type (field DirectoryName). A folder is found by name under its parent (a
 * root-level folder has no parent folder) and made when it is not there.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DirectoryManager {
	private static final String DIRECTORY = "Directory";
	private final ManagerContext managerContext;

	public DirectoryManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** The folder of that name that has no parent folder. */
	public DataRecord getRootLevelFolder(String folderName) throws RemoteException {
		List<DataRecord> found = managerContext.getDataRecordManager().queryDataRecords(DIRECTORY, "DirectoryName", List.of(folderName),
				managerContext.getUser());
		for (DataRecord folder : found) {
			if (folder.getParentsOfType(DIRECTORY, managerContext.getUser()).isEmpty()) {
				return folder;
			}
		}
		DataRecord folder = managerContext.getDataRecordManager().addDataRecord(DIRECTORY, managerContext.getUser());
		folder.setDataField("DirectoryName", folderName, managerContext.getUser());
		return folder;
	}

	/** The folder childName inside the root-level folder folderName. */
	public DataRecord getChildFolder(String folderName, String childName) throws RemoteException {
		DataRecord parent = getRootLevelFolder(folderName);
		for (DataRecord child : parent.getChildren(managerContext.getUser())) {
			if (child.getDataTypeName().equalsIgnoreCase(DIRECTORY)
					&& childName.equals(child.getStringVal("DirectoryName", managerContext.getUser()))) {
				return child;
			}
		}
		return parent.addChild(DIRECTORY, Map.of("DirectoryName", childName), managerContext.getUser());
	}

	/** The folder of this month (e.g. "2024-03") inside the root-level folder. */
	public DataRecord getMonthFolder(String folderName) throws RemoteException {
		return getChildFolder(folderName, new SimpleDateFormat("yyyy-MM").format(new Date()));
	}

	/** The folder of this year inside the root-level folder. */
	public DataRecord getYearFolder(String folderName) throws RemoteException {
		return getChildFolder(folderName, new SimpleDateFormat("yyyy").format(new Date()));
	}
}
