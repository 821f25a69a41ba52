/*
 * Stand-in for the maker's plugin utilities (not the real library): label printing. A printer is
 * an active Instrument record (InstrumentType, IsActive, NetworkFilePath); printing writes a CSV
 * of the records' fields into the printer's folder, where the label software picks it up.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.utilities.CsvHelper;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class LabelPrinterManager extends ManagerBase {
	public LabelPrinterManager(ManagerContext managerContext) {
		super(managerContext);
	}

	/** The folder of the first active instrument of the type that has one, or null. */
	public String getPrinterPath(String instrumentType) throws RemoteException {
		if (dataMgmtServer.getServer().getDataType("Instrument") == null) {
			return null;
		}
		for (DataRecord instrument : dataRecordManager.queryDataRecords("Instrument", "InstrumentType", List.of(instrumentType), user)) {
			String path = instrument.getStringVal("NetworkFilePath", user);
			if (instrument.getBooleanVal("IsActive", user) && path != null && !path.isBlank()) {
				return path;
			}
		}
		return null;
	}

	/**
	 * Writes "(data type)_(affix).csv" into the printer's folder: a header of the field names and a
	 * line of their values for each record, in the given order. The file also goes to the user,
	 * unless preventToUser is set and the folder exists.
	 */
	public void printSortedCSV(String printerPath, String fileNameAffix, String dataTypeName, List<String> fieldNames,
			List<DataRecordMapPair> records, boolean preventToUser) throws IOException, ServerException {
		List<String[]> rows = new ArrayList<>();
		rows.add(fieldNames.toArray(new String[0]));
		for (DataRecordMapPair record : records) {
			String[] row = new String[fieldNames.size()];
			for (int i = 0; i < row.length; i++) {
				Object value = record.get(fieldNames.get(i).trim());
				row[i] = value == null ? "" : value.toString();
			}
			rows.add(row);
		}
		byte[] csv = CsvHelper.writeCSV(rows);
		String fileName = dataTypeName + "_" + fileNameAffix + ".csv";
		Path folder = Path.of(printerPath);
		boolean written = false;
		if (Files.isDirectory(folder)) {
			Files.write(folder.resolve(fileName), csv);
			written = true;
		}
		if (!preventToUser || !written) {
			clientCallback.writeBytes(csv, fileName);
		}
	}
}
