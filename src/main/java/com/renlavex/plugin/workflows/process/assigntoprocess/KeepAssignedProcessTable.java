/*
 * Presents the samples that already have an Assigned Process as a table with one editable checkbox
 * each, so the user can choose which existing processes to keep. Both the initial rows and the
 * later lookup come from the same sample list given to the constructor. getInitialColumns defines
 * a read-only SampleId column and an editable KeepAssignedProc column, and getInitialRows builds
 * one row per sample with the box unticked. After editing, getAssignedProcSampleIdsToRemove reads
 * the current rows, takes those whose box is still false and maps each back to its sample pair by
 * id.
 */
package com.renlavex.plugin.workflows.process.assigntoprocess;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.DataEntryTable;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils.DataFieldDefAttributes;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeepAssignedProcessTable extends DataEntryTable {
	
	/**
	 * Feeds the initial rows and is also searched by getRecordPairFromSampleId, so rows can only
	 * be mapped back to pairs held in this list.
	 */
	private List<DataRecordMapPair> samplesWithExistingAssignedProcs;
	private DataFieldDefinitions sampleDefs;
	
	public KeepAssignedProcessTable(ManagerContext managerContext,
			List<DataRecordMapPair> samplesWithExistingAssignedProcs, DataFieldDefinitions sampleDefs) {
		super(managerContext, "AssignProcess_KeepAssignedProcess");
		this.samplesWithExistingAssignedProcs = samplesWithExistingAssignedProcs;
		this.sampleDefs = sampleDefs;
	}

	/**
	 * Don't do anything, the Cancel button does nothing on this step besides go to the previous step
	 */
	protected boolean cancelled() {
		return true;
	}
	
	/**
	 * Don't do anything, the OK button does nothing on this step besides go to the next step
	 */
	protected boolean submitted(List<Map<String, Object>> rows) {
		return true;
	}

	public String getTitle() {
		return "Select Samples to Keep Assigned Processes";
	}
	
	public String getMessage() {
		return "<h2>Press OK to continue to the next step and press Cancel to go to the previous step</h2>"
				+ "The samples presented here have existing Assigned Processes and samples not displayed do not. "
				+ "For each sample you can individually pick "
				+ "if you wish to keep the existing Assigned Process when creating the new Assigned Process.";
	}

	@Override
	public List<DataFieldDefinition> getInitialColumns() {
		List<DataFieldDefinition> retColumns = new ArrayList<DataFieldDefinition>();
	
		//Set the SampleId column as a readonly column
		StringFieldDefinition sampleIdField = (StringFieldDefinition) TempFieldDefUtils.setDefFields(new StringFieldDefinition(), "SampleId", "Sample Id", true, false);
        // Copies the display name and description from the sample type's SampleId definition
        // first; the two calls below fill in defaults only where that copy left a value blank.
        TempFieldDefUtils.mapDefAttributes(sampleDefs, sampleIdField, EnumSet.of(DataFieldDefAttributes.DISPLAY_NAME, 
        		DataFieldDefAttributes.DESCRIPTION));
        TempFieldDefUtils.mapDefAttributeIfBlank(DataFieldDefAttributes.DESCRIPTION, sampleIdField,
                "The id of the sample that has an existing Assigned Process"); 
        TempFieldDefUtils.mapDefAttributeIfBlank(DataFieldDefAttributes.DISPLAY_NAME, sampleIdField, "Sample Id"); 
		retColumns.add(sampleIdField);
		
		//Set the Keep Assigned Process column as an editable column
		BooleanFieldDefinition keepAssignedProcField = (BooleanFieldDefinition) TempFieldDefUtils.setDefFields(new BooleanFieldDefinition(), "KeepAssignedProc", 
				"Keep Assigned Process?", true, true);
		keepAssignedProcField.description = "Should the Assigned Procees be deleted before adding the new Assigned Process for the Sample?";
		retColumns.add(keepAssignedProcField);
		
		return retColumns;
	}

	@Override
	public List<Map<String, Object>> getInitialRows() {
		
		List<Map<String, Object>> retRows = new ArrayList<Map<String, Object>>();
		
		for (DataRecordMapPair sample : samplesWithExistingAssignedProcs) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("SampleId", sample.getSampleId());
			// Every row starts unticked, so a sample the user does not tick ends up in the removal
			// list.
			row.put("KeepAssignedProc", false);
			retRows.add(row);
		}
		
		return retRows;
	}
	
	private DataRecordMapPair getRecordPairFromSampleId(String sampleId) {
		for (DataRecordMapPair sample : samplesWithExistingAssignedProcs) {
			// Linear scan in which the first pair with a matching id wins when ids repeat; if
			// nothing matches, the method returns null.
			if (sample.getSampleId().equals(sampleId)) {
				return sample;
			}
		}
		return null;
	}
	
	private List<DataRecordMapPair> getSamplesToRemoveAssignedProcs() {
		List<DataRecordMapPair> retSamples = new ArrayList<DataRecordMapPair>();
		
		for (Map<String, Object> row : getCurrentRows()) {
			// Only an explicit false counts, so a null or missing value is treated as keep. For
			// example, rows S1=false, S2=true and S3=null yield only S1.
			if (Boolean.FALSE.equals(row.get("KeepAssignedProc"))) {
				// The id is read back from the table row, so a row whose id matches no pair in the
				// list adds null here.
				retSamples.add(getRecordPairFromSampleId((String)row.get("SampleId")));
			}
		}
		return retSamples;
	}
	
	public List<Object> getAssignedProcSampleIdsToRemove() throws RemoteException, ServerException {
		// Pulls the SampleId value from each pair returned above, keeping the order of the table's
		// current rows.
		return DataRecordMapPair.getValueList(getSamplesToRemoveAssignedProcs(), "SampleId");
	}
	
}
