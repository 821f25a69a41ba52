/*
 * Copies the experiment's values onto its protocol records, limited to fields that the active task
 * lists and that the protocol type also defines. run first requires the experiment's type to match
 * the plugin's data type. It derives the protocol type name from that type and looks for protocol
 * records attached to the task. If none are attached, it collects protocol children of the task's
 * samples through getProtocolsFromSamples. The same value map is then written to every protocol
 * found.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Map the experiment's values of all task fields to the associated protocols with the same field names.
 * Protocols are taken from the task, otherwise from the task's samples.
 */

public class MapExperimentToProtocolsSubmit extends DefaultGenericPlugin
{
	/**
	 * Only the presence of this option key enables the plugin; its value is not read.
	 */
	@Deprecated public static final String MAP_EXPERIMENT_TO_PROTOCOLS = "MAP EXPERIMENT TO PROTOCOLS";


	public MapExperimentToProtocolsSubmit()
	{
		setTaskSubmit(true);
		setOrder(PluginOrder.LATE.getOrder());
	}


	@Override
	protected boolean shouldRun() throws Throwable
	{
		return (activeTask.getTask().getTaskOptions().containsKey( MAP_EXPERIMENT_TO_PROTOCOLS ));
	}


	@Override
	protected PluginResult run() throws RemoteException, ServerException, NotFound, IoError, FilterException, WorkflowException
	{
		DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
		DataRecord experiment = drum.getExperiment();

		// The comparison ignores case; on a mismatch, four error lines including a blank spacer
		// are shown and nothing is written.
		if (!experiment.getDataTypeName().equalsIgnoreCase(dataTypeName))
		{
			clientCallback.displayError("Current task is not set up for the associated experiment.");
			clientCallback.displayError(StringUtil.getSpaces(1));
			clientCallback.displayError("Experiment Data type name: " + experiment.getDataTypeName());
			clientCallback.displayError("Task Data Type Name: " + dataTypeName);
			return new PluginResult(false);
		}

        String protocolName = drum.renameExperimentToProtocol(dataTypeName);

        Map<String, Object> experimentValues = experiment.getFields(user);
        List<String> taskFieldList = activeTask.getDataFieldNameList(user);

		//Map the fields to the protocol record attached to the active task
		List<DataRecord> protocolRecordList = activeTask.getAttachedDataRecords(protocolName, user);
        if (protocolRecordList == null || protocolRecordList.isEmpty()) {
            //No protocols attached, getting associated samples
            List<DataRecord> sampleRecordList = new TaskUtilManager(managerContext).getSamplesFromTask(activeTask);
            if (sampleRecordList == null || sampleRecordList.isEmpty()) {
                displayError("Failed to locate attached sample or plate well records");
                return new PluginResult(false);
            }
            protocolRecordList = getProtocolsFromSamples(sampleRecordList, protocolName);
        }

		// add experiment fields to the protocol record.
		if ( protocolRecordList == null || protocolRecordList.isEmpty() )
		{
			displayError("Failed to locate protocol records of type " + protocolName + ".");
			return new PluginResult(false);
		}
        // Field names come from the first protocol only, so every protocol record is treated as
        // having that record's fields.
        Set<String> protocolFields = protocolRecordList.get(0).getFields(user).keySet();

        Map<String, Object> newProtocolValues = new HashMap<>();

        for (String taskField : taskFieldList)
        {
            if (protocolFields.contains(taskField))
            {
                // A task field that the experiment lacks puts a null value in the map. Example:
                // with task fields [Volume, Notes] and only Volume on the protocol type, just the
                // experiment's Volume is copied.
                newProtocolValues.put(taskField, experimentValues.get(taskField));
            }
        }

        //Set all of the experiment's mapped fields to each of the protocol records
        List<Map<String, Object>> newProtocolMapList = Collections.nCopies(protocolRecordList.size(), newProtocolValues);
        dataRecordManager.setFieldsForRecords(protocolRecordList, newProtocolMapList, user);

        return new PluginResult();
	}

    /**
     * Gathers each sample's children of the protocol type into one list without duplicates, so a
     * protocol shared by several samples is updated once, and drops null entries.
     */
    private List<DataRecord> getProtocolsFromSamples(List<DataRecord> sampleRecordList, String protocolName) throws RemoteException, ServerException
    {
        List<DataRecord> protocolRecordList = ListUtils.flattenListRemoveDuplicates(dataRecordManager.getChildrenOfType(sampleRecordList, protocolName, user));
        List<DataRecord> outputList = new LinkedList<>();
        for (DataRecord protocolRecord : protocolRecordList)
        {
        	if (protocolRecord != null)
        		outputList.add(protocolRecord);
		}
        return outputList;
    }

}
