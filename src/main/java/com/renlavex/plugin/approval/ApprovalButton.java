/*
 * Handles the approval action on a request record. When the acted-on field is "ChangeApproval" and
 * the request isn't yet approved, it requires exactly one Requestor child with an email, a request
 * id, and a user whose group name ends with "Lab Managers". It then prepares an approval email and
 * marks each child sample and each sample's assigned processes "Approved". It also sets the
 * request's Approved flag and ApprovalDate, and attaches a barcode CSV of sample IDs built by
 * BartenderManager. run fills the per-call fields before emailApproval and createBartenderFile
 * read them, so those helpers depend on that order.
 */
package com.renlavex.plugin.approval;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.UserGroup;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.AttachmentManager;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.mail.Email;
import com.renlavex.sapioutils.shared.managers.mail.MailException;
import com.renlavex.sapioutils.shared.managers.mail.MailManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.comparator.RecMapPairComparator;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * This is the action plugin responsible for setting the Request Approval button on Request records.
 * When approved, the request's samples and their assigned processes are marked approved, the requestor is
 * emailed, and a Bartender CSV of sample ID's to be printed as barcode labels is attached to the request.
 *
 */
public class ApprovalButton extends DefaultGenericPlugin {
    private UserGroup userGroup;
    private long timestamp;
    /**
     * Holds the request's fields; run clears and reuses the map for the update, then reloads it so
     * createBartenderFile sees the stored values.
     */
    private Map<String, Object> requestFields;
    private String requestId;
    private List<DataRecord> samples;
    /**
     * Built by emailApproval before any record changes and sent only at the end of run.
     */
    private Email email;
    private String requestorEmail;

    public ApprovalButton() {
        setActionDataField(true);
        setDescription("For request approval by lab managers.");
        setPluginFeatureId(SapioFoundationsLicense.WorkQueue.getLicenseName());
    }

    @Override
    protected PluginResult run() throws Exception {
        // Any other action field falls through to the successful no-op result at the end.
        if ("ChangeApproval".equals(dataFieldName)) {
            requestFields = dataRecord.getFields(user);
            Boolean approved = (Boolean) requestFields.get("Approved");

            // An already approved request returns failure without changes; a null Approved value
            // counts as not approved.
            if (approved != null && approved) {
                return new PluginResult(false);
            }

            DataRecord[] requestors = dataRecord.getChildrenOfType("Requestor", user);
            // Exactly one Requestor child is required because its EmailAddress is what the mail is
            // prepared with.
            if (requestors.length == 0) {
                throw new ServerException("Requestor record is missing from the request.");
            } else if (requestors.length > 1) {
                throw new ServerException("There should be only one requestor under the request.");
            }

            requestId = (String) requestFields.get("RequestId");
            requestorEmail = requestors[0].getStringVal("EmailAddress", user);
            // trim() makes whitespace-only values such as "  " count as missing.
            if (requestId == null || requestId.trim().isEmpty() ||
                    requestorEmail == null || requestorEmail.trim().isEmpty()) {
                throw new ServerException("Request Id and Requestor's Email Address are required fields.");
            }

            this.userGroup = user.getUserGroup();
            // Group names are checked by suffix, so "Chemistry Lab Managers" passes while "Lab
            // Managers Team" does not.
            if (this.userGroup == null || !userGroup.getGroupName().endsWith("Lab Managers")) {
                displayError("Only users in the 'Lab Managers' group have this permission.");
                return new PluginResult(false);
            }

            // One timestamp feeds both the email body and the ApprovalDate field, so the two
            // agree.
            timestamp = System.currentTimeMillis();
            // The email is prepared before anything is written, so a failure here stops the
            // approval with no records changed.
            emailApproval();

            samples = Arrays.asList(dataRecord.getChildrenOfType("Sample", user));
            List<Map<String, Object>> sampleMaps = dataRecordManager.getFieldsForRecords(samples, user);
            List<DataRecordMapPair> samplePairs = DataRecordMapPair.toDataRecordMapPairList(samples, sampleMaps);
            // The pairs are sorted by SampleId before the loop below reads them by index.
            Collections.sort(samplePairs, new RecMapPairComparator("SampleId"));

            DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
            // One list of AssignedProcess parents comes back per sample and is read by the same
            // sample index.
            List<List<DataRecord>> processLists = dataRecordManager.getParentsOfType(samples, "AssignedProcess", user);
            List<List<Object>> processStatusLists = new ArrayList<>(processLists.size());

            for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
                Map<String, Object> sampleFields = samplePairs.get(sampleIndex).getFields();
                sampleFields.put("ExemplarSampleStatus", "Approved");

                // Add this sample's assigned process statuses. Batch setValueListForRecords() later.
                List<DataRecord> processes = processLists.get(sampleIndex);
                // The list holds one "Approved" per process, e.g. three entries for a sample with
                // three processes, matching the shape of processLists for the batch call.
                List<Object> processStatuses = new ArrayList<>(processes.size());
                for (int processCount = 0; processCount < processes.size(); processCount++) {
                    processStatuses.add("Approved");
                }
                processStatusLists.add(processStatuses);
            }

            // Batch update all a sample's assigned processes' statuses.
            dataRecordUtils.setValueListForRecords(processLists, "Status", processStatusLists);

            // Batch update the request and sample fields
            requestFields.clear();
            // The map was cleared first so only Approved and ApprovalDate are written back, not
            // every field read earlier.
            requestFields.put("Approved", true);
            requestFields.put("ApprovalDate", timestamp);

            dataRecordManager.setFieldsForRecords(samples, sampleMaps, user);
            dataRecord.setFields(requestFields, user);
            // Reloaded after saving so the barcode step reads the request's stored fields,
            // including RequestId.
            requestFields = dataRecord.getFields(user);
            createBartenderFile(); // Creates the attachment. Needs to be done last.

            // Commits again after createBartenderFile's own commit and attachment upload.
            dataRecordManager.storeAndCommit("Attached files to request", user);
            // Sent only after the commits succeed, so a failed commit sends no mail.
            email.send();
            return new PluginResult(true);
        }

        return new PluginResult(true); // Everything's just fine.
    }

    /**
     * Emails the requesting user that the request's samples have been approved.
     */
    private void emailApproval() throws ServerException, NotFound, IoError,
            MailException, AlreadyExists, IOException {

        // Gives a subject such as "Request R-100 has been approved"; the body starts with the same
        // text.
        StringBuilder subject = new StringBuilder("Request ").append(requestId)
                .append(" has been approved");

        // Pattern gives hour without leading zero, minutes, AM/PM marker and zone offset, then
        // month/day/two-digit year.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("h:mm a Z, M/d/yy");
        StringBuilder body = new StringBuilder(subject.toString());
        String usersName = user.getFullName();

        // The approver's name is added only when it is not blank.
        if (usersName != null && !usersName.trim().isEmpty()) {
            body.append(" by ").append(user.getFullName());
        }

        body.append(" at ").append(dateTimeFormat.format(timestamp)).append(".\r\n\r\n")
                .append("Sapio LIMS");

        MailManager mailManager = new MailManager(managerContext);
        // The sample-receiving list from configuration is passed along as further recipients.
        List<String> recipients = new ExemplarConfig(managerContext).getSampleReceivingEmailList();

        email = mailManager.prepareEmail(requestorEmail, recipients,
                subject.toString(), body.toString(), null, dataRecord);
    }

    /**
     * Creates the Bartender CSV attachment file and adds it to the Request's Attachment.
     */
    private void createBartenderFile() throws RemoteException, ServerException, IOException, InterruptedException,
            ExecutionException, IoError, NotFound, AlreadyExists, InvalidValue {
        // One field map creates one Attachment child.
        List<Map<String, Object>> fileMaps = new ArrayList<>();
        // false selects the sample layout with a single SampleId column, and the null prefix gives
        // no location prefix to the printer folder lookup.
        File bartenderFile = new BartenderManager(managerContext)
                .createApprovalBarcode(false, samples, requestFields, null);
        Map<String, Object> bartenderFields = new HashMap<>(2);

        bartenderFields.put("FilePath", bartenderFile.getPath());
        bartenderFields.put("AttachmentId", "Bartender CSV");
        fileMaps.add(bartenderFields);

        // The new Attachment record is committed before the file bytes are uploaded to
        // attachments.get(0), the only child created here.
        List<DataRecord> attachments = dataRecord.addChildren("Attachment", fileMaps, user);
        dataRecordManager.storeAndCommit("Approved request", user);
        ClientCallbackRMI clientCallbackRMI = clientCallback.getClientCallbackRMI();
        // The file's name becomes the uploaded attachment's name.
        dataMgmtServer.getDataManager(user).uploadAttachment(user, attachments.get(0),
                AttachmentManager.getBytesFromFile(bartenderFile.getPath()), bartenderFile.getName(), clientCallbackRMI);
    }
}
