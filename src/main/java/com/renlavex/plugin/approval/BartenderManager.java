package com.renlavex.plugin.approval;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.AttachmentManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.util.CsvHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * This is responsible for generating the CSV file to used by Bartender for
 * sample IDs for printing as barcode labels.
 *
 */
public class BartenderManager extends AttachmentManager {
    /**
     * Constructor.
     */
    public BartenderManager(ManagerContext managerContext) {
        super(managerContext);
    }

    /**
     * Builds the barcode CSV for the given samples or plates and writes it to the
     * barcode printer folder.
     * <p>
     * Samples produce a single SampleId column. Plates produce the columns
     * RequestId,RequestorUsername,RequestedService,PlateId,PlateSampleType.
     *
     * @param plated        whether or not this is a plate barcode printing form.
     * @param records       samples or plates.
     * @param requestFields Fields of the request.
     * @param prefix        Location prefix used to look up the printer folder path.
     * @return Barcode CSV file.
     * @throws ServerException      Display or database error.
     * @throws RemoteException      Remote call failure.
     * @throws IOException          File conversions.
     * @throws InterruptedException Blockable file conversions.
     * @throws ExecutionException   Completable Future.
     */
    public File createApprovalBarcode(boolean plated, List<DataRecord> records,
                                      Map<String, Object> requestFields, String prefix)
            throws ServerException, RemoteException, IOException, InterruptedException, ExecutionException {
        // The string concatenation turns a missing RequestId into the text "null", which then
        // becomes the file name.
        String requestID = "" + requestFields.get("RequestId");
        StringBuilder csv = new StringBuilder();

        if (!plated) {
            // Lines end with CRLF, and each value is passed through the CSV field formatter.
            csv.append("SampleId\r\n");
            for (Object sampleID : dataRecordManager.getValueList(records, "SampleId", user)) {
                csv.append(CsvHelper.formatCsvField("" + sampleID)).append("\r\n");
            }
        } else {
            csv.append("RequestId,RequestorUsername,RequestedService,PlateId,PlateSampleType");
            List<Map<String, Object>> plateMaps = dataRecordManager.getFieldsForRecords(records, user);
            String requestor = "" + requestFields.get("RequestorUsername");
            String service = "" + requestFields.get("RequestedService");

            for (Map<String, Object> plateFields : plateMaps) {
                // Each plate row starts with CRLF, so the file has no trailing line break; the
                // request values repeat on every row.
                csv.append("\r\n").append(CsvHelper.formatCsvField(requestID)).append(',')
                        .append(CsvHelper.formatCsvField(requestor)).append(',')
                        .append(CsvHelper.formatCsvField(service)).append(',')
                        .append(CsvHelper.formatCsvField("" + plateFields.get("PlateId"))).append(',')
                        .append(CsvHelper.formatCsvField("" + plateFields.get("PlateSampleType")));
            }
        }

        return printBarcodes(requestID, csv.toString(), prefix);
    }

    /**
     * Writes the barcode CSV for the given plates or samples into the barcode
     * printer folder.
     *
     * @param filename       File name.
     * @param csv            CSV data.
     * @param locationPrefix Location prefix used to look up the printer folder path.
     * @return Barcode CSV file.
     * @throws ServerException      Display or database error.
     * @throws RemoteException      Remote call failure.
     * @throws IOException          File conversions.
     * @throws InterruptedException Blockable file conversions.
     * @throws ExecutionException   Completable Future.
     */
    public File printBarcodes(String filename, String csv, String locationPrefix)
            throws ServerException, RemoteException, IOException, InterruptedException, ExecutionException {
        String printerPath = getFolderPath("Barcode Printer Paths", locationPrefix);
        File file = null;
        FileWriter writer = null;

        try {
            // The folder is canonicalized so that a file name containing separators or ".." cannot
            // place the file outside it; the check throws before anything is written.
            File printerFolder = new File(printerPath + "/").getCanonicalFile();
            file = new File(printerPath + "/" + filename + ".csv");
            if (!file.getCanonicalFile().toPath().startsWith(printerFolder.toPath())) {
                throw new ServerException("Invalid barcode file name: " + filename);
            }
            // An existing file with the same name is overwritten.
            writer = new FileWriter(file);
            writer.write(csv);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        return file;
    }
}
