/*
 * Assigns sample or plate record models to a chosen process step and decides which request each
 * record is tracked under. assignRecordsToProcess runs the flow: getSelectionInfo shows
 * ProcessAssignmentTable for a process and step per record, getNameToProcess resolves the process
 * names, and buildRequestMaps picks a request for each record. promptForRequests asks the user
 * whenever a record has several open requests. assignToProcess creates any newly named requests
 * and adds each record to its step. Any validation error rolls back both the record-model manager
 * and the data record manager. Cancelling either dialog throws UserRequestedCancelServerException
 * instead of returning.
 */
package com.renlavex.plugin.workflows.process.assigntoprocess;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.PopupType;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.collection.set.SetUtil;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapio.commons.exemplar.context.singleton.IgnoreAccessRestriction;
import com.renlavex.sapio.commons.exemplar.definition.form.FormBuilder;
import com.renlavex.sapio.commons.exemplar.process.ExemplarProcess;
import com.renlavex.sapio.commons.exemplar.process.ProcessStep;
import com.renlavex.sapio.commons.exemplar.process.ProcessTrackedRecord;
import com.renlavex.sapio.commons.exemplar.process.Request;
import com.renlavex.sapio.commons.exemplar.process.impl.ExemplarProcessImpl;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedPlateRecordImpl;
import com.renlavex.sapio.commons.exemplar.process.impl.ProcessTrackedSampleRecordImpl;
import com.renlavex.sapio.commons.exemplar.process.impl.RequestImpl;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.ExemplarAncestors;
import com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Child;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Children;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.RecordModelUtil;
import com.renlavex.sapio.commons.exemplar.recordmodel.util.comparator.RecordModelFieldComparator;
import com.renlavex.generic.recordmodels.AssignedProcessModel;
import com.renlavex.sapio.commons.recordmodels.ngs.RequestModel;
import com.renlavex.generic.recordmodels.SampleModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AssignToProcessPrompt extends ManagerBase {
    /**
     * These managers are set once in the constructor from the context's RecordModelManager and are
     * shared by every method.
     */
    private RecordModelManager recMan;
    private RecordModelInstanceManager instMan;
    private RecordModelRelationshipManager relMan;
    private RecordModelExemplarAncestorManager ancMan;

    @IgnoreAccessRestriction
    private AssignToProcessPrompt(ExemplarContext exemplarContext) throws Throwable {
        setExemplarContext(exemplarContext);
        recMan = getInstance(RecordModelManager.class);
        instMan = recMan.getInstanceManager();
        relMan = recMan.getRelationshipManager();
        ancMan = recMan.getModelManager(RecordModelExemplarAncestorManager.class);
    }

    public PluginResult assignSamplesToProcess(Iterable<SampleModel> samples) throws Throwable {
        return assignRecordsToProcess(samples);
    }

    public <T extends RecordModel> PluginResult assignRecordsToProcess(Iterable<T> records) throws Throwable {
        // Empty input shows a warning and fails before any dialog opens or any record is loaded.
        if (IterableUtil.isBlank(records)) {
            clientCallback.displayPopup("", "No records Selected", PopupType.Warning);
            return new PluginResult(false);
        }

        Map<T, ProcessAssignmentTable.SelectionInfo> recordToSelectionInfo = getSelectionInfo(records);

        Map<String, ExemplarProcessImpl> nameToProcess = getNameToProcess(recordToSelectionInfo.values());

        // Unions the RequestModel ancestors of every selected record into one deduplicated set.
        Set<RequestModel> allRequests = SetUtil.concatCopy(
                RecordModelUtil.getFromAll(recordToSelectionInfo.keySet(), ExemplarAncestors.ofType(RequestModel.class)));
        Request.REQUEST.load(allRequests, exemplarContext);// Preload the requests

        Map<T, RequestImpl> recordToRequestImpl = new HashMap<>();

        // newRequestToRecords maps a request name typed in the prompt to its records and is filled
        // only by promptForRequests. recordToRequestsToPrompt holds only records with more than
        // one open request.
        Multimap<String, T> newRequestToRecords = HashMultimap.create();
        Multimap<T, RequestModel> recordToRequestsToPrompt = HashMultimap.create();
        buildRequestMaps(recordToSelectionInfo, recordToRequestImpl, recordToRequestsToPrompt);

        if (!recordToRequestsToPrompt.isEmpty()) {
            promptForRequests(newRequestToRecords, recordToRequestImpl, recordToRequestsToPrompt);
        }

        // Errors are a set, so identical messages from several records appear once.
        Set<String> errors = assignToProcess(recordToSelectionInfo, nameToProcess, recordToRequestImpl, newRequestToRecords);

        if (!errors.isEmpty()) {
            // Alpha-integer sorting puts "Found no process: P2" before "P10". After the warnings,
            // both rollbacks discard the requests and child links created earlier in this call.
            for (String error : errors.stream().sorted(AlphaIntegerStringComparator.ALPHA_INTEGER).collect(Collectors.toList())) {
                clientCallback.displayWarning(error);
            }
            recMan.rollback();
            dataRecordManager.rollbackChanges(user);
            return new PluginResult(false);
        }

        return new PluginResult(true);
    }

    @NotNull
    private <T extends RecordModel> Map<T, ProcessAssignmentTable.SelectionInfo> getSelectionInfo(Iterable<T> records)
            throws Throwable {
        // Request ancestors are loaded in bulk because buildRequestMaps and the request preload
        // read them from each record. Assigned-process parents are loaded alongside them before
        // the table is shown.
        ancMan.loadAncestors(records, RequestModel.class);
        relMan.loadParents(records, AssignedProcessModel.class);

        ProcessAssignmentTable<T> processAssignmentTable = new ProcessAssignmentTable<>(exemplarContext, records);
        Map<T, ProcessAssignmentTable.SelectionInfo> recordToSelectionInfo = processAssignmentTable.display();
        // A null or empty selection means the user closed the table, so the whole flow is
        // cancelled.
        if (MapUtils.isEmpty(recordToSelectionInfo)) {
            throw new UserRequestedCancelServerException();
        }

        // The first input record's type decides whether the whole selection is loaded as samples
        // or as plates. It is non-null because the caller rejects empty input.
        if (IterableUtil.getFirstOrNull(records).getDataTypeName().equals("Sample")) {
            ProcessTrackedRecord.SAMPLE.load(recordToSelectionInfo.keySet(), exemplarContext);
        } else {
            ProcessTrackedRecord.PLATE.load(recordToSelectionInfo.keySet(), exemplarContext);
        }
        return recordToSelectionInfo;
    }

    /**
     * Requests whose status is "failed" or "completed" (any case) are ignored. A record with no
     * open request joins one new request shared by all such records in this call. That request is
     * created lazily and stored at once so Request.REQUEST.get can wrap it. Example: A has no open
     * request, B has only R1, and C has R1 and R2, so A goes to the new request, B to R1, and C is
     * queued for the prompt.
     */
    private <T extends RecordModel> void buildRequestMaps(Map<T, ProcessAssignmentTable.SelectionInfo> recordToSelectionInfo,
            Map<T, RequestImpl> recordToRequestImpl, Multimap<T, RequestModel> recordToRequestsToPrompt)
            throws Exception {
        RequestImpl newRequestImpl = null;

        for (T record : recordToSelectionInfo.keySet()) {
            Set<RequestModel> requests = new HashSet<>();
            for (RequestModel request : record.get(ExemplarAncestors.ofType(RequestModel.class))) {
                if (StringUtils.equalsAnyIgnoreCase(request.getStatus(), "failed", "completed")) {
                    continue;
                }
                requests.add(request);
            }

            if (requests.isEmpty()) {
                if (newRequestImpl == null) {
                    RequestModel newRequest = (RequestModel) instMan.addNewRecord(RequestModel.class);
                    newRequest.setRequesterName(user.getFullName());
                    newRequest.setRequestDate(System.currentTimeMillis());
                    recMan.storeChanges();
                    newRequestImpl = (RequestImpl) Request.REQUEST.get(newRequest, exemplarContext);
                }

                newRequestImpl.getRecord().add(Child.ref(record));
                recordToRequestImpl.put(record, newRequestImpl);
                continue;
            }

            if (requests.size() == 1) {
                RequestImpl requestImpl = (RequestImpl) Request.REQUEST.get(requests.iterator().next(), exemplarContext);
                // If no RequestImpl comes back, the record gets no entry and assignToProcess
                // passes a null request for it.
                if (requestImpl != null) {
                    requestImpl.getRecord().add(Child.ref(record));
                    recordToRequestImpl.put(record, requestImpl);
                }

                continue;
            }

            recordToRequestsToPrompt.putAll(record, requests);
        }
    }

    /**
     * Creates one RequestModel per distinct typed name and stores them so Request.REQUEST.get can
     * wrap them. Each request is matched back to its records by its RequestName field. Then, for
     * each selection, the process must exist by name, a step must be found for getWorkflowStep,
     * and that step's name must equal getWorkflowName ignoring case. A record that fails any check
     * is skipped with an error, while the other records are still added before the caller rolls
     * back.
     */
    @NotNull
    private <T extends RecordModel> Set<String> assignToProcess(Map<T, ProcessAssignmentTable.SelectionInfo> recordToSelectionInfo,
            Map<String, ExemplarProcessImpl> nameToProcess, Map<T, RequestImpl> recordToRequestImpl,
            Multimap<String, T> newRequestToRecords) throws Exception {
        // The only caller always passes a created multimap. When it is empty, no request is
        // created but storeChanges still runs.
        if (newRequestToRecords != null) {
            List<RequestModel> newRequests = new ArrayList<>();
            for (String newRequestName : newRequestToRecords.keySet()) {
                RequestModel newRequest = (RequestModel) instMan.addNewRecord(RequestModel.class);
                newRequest.setRequestName(newRequestName);
                newRequest.setRequesterName(user.getFullName());
                newRequest.setRequestDate(System.currentTimeMillis());
                newRequests.add(newRequest);
            }
            recMan.storeChanges();
            Collection<RequestImpl> newRequestImpls = Request.REQUEST.get(newRequests, exemplarContext);
            for (RequestImpl newRequestImpl : newRequestImpls) {
                RecordModel request = newRequestImpl.getRecord();
                // Names are distinct multimap keys, so each new request matches exactly one group
                // of records.
                Collection<T> records = newRequestToRecords.get((String) request.getField("RequestName"));
                newRequestImpl.getRecord().add(Children.refs(records));
                for (T record : records) {
                    recordToRequestImpl.put(record, newRequestImpl);
                }
            }
        }

        Set<String> errors = new HashSet<>();
        for (Map.Entry<T, ProcessAssignmentTable.SelectionInfo> entry : recordToSelectionInfo.entrySet()) {
            T record = entry.getKey();
            ProcessAssignmentTable.SelectionInfo selectionInfo = entry.getValue();
            ExemplarProcessImpl process = nameToProcess.get(selectionInfo.getProcessName());
            if (process == null) {
                errors.add("Found no process: " + selectionInfo.getProcessName());
                continue;
            }

            ProcessStep step = process.getStep(selectionInfo.getWorkflowStep(), null);
            if (step == null) {
                errors.add("Found no step for process '" + selectionInfo.getProcessName() + "': " + selectionInfo
                        .getWorkflowName());
                continue;
            }

            if (!StringUtils.equalsIgnoreCase(step.getName(), selectionInfo.getWorkflowName())) {
                errors.add("Step '" + selectionInfo.getWorkflowStep() + "' for process '" + selectionInfo.getProcessName() +
                        "' does not have the name: " + selectionInfo.getWorkflowName());
                continue;
            }

            // This can be null when no request could be resolved for the record.
            RequestImpl request = recordToRequestImpl.get(record);

            // Here the tracker is chosen by each record's own type, not by the first record's type
            // as in getSelectionInfo.
            if ("Sample".equals(record.getDataTypeName())) {
                ProcessTrackedSampleRecordImpl processTrackedSampleRecord = (ProcessTrackedSampleRecordImpl) ProcessTrackedRecord.SAMPLE
                        .get(record, exemplarContext);
                processTrackedSampleRecord.addToProcess(process, step, request);
            } else {
                ProcessTrackedPlateRecordImpl processTrackedSampleRecord = (ProcessTrackedPlateRecordImpl) ProcessTrackedRecord.PLATE
                        .get(record, exemplarContext);
                processTrackedSampleRecord.addToProcess(process, step, request);
            }

        }
        return errors;
    }

    /**
     * Builds a temporary table type with a read-only ID column, a required single-select Request
     * column in plugin list mode, and a hidden record ID used to map replies back. A fourth hidden
     * field carries each row's candidate request names joined with "|||". In the reply, a blank
     * choice is skipped, a choice that matches a candidate name attaches the record to that
     * request, and any other text is collected as the name of a new request.
     */
    private <T extends RecordModel> void promptForRequests(Multimap<String, T> newRequestToRecords,
            Map<T, RequestImpl> recordToRequestImpl, Multimap<T, RequestModel> recordToRequestsToPrompt) throws Exception {
        FormBuilder fb = new FormBuilder("Select Request", "Select Request");

        // The ID column takes the display name of Sample's SampleId field, falling back to "Sample
        // ID" when the definition or its display name is missing.
        VeloxFieldDefinition<?> sampleIdDef = getInstance(DataTypeManager.class).getDataTypeDefinition(
                "Sample").getVeloxFieldDefinition("SampleId", user);
        fb.addField(VeloxFieldDefinition.stringFieldBuilder()
                .defaultTableColumnWidth(200)
                .dataFieldName("_AP_SAMPLE_ID")
                .displayName(StringUtils.defaultIfBlank(sampleIdDef == null ? null : sampleIdDef.getDisplayName(), "Sample ID"))
                .editable(false)
                .build());

        fb.addField(VeloxFieldDefinition.selectionFieldBuilder()
                .required(true)
                .defaultTableColumnWidth(200)
                .dataFieldName("_AP_REQUEST_ID")
                .displayName("Request")
                .directEdit(true)
                .multiSelect(false)
                .isForPluginUseOnly(true)
                .listMode("[Plugin]")
                .build());

        fb.addField(VeloxFieldDefinition.longFieldBuilder()
                .dataFieldName("_AP_SAMPLE_REC_ID")
                .visible(false)
                .build());

        fb.addField(VeloxFieldDefinition.stringFieldBuilder()
                .dataFieldName("_AP_CURRENT_REQUEST_IDS")
                .visible(false)
                .maxLength(Integer.MAX_VALUE)
                .build());

        Map<String, RequestModel> nameToRequest = new HashMap<>();
        List<Map<String, Object>> defaultValuesList = new ArrayList<>();
        // Indexes the queued records by RecordId so the hidden _AP_SAMPLE_REC_ID value in each
        // reply row finds its record.
        Map<Long, T> recordsByRecordId = RecordModelUtil.mapRecordsByFieldValue(recordToRequestsToPrompt.keySet(),
                "RecordId");

        // Rows are ordered by SampleId with alpha-integer comparison, so "S2" comes before "S10".
        for (T record : recordToRequestsToPrompt.keySet().stream().sorted(
                new RecordModelFieldComparator("SampleId", AlphaIntegerStringComparator.ALPHA_INTEGER)).collect(Collectors.toList())) {
            Map<String, Object> defaultValues = new HashMap<>();
            defaultValuesList.add(defaultValues);
            defaultValues.put("_AP_SAMPLE_ID", getIdentifier(record));
            defaultValues.put("_AP_SAMPLE_REC_ID", record.getRecordId());

            Collection<RequestModel> requests = recordToRequestsToPrompt.get(record);
            if (!requests.isEmpty()) {
                Set<String> requestNames = new HashSet<>();

                // A candidate's label is its data record name, else its RequestId, else its record
                // ID. A label already in nameToRequest, from any earlier row, gets the record ID
                // appended. So "Req-1" with record ID 55 becomes "Req-1 (55)", and this happens
                // even when the same request appears on a second row.
                for (RequestModel request : requests) {
                    String name;
                    if (StringUtils.isNotBlank(name = request.getDataRecordName())
                            || StringUtils.isNotBlank(name = request.getRequestId())) {
                        // name is assigned already, nothing to do here.
                    } else {
                        name = request.getRecordId().toString();
                    }

                    if (nameToRequest.containsKey(name)) {
                        name = name + " (" + request.getRecordId() + ")";
                    }
                    requestNames.add(name);
                    nameToRequest.put(name, request);
                }

                defaultValues.put("_AP_CURRENT_REQUEST_IDS", StringUtils.join(requestNames, "|||"));
            }
        }

        // A null or empty reply is treated as cancellation.
        List<Map<String, Object>> userFieldsList = clientCallback.showTableEntryDialog("Select Request",
                "Select a Request to use for the Samples.", fb.getTemporaryDataType(), defaultValuesList);

        if (IterableUtil.isBlank(userFieldsList)) {
            throw new UserRequestedCancelServerException();
        }

        for (Map<String, Object> userFields : userFieldsList) {
            Long sampleRecordId = (Long) userFields.get("_AP_SAMPLE_REC_ID");
            if (sampleRecordId == null) {
                continue;
            }

            T sample = recordsByRecordId.get(sampleRecordId);
            if (sample == null) {
                continue;
            }

            String requestId = (String) userFields.get("_AP_REQUEST_ID");
            if (StringUtils.isBlank(requestId)) {
                continue;
            }

            // A name not among the candidates is recorded for assignToProcess to create as a new
            // request.
            RequestModel request = nameToRequest.get(requestId);
            if (request == null) {
                if (newRequestToRecords != null) {
                    newRequestToRecords.put(requestId, sample);
                }
                continue;
            }

            RequestImpl requestImpl = (RequestImpl) Request.REQUEST.get(request, exemplarContext);
            if (requestImpl != null) {
                requestImpl.getRecord().add(Child.ref(sample));
                recordToRequestImpl.put(sample, requestImpl);
            }
        }
    }

    /**
     * Returns the SampleId field for samples and the PlateId field for every other type.
     */
    private <T extends RecordModel> Object getIdentifier(T record) {
        if ("Sample".equals(record.getDataTypeName())) {
            return record.getField("SampleId");
        } else {
            return record.getField("PlateId");
        }
    }

    /**
     * Collects the distinct non-blank process names, fetches them through getByIds, and keys the
     * results by each process's getName(). A selection whose name has no matching key later
     * produces a "Found no process" error.
     */
    @NotNull
    private Map<String, ExemplarProcessImpl> getNameToProcess(Collection<ProcessAssignmentTable.SelectionInfo> selectionInfos)
            throws Exception {
        Set<String> processNames = new HashSet<>();
        for (ProcessAssignmentTable.SelectionInfo selectionInfo : selectionInfos) {
            if (StringUtils.isNotBlank(selectionInfo.getProcessName())) {
                processNames.add(selectionInfo.getProcessName());
            }
        }

        Collection<ExemplarProcessImpl> processes = ExemplarProcess.PROCESS.getByIds(new HashSet<>(processNames), exemplarContext);
        Map<String, ExemplarProcessImpl> nameToProcess = new HashMap<>();
        for (ExemplarProcessImpl process : processes) {
            nameToProcess.put(process.getName(), process);
        }
        return nameToProcess;
    }

}
