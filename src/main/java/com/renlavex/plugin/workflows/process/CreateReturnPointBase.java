/*
 * Plugin for a workflow task. It runs only when the ReturnPoint data type exists and no
 * ReturnPoint records are yet attached to the active task. It then gathers the task's sample
 * records and reads one of two return-point task options to find an optional attach point.
 * ReturnPointManager builds return points for those records, and the flattened, de-duplicated
 * results are attached back to the active task.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ReturnPointManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.processtracking.CreateReturnPointsTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles creating Return Point RecordModel where each batch associated with an active task gets
 * a corresponding ReturnPoint RecordModel attached to the active task.
 * <br><br>
 * Typically used on the task to signal process tracking to start tracking return points.
 */
public class CreateReturnPointBase extends DefaultGenericPlugin {

	/**
	 * Created anew at the start of each run from the manager context; null until run is first
	 * called.
	 */
	private ReturnPointManager returnManager;
	
	@Override
	public boolean shouldRun() throws RemoteException, ServerException {
		DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
		
		// Without the ReturnPoint type definition there is nothing to create, so the plugin is
		// skipped.
		if(dataTypeManager.getDataTypeDefinition("ReturnPoint")==null) { return false; }
		
		// The plugin runs only while no ReturnPoint records are attached to the active task.
		if(activeTask.getAttachedDataRecords("ReturnPoint", user).isEmpty()) {
			return true;
		}
		
		return false;
	}

	@Override
	public PluginResult run() throws Exception {
		returnManager = new ReturnPointManager(managerContext);
		TaskUtilManager taskUtilManager = new TaskUtilManager(managerContext);
		
		List<DataRecord> batches = taskUtilManager.getSamplesFromTask(activeTask);
		
		// An empty list fails the plugin with a WorkflowException instead of silently creating
		// nothing.
		if(batches.isEmpty()) {
			throw new WorkflowException("No samples/plates/wells attached to active task.");
		}
		
		Matcher m;
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
		String taskOption = null;
		String taskOptionKey1 = null;
		String taskOptionKey2 = null;
		
		String attachTo1 = null;
		
		taskOptionKey1 = TagUtilities.getTaskOptionKey(CreateReturnPointsTag.CREATE_RETURN_POINT_FOR_SAMPLES_ON_ENTRY, taskOptions);
		taskOptionKey2 = TagUtilities.getTaskOptionKey(CreateReturnPointsTag.CREATE_RETURN_POINTS_FOR_SAMPLES_ON_SUBMIT, taskOptions);
		// The on-entry option takes precedence, so if both keys resolve only its value is read.
		if(StringUtils.isNotBlank(taskOptionKey1) && taskOptions.containsKey(taskOptionKey1)) {
			taskOption = taskOptions.get(taskOptionKey1);
		} else if (StringUtils.isNotBlank(taskOptionKey2) && taskOptions.containsKey(taskOptionKey2)) {
			taskOption = taskOptions.get(taskOptionKey2);
		}else {
			logError(" Neither the CREATE_RETURN_POINTS_ON_ENTRY task option nor the CREATE_RETURN_POINTS_ON"
					+ " SUBMIT task option is present.");
			clientCallback.displayWarning("None of the required task options are present. Return point creation will not"
					+ " proceed.");
			
			// Without either option the run ends with a false result after logging and warning the
			// user, and no records are created.
			return new PluginResult(false);
		}
		
		if (taskOption != null) {
			
			// The whole option value must match the attach-point pattern; group 1 becomes the
			// attach point, and a non-matching value leaves attachTo1 null, which is still passed
			// on.
			m = CreateReturnPointsTag.ATTACH_POINT_ID.getRegex().matcher(taskOption);
			if(m.matches()) {
				attachTo1 = m.group(1);
			}
		}
				
		List<List<List<DataRecord>>> assignedProcessChildrenListsList = new ArrayList<List<List<DataRecord>>>();
		assignedProcessChildrenListsList = returnManager.createReturnPoints(batches, attachTo1);
		
		// The result is nested two levels deep, so it is flattened twice, dropping duplicates each
		// time, before the records are attached to the task.
		TaskUtilManager.attachRecordsToTask(activeTask, ListUtils.flattenListRemoveDuplicates(
				ListUtils.flattenListRemoveDuplicates(assignedProcessChildrenListsList)));
			
		return new PluginResult(true);
	}
	
	
	
}
