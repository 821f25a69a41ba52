package com.renlavex.plugin.workflows.process.assigntoprocess.selectionlist;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.plugin.workflows.process.assigntoprocess.ProcessAssignmentTable;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.NumberAwareStringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <h2>AssignToProcess Request Name Field Selection List:</h2><br/>
 * This plugin resides in the <i>_AP_REQUEST_NAME</i> field.<br/>
 * On start of data entry, this plugin generates a list of Requests associated with a sample, then populates a selection list for the user to chose which request
 * they would like to assign the sample to.
 * </p>
 *
 */
public class RequestNameSelectionList extends DefaultGenericPlugin {

    private String SAMPLE_REC_ID = "_AP_SAMPLE_REC_ID";
    private String REQUEST_NAME = "_AP_REQUEST_NAME";

    public RequestNameSelectionList() {
        super();
        this.setSelectionDataField(true);
    }

    @Override
    protected boolean shouldRun() throws Throwable {
        return REQUEST_NAME.equals(dataFieldName);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected PluginResult run() throws Throwable {
        Map<String, Object> rowFields = (Map<String, Object>) userObject;

        // The row must carry the sample's record id as a Long; a missing key or other type fails
        // here before any list is built.
        DataRecord sampleRecord = dataRecordManager.querySystemForRecord((Long) rowFields.get(SAMPLE_REC_ID), "Sample", user);
        List<DataRecord> samplesRequestRecords = sampleRecord.getAncestorsOfType("Request", user);
        List<DataRecordMapPair> sampleRequests = DataRecordMapPair.toDataRecordMapPairList(samplesRequestRecords, managerContext);

        // Keys of the name map become the options, so requests sharing a name appear once.
        List<String> displayList = new ArrayList<>(ProcessAssignmentTable.mapRequestsByName(sampleRequests).keySet());

        // Sorting keeps numeric runs in order, so a name ending in 2 comes before one ending in
        // 10.
        Collections.sort(displayList, new NumberAwareStringComparator());

        return new PluginResult(true, new ArrayList(displayList));
    }
}
