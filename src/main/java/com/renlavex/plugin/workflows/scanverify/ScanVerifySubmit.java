package com.renlavex.plugin.workflows.scanverify;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.Sets;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.workflowcontrol.ScanVerifyTag;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * This plugin verifies that a user entered a scan for every sample in a given task.
 *
 * It matches RecordIds in the TaskOptions for the given task against the RecordIds of the records
 * attached to the task.
 *
 * If it finds a difference, it displays an error and fails the submit.
 *
 */
public class ScanVerifySubmit extends ScanVerifyBase {

    public ScanVerifySubmit() {
        super();
        this.setTaskSubmit(true);
        // Runs first among submit plugins so an unverified scan fails the submit before later
        // submit plugins act on the task.
        this.setOrder(PluginOrder.FIRST.getOrder());
    }

    // Suppress Sonar violation of Cognitive Complexity of methods should not be too high
    @SuppressWarnings("squid:S3776")
    @Override
    protected PluginResult run() throws Exception {

        // we don't run if the task is already complete.
        if (2 == activeTask.getStatus()) {
            // A completed task returns a default result without checking anything, so resubmitting
            // it never fails on scans.
            return new PluginResult();
        }

        List<DataRecord> scannedSamples = this.activeTask.getAttachedDataRecords(this.user); // List of the samples we scanned.
        List<DataRecordMapPair> scannedSamplePairs = DataRecordMapPair.toDataRecordMapPairList(scannedSamples, this.managerContext);// map pairs of data records from samples we scanned.
        String taskOptionValue = TagUtilities.getTaskOptionValue(ScanVerifyTag.SCAN_VERIFY, this.taskOptions); // String containing |delimited list of recordIds to verify.
        if (StringUtils.isBlank(taskOptionValue)) {
            throw new WorkflowException("No sample record IDs in task options to compare against.");
        }
        // The pipe delimiter may have spaces around it, so "1 | 2|3" yields "1", "2" and "3".
        String[] currentRecords = taskOptionValue.split("\\s*\\|\\s*");
        // Duplicate IDs collapse in the set, so an ID listed twice needs only one matching scan.
        Set<String> wfSampleRecordIds = Sets.asHashSet(currentRecords); // HashSet of recordIds to verify.

        
        // attempt to prevent empty strings from being checked against
        wfSampleRecordIds.remove("");

        // attempt to match any remaining strings from recordIds that I need to verify, to strings in the list of samples we scanned.
        boolean error = false;
        RecMapPair scannedSample;

        // Matched pairs are removed through the iterator, since removing from the list inside the
        // loop would throw a concurrent modification error.
        Iterator<DataRecordMapPair> sampleIterator = scannedSamplePairs.iterator();
        while (sampleIterator.hasNext()) {
            scannedSample = sampleIterator.next();

            // removes record ids we verified from the scanned samples list.
            if (wfSampleRecordIds.remove(scannedSample.getFields().get("RecordId").toString())) {
                // After this loop the set holds IDs that were never scanned and the list holds
                // scans that were never requested; both feed the error messages below.
                sampleIterator.remove();
            }
        }

        if (! wfSampleRecordIds.isEmpty()) {

            for (String recordId : wfSampleRecordIds) {
                // Every remaining ID must parse as a long; a non-numeric entry throws
                // NumberFormatException and aborts the submit instead of showing an error.
                DataRecord notFoundRecord = this.dataRecordManager.querySystemForRecordId(Long.parseLong(recordId), user);
                if (notFoundRecord == null) {
                    displayError("Record to verify \"" + recordId + "\" not found in scanned list. Does not exist in system.");
                    error = true;
                } else {
                    displayError("Record to verify \"" + notFoundRecord.getName(user) + "\" not found in scanned list.");
                    error = true;
                }
            }
        }
        // Extra scans also fail the submit, so the scanned list must match the option list exactly
        // in both directions.
        if (! scannedSamplePairs.isEmpty()) {
            for (RecMapPair scannedRecord : scannedSamplePairs) {
                displayError("Scanned record \"" + scannedRecord.getDataRecord().getName(user) + "\" not found in the list of records to verify, please remove from list.");
                error = true;
            }
        }
        // All mismatches are shown before failing, so the user sees every problem in one pass.
        if (error) {
            return new PluginResult(false);
        }

        return new PluginResult(true);
    }
}
