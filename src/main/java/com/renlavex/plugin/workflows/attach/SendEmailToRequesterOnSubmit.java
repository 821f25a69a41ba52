/*
 * Emails the requester of a sample request when a task is submitted, but only if the task options
 * carry a key matching the send-email-on-submit tag. shouldRun stores the task options in a field
 * that run reads later, so run relies on shouldRun having been called first. run walks from the
 * attached samples to their assigned processes and picks the one whose workflow tracking children
 * include the active workflow id. It follows that process's request record id to the requester
 * address and fills a placeholder template, adding a breakdown by sample status. Attachments come
 * from a collector fed the matching option's value, and send failures are reported without failing
 * the plugin.
 */
package com.renlavex.plugin.workflows.attach;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.mail.Email;
import com.renlavex.sapioutils.shared.managers.mail.MailManager;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.taskattachments.SendEmailOnSubmittoRequestorTag;
import com.renlavex.util.ThrowableHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SendEmailToRequesterOnSubmit extends DefaultGenericPlugin {



    /**
     * Placeholder tokens inside EMAIL_BODY_TEMPLATE; each is swapped for a real value with
     * StringUtils.replaceEach, so a token must appear verbatim in the template to be filled.
     */
    private static final String SAMPLE_IDS = "SAMPLE_IDS";
    private static final String WORKFLOW = "WORKFLOW";
    private static final String TIME_STAMP = "TIME_STAMP";
    private static final String USER_NAME = "USER_NAME";
    private static final String NEXT_SAMPLE_STATUS = "SAMPLE_STATUS";
    private static final String CURRENT_STEP_NUMBER = "STEP_NUMBER";
    private static final String TOTAL_STEPS = "TOTAL_STEPS";
    private static final String PROCESS_NAME = "PROCESS_NAME";


    /**
     * Filled by shouldRun and read again by run to find the option value that configures
     * attachments.
     */
    private Map<String, String> taskOptions;

    //@formatter:off

    private final static String EMAIL_BODY_TEMPLATE =
            "Sample(s) "
                    + SAMPLE_IDS
                    + " have completed workflow '"
                    + WORKFLOW
                    + "' on "
                    + TIME_STAMP
                    + " by user '"
                    + USER_NAME
                    + "'. This is step "
                    + CURRENT_STEP_NUMBER
                    + " of " + TOTAL_STEPS
                    + " in the assigned process '"
                    + PROCESS_NAME
                    + "'."
            ;
    /**
     * Renders the send time as year/month/day, then 24-hour hour and minute, then the time zone
     * name.
     */
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("yyyy/MM/dd HH:mm z");

    public SendEmailToRequesterOnSubmit() {
        setTaskSubmit(true);
        // Runs on task submit, with an order ten above the LATE constant's value.
        setOrder(PluginOrder.LATE.getOrder()+10);
    }


    @Override
    protected boolean shouldRun() throws Throwable {
        taskOptions = activeTask.getTask().getTaskOptions();
        // Each option key is tested against the tag; the first key that matches enables the
        // plugin, and a task with no options leaves it off.
        for (String key : taskOptions.keySet()){
                if (SendEmailOnSubmittoRequestorTag.SEND_EMAIL_ON_SUBMIT_TO_REQUESTOR.matches(key)){
                    return true;
                }

        }
        return false;
    }

    @Override
    protected PluginResult run() throws Throwable {

        List<DataRecord> sampleRecs = activeTask.getAttachedDataRecords("Sample", user);
        // With no attached samples nothing is looked up or sent, and an empty result is returned.
        if (sampleRecs.isEmpty()) {
            logInfo("There are no Samples attached to this task. No email notification will be sent.");
            return new PluginResult();
        }

        List<DataRecord> samples = sampleRecs;
        ListUtils.flattenListRemoveDuplicates(dataRecordManager.getParentsOfType(sampleRecs, "Request", user));
        // Assigned processes are gathered from all samples with duplicates dropped, so a process
        // shared by several samples is checked only once.
        List<DataRecord> parentProcesses = ListUtils.flattenListRemoveDuplicates(dataRecordManager.getParentsOfType(sampleRecs, "AssignedProcess", user));
        Set<String> emails = new HashSet<>();

        DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
        long activeWorkflowId = activeWorkflow.getActiveWorkflowId();
        DataRecord assignedProcessOfInterest = null;
        // The first process whose ProcessWorkflowTracking children, keyed by WorkflowIdNumber,
        // include the active workflow's id is chosen; later processes are not examined.
        for (DataRecord assignedProc : parentProcesses) {
            List<DataRecord> processWorkflowTrackingRecord = Arrays.asList(assignedProc.getChildrenOfType("ProcessWorkflowTracking", user));
            Map<Object, DataRecord> wfIdToProcessWfTrack = drum.mapValueToRecord("WorkflowIdNumber", processWorkflowTrackingRecord);
            if (wfIdToProcessWfTrack.containsKey(activeWorkflowId)) {
                assignedProcessOfInterest = assignedProc;
                break;
            }
        }

        if(assignedProcessOfInterest == null){
            clientCallback.displayWarning("Cannot send email: this workflow has no matching assigned process.");
            return new PluginResult(true);
        }

        String email = null;
        // Any failure along the process-to-request path, such as a missing request id or record,
        // is logged and ends the plugin without sending.
        try{
            Long requestRecordId = assignedProcessOfInterest.getLongVal("RequestRecordId", user);
            DataRecord request = dataRecordManager.querySystemForRecordId(requestRecordId, user);
            email = request.getStringVal("RequesterEmail", user);
        } catch (Exception e){
            logInfo("Process " + assignedProcessOfInterest.getName(user) + " does not have a request!");
            return new PluginResult(true);
        }


        if (email == null) {
            logInfo("No email address available for sending notification.");
            return new PluginResult(true);
        }
        // The requester field may hold several addresses; splitting on semicolon, comma or newline
        // and adding to a set merges repeats, e.g. "a;b,a" yields the two entries a and b.
        emails.addAll(Arrays.asList(email.split("[;,\n]")));

        String processName = assignedProcessOfInterest.getSelectionVal("ProcessName", user);
        // Quotes in the name are doubled so the value stays a single string literal
        List<DataRecord> processRecords = dataRecordManager.queryDataRecords("Process", "PROCESS.PROCESSNAME = '" + StringUtils.replace(processName, "'", "''") + "'", user);
        DataRecord proc = processRecords.iterator().next();
        // Every ProcessWorkflow child of the matched Process records, keyed by WorkflowName,
        // supplies both the current step number and the step total.
        List<DataRecord> processWorkflowRecs = ListUtils.flattenListRemoveDuplicates(dataRecordManager.getChildrenOfType(processRecords, "ProcessWorkflow", user));
        Map<Object, DataRecord> wfNameToProcessWf = drum.mapValueToRecord("WorkflowName", processWorkflowRecs);
        String currentWorkflowName = activeWorkflow.getWorkflow().getWorkflowName();
        Long currentStepNum = wfNameToProcessWf.get(currentWorkflowName).getLongVal("ProcessStepNumber", user);
        // The total is the count of distinct workflow names, e.g. a process with workflows A, B
        // and C reports 3 steps.
        String totalSteps = String.valueOf(wfNameToProcessWf.keySet().size());


        // Retriever MailManager
        MailManager mailManager = new MailManager(managerContext);

        final String subject = "Completed - " + currentWorkflowName;
        // The template is filled in two passes: this one sets the workflow, time, user, step total
        // and process name, and the sample ids and current step number follow below.
        final String body_template = StringUtils.replaceEach(
                EMAIL_BODY_TEMPLATE,
                new String[]{WORKFLOW, TIME_STAMP, USER_NAME, TOTAL_STEPS, PROCESS_NAME},
                new String[]{currentWorkflowName, TIME_FORMATTER.format(System.currentTimeMillis()), user.getUsername(),
                        totalSteps, proc.getName(user)});

        String taskKey = TagUtilities.getTaskOptionKey(SendEmailOnSubmittoRequestorTag.SEND_EMAIL_ON_SUBMIT_TO_REQUESTOR, taskOptions);
        // The value of the task option that enabled the plugin tells the collector which
        // attachments to gather, returned as a map of names to bytes.
        EmailAttachmentCollector attachmentCollector = new EmailAttachmentCollector(taskOptions.get(taskKey), managerContext);

        Map<String, byte[]> attachments = attachmentCollector.collect();

        final String body =
                StringUtils.replaceEach(body_template, new String[]{SAMPLE_IDS, CURRENT_STEP_NUMBER},
                        new String[]{
                                StringUtils.join(dataRecordManager.getValueList(sampleRecs, "SampleId", user), ", "),
                                "" + currentStepNum});
        String newBody = body;
        // Sample ids are grouped by ExemplarSampleStatus, and each status then appends its own
        // paragraph, e.g. two Received samples and one Aliquoted sample give two paragraphs; a
        // hash-based multimap sets no order for those paragraphs.
        Multimap<String, Object> statusToSampelIds = HashMultimap.create();
        for (DataRecord sample : samples) {
            String exemplarSampleStatus = sample.getStringVal("ExemplarSampleStatus", user);
            statusToSampelIds.put(exemplarSampleStatus, sample.getStringVal("SampleId", user));
        }
        for (String status : statusToSampelIds.keySet()) {
            newBody += "\n\nFollowing samples are " + status +  ":\n"
                    + "\t"+ StringUtils.join(statusToSampelIds.get(status), ", ");
        }
        List<String> emailList = new ArrayList<>();

        for(String emailItem : emails) {
            // Parentheses are stripped from each address, so "(a)" becomes "a" before it is handed
            // to the mail manager.
            emailItem = StringUtils.replaceEach(emailItem,new String[]{"(",")"},new String[]{"",""});
            emailList.add(emailItem);
        }

        // A failure while preparing or sending is shown to the user and logged, and the plugin
        // still returns the same result as a successful send.
        try {
            logInfo("Sending email to: " + StringUtils.join(emails,", "));
            Email mail = mailManager.prepareEmail(emailList, (String) null, subject, newBody, null, null);
            mail.setAttachmentMap(attachments);
            mail.send();
        } catch (Exception e) {
            clientCallback.displayWarning("Error while preparing email: " + ThrowableHelper.printStackTraceAsString(e));
            logInfo("Mail cannot be sent: " + ThrowableHelper.printStackTraceAsString(e));
        }

        return new PluginResult(true);

    }
}
