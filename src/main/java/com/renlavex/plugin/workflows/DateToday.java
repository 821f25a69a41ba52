/*
 * Writes the current time into date-today tagged fields of a task's attached records on task
 * entry, unless the task status is 2. The plugin runs when the task's long description or options
 * carry the tag. run gathers the attached records, plus the experiment record for experiment data
 * types, and then dateToday writes a single timestamp through record models and stores the
 * changes. With the only-if-previously-empty option, fields that already hold a value are kept.
 */
package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldsetting.DateTodayTag;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DateToday extends DefaultGenericPlugin {
	/**
	 * Set in shouldRun and read in run, so run relies on shouldRun having been called first.
	 */
	private Map<String, String> taskOptions;
	/**
	 * Reset at the start of each run so that a value from an earlier task cannot carry over.
	 */
	private boolean isPreventOverwrite;

	/**
	 * This constructor sets the given context and no task-entry flag or order, unlike the
	 * no-argument constructor.
	 */
	public DateToday(ServerPluginContext serverPluginContext) {
		super();
		this.setServerPluginContext(serverPluginContext);
	}

	public DateToday() {
		super();
		this.setTaskEntry(true);
		this.setOrder(PluginOrder.LATE.getOrder());
	}

	@Override
	public boolean shouldRun() throws RemoteException {
		String taskLongDesc = this.activeTask.getTask().getLongDesc();

		this.taskOptions = this.activeTask.getTask().getTaskOptions();
		if (DateTodayTag.DATE_TODAY_TAG.matches(taskLongDesc) || TagUtilities.isTaskKeyInTask(DateTodayTag.DATE_TODAY, this.taskOptions)) {
			// status 2 is a completed task
			return activeTask.getStatus() != 2;
		}
		return false;
	}

	@Override
	protected PluginResult run() throws Exception {
		isPreventOverwrite = false;

		String taskOptionValue = TagUtilities.getTaskOptionValue(DateTodayTag.DATE_TODAY, taskOptions);

		if (!StringUtils.isBlank(taskOptionValue)) {
			isPreventOverwrite = DateTodayTag.ONLY_IF_PREVIOUSLY_EMPTY.matches(taskOptionValue);
		}

		this.dataRecordList = this.activeTask.getAttachedDataRecords(user);

		// Data type names ending in "Exp" or "Experiment" also pull in the experiment record,
		// which is added only if it is not already in the list.
		if (this.dataTypeName.endsWith("Exp") || this.dataTypeName.endsWith("Experiment")) {
			DataRecord experiment = new DataRecordUtilManager(this.managerContext).attachExperiment();
			if (!this.dataRecordList.contains(experiment)) {
				this.dataRecordList.add(experiment);
			}
		}

		this.dateToday();

		return new PluginResult();
	}

	public void dateToday() throws RemoteException, ServerException, IoError, InvalidValue, NotFound, AlreadyExists {
		RecordModelManager recMan = (RecordModelManager) getManager(RecordModelManager.class);
		RecordModelInstanceManager instMan = recMan.getInstanceManager();
		// One timestamp is taken before the loops, so every field and record written in this call
		// gets the same value.
		long timestamp = System.currentTimeMillis();
		DataFieldDefinitionManager dfdManager = this.dataMgmtServer.getDataFieldDefManager(this.user);
		DataFieldDefinitions dataFieldDefinitions = dfdManager.getDataFieldDefinitions(this.dataTypeName);
		// The records gathered in run, including any experiment record, are used when present;
		// otherwise the attached records are fetched here.
		List<DataRecord> attachedRecords = this.dataRecordList != null ? this.dataRecordList : this.activeTask.getAttachedDataRecords(this.user);
		List<RecordModel> attachedModels = instMan.addExistingRecords(attachedRecords);

		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(this.managerContext);
		// Only fields whose definition carries the date-today tag are written, and each such field
		// is set on every attached record model.
		for (String fieldName :  this.activeTask.getDataFieldNameList(this.user)) {
			if (dataRecordUtils.fieldHasTag(dataFieldDefinitions.get(fieldName), new Pattern[] { DateTodayTag.DATE_TODAY_TAG.getRegex() })) {
				for (RecordModel record : attachedModels) {
					Object fieldValue = record.getField(fieldName);
					if (isPreventOverwrite && fieldValue != null) {
						// if the field has a value and we're not suppose to overwrite existing values 
						// skip to the next record
						continue;
					}

					record.setField(fieldName, timestamp);
				}
			}
		}
		// Changes are stored once, after all fields are set.
		recMan.storeChanges();
	}
}
