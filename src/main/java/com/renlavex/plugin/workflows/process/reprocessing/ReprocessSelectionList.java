package com.renlavex.plugin.workflows.process.reprocessing;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display.ReprocessingTable711;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Provide return points for the assigned process.
 */
public class ReprocessSelectionList extends DefaultGenericPlugin {

	private static final String ASSIGNED_PROCESS_REC_ID = "AssignedProcessRecId";
	private static final String RETURN_POINT_SELECT = "_RP_SelectedReturnPoint";

	/**
	 * Constructor.  Defines this plugin as an applying to a data field and to be licensed under
	 * Process Tracking.
	 */
    public ReprocessSelectionList()
    {
        // Plugin is called for a datafield, don't register as an action.
        setSelectionDataField(true);
        // Only systems licensed for Process Tracking get this list.
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }

    /**
     * Overriding this method allows for selective firing of this plugin
     * 
     * @return boolean true if this plugin should run based on current execution context
     */
    @Override
    protected boolean shouldRun() throws Throwable
    {
        // Matches the return point field name exactly, with case.
        return RETURN_POINT_SELECT.equals(dataFieldName);
    }

	/**
	 * Provide a selection list with return points for the Assigned Process.
	 */
	@Override
	protected PluginResult run() throws Throwable 
	{
		// The user object is the table row being edited; it must hold the assigned process record
		// IDs as a comma-separated string.
		Map<String, Object> row = (Map<String, Object>) userObject;
		// Each piece is parsed as a long, so spaces around commas or an empty value make
		// Long.parseLong throw.
		String[] assignedProcRecIdStrings = ((String) row.get(ASSIGNED_PROCESS_REC_ID)).split(",");
		List<Long> assignedProcRecIds = new ArrayList<>(assignedProcRecIdStrings.length);
		for (String assignedProcRecIdString : assignedProcRecIdStrings)
		{
			assignedProcRecIds.add(Long.parseLong(assignedProcRecIdString));
		}
		// The row may hold several assigned processes; the list is built from the first one.
		Long assignedProcRecId = assignedProcRecIds.get(0);
		// The assigned process record ID is looked up as an AssignedProcess record; its
		// ReturnPoint children are the candidate points.
		DataRecord assignedProcRec = dataRecordManager.querySystemForRecord(
				assignedProcRecId, "AssignedProcess", user);
		List<DataRecord> returnPointRecords = 
				new ArrayList<DataRecord>(Arrays.asList(assignedProcRec.getChildrenOfType(
				"ReturnPoint", user)));

		// Get the mapping of return points.
		List<DataRecordMapPair> returnPoints = 
				DataRecordMapPair.toDataRecordMapPairList(returnPointRecords, 
				managerContext);
		
		// Generate the list of Return Points availbale for reprocessing.
		Map<String, DataRecordMapPair> returnPointsMapped = 
				ReprocessingTable711.generateReturnPointOptions(returnPoints, 
				managerContext);

		// The options are the keys of the generated map; the mapped records are not returned.
		List<String> returnPointOptions = new ArrayList<>(returnPointsMapped.keySet());
		// Sort in approximate numerical order.
		Collections.sort(returnPointOptions, AlphaIntegerStringComparator.ALPHA_INTEGER);

		// The map keys are sorted so that embedded numbers order by value, e.g. "Step 2" before
		// "Step 10".
		return new PluginResult(true, returnPointOptions);
	}

}
