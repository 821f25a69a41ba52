/*
 * Runs as a task-entry plugin that pools every sample of the task into one destination. It acts
 * only when the task carries the pool-all-together option and has nothing attached yet. It then
 * makes one pooling record per sample with the destination set to A1, copies the sample id, other
 * id, source well, concentration and index fields, and attaches the records to the task. The
 * pooling field names come from a later pool-maker create task when one exists.
 */
package com.renlavex.plugin.workflows.poolmaker;

import com.renlavex.aliquot.AliquotConstants;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapio.commons.license.SapioFoundationsLicenseManager;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.PoolAllTogetherTag;
import com.renlavex.tags.aliquoting.PoolMakerTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a Pooling record from a set of Samples.
 */
public class PoolAllTogetherEntry extends DefaultGenericPlugin implements AliquotConstants
{
	
	/**
	 * Constructor method.
	 */
	public PoolAllTogetherEntry()
	{
		setTaskEntry(true);
		setOrder(PluginOrder.MIDDLE.getOrder());
	}
	
	@Override
	protected boolean shouldRun() throws Exception
	{
		
		// The empty-attachment check means a re-entry after the pooling records are attached does
		// nothing, so the records are not created twice.
		return TagUtilities.isTaskKeyInTask(PoolAllTogetherTag.POOL_ALL_TOGETHER,
				activeTask.getTask().getTaskOptions()) && activeTask.getAttachedDataRecords(user).isEmpty();
	}
	
	@Override
	protected PluginResult run() throws Exception
	{	
		SapioFoundationsLicenseManager slm =
				(SapioFoundationsLicenseManager)getManager(SapioFoundationsLicenseManager.class);
		// The license is checked before any records are read or created.
		slm.checkLicense(SapioFoundationsLicense.Aliquot);		
		
		TaskUtilManager taskUtils = new TaskUtilManager(managerContext);
		List<DataRecord> samples = taskUtils.getSamplesFromTask(activeTask);
		if (samples.isEmpty()) throw new WorkflowException("No samples found attached to the task");
		// The field maps come back in the same order as the samples, so sampleIndex below
		// addresses both lists, and indexLists too.
		List<Map<String, Object>> sampleMaps = dataRecordManager.getFieldsForRecords(samples, user);
		
		PoolingFieldNames poolingFieldNames = new PoolingFieldNames();
		ActiveTask createTask = taskUtils.getSubsequentTaskWithOptionAndValue(PoolMakerTag.POOL_MAKER, PoolMakerTag.CREATE_POOL_TYPE);
		List<String> displayedFields = createTask==null ? null : createTask.getDataFieldNameList(user);
		// Without a later create task, the field names are resolved against this plugin's own data
		// type, with no displayed-field list.
		String poolingDataType = createTask==null ? dataTypeName : createTask.getDataTypeName();
		poolingFieldNames.setPoolingFieldNames(poolingDataType, displayedFields, dataMgmtServer, user);
		
		SampleUtilManager sampleUtils = new SampleUtilManager(managerContext);
		List<Set<DataRecord>> indexLists = sampleUtils.getIndices(samples);
		List<Map<String, Object>> poolingMaps = new ArrayList<>(samples.size());
		for (int sampleIndex = 0 ; sampleIndex < samples.size() ; sampleIndex++)
		{
			Map<String, Object> sampleFields = sampleMaps.get(sampleIndex);
			String sampleId = (String)sampleFields.get("SampleId");
			
			Map<String, Object> poolingFields = new HashMap<>();
			poolingMaps.add(poolingFields);
			poolingFields.put("SampleId", sampleId);
			poolingFields.put("OtherSampleId", sampleFields.get("OtherSampleId"));
			
			String plateRow = (String)sampleFields.get("PlateRow");
			Short plateCol = (Short)sampleFields.get("PlateCol");
			// The source well is set only when both parts are present; for example, row "B" and
			// column 3 give "B3".
			if ((plateRow != null) && (plateCol != null))
				poolingFields.put("SourceWellLocation", plateRow + plateCol);
			
			// Every sample gets the same destination, which is what pools all of them together.
			poolingFields.put(poolingFieldNames.destinationPoolField, "A1");
			
			poolingFields.put(poolingFieldNames.startConcField, sampleFields.get("Concentration"));
			
			sampleUtils.setIndexFields(poolingFields, indexLists.get(sampleIndex));
		}
		
		// The pooling records are created in the same order as the samples, from the maps built
		// above.
		List<DataRecord> poolingRecs = dataRecordManager.addDataRecords(dataTypeName, poolingMaps, user);
		
		// An abort is checked after the records exist but before they are attached to the task.
		checkAborted();
		taskUtils.attachRecordsToTask(poolingRecs);
		
		return new PluginResult();
	}
	
}
