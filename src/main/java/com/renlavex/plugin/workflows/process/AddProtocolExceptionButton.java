/*
 * Lets a user log a protocol exception against some or all of the Sample records attached to the
 * current task. The toolbar button appears only on tasks whose options carry the
 * add-protocol-exception tag. run() first asks which samples to cover, then shows an editable copy
 * of the ProtocolException field definitions with the user and date locked. It then creates one
 * ProtocolException record from the entered values. That record is added as a child of each chosen
 * sample and of each of their AssignedProcess parents whose Status lists the running workflow.
 */
package com.renlavex.plugin.workflows.process;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DateFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.tags.experimentsandprotocols.AddProtocolExceptionTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.SerializationUtils;

/**
 * This procedure gives users the ability to log and track protocol
 * exceptions to certain samples.
 */
public class AddProtocolExceptionButton extends DefaultGenericPlugin
{
	////////////// Data Types ////////////////
	private static String SAMPLE_DATATYPE_NAME = "Sample";
	private static String PROTOCOL_EXCEPTION_DATATYPE_NAME = "ProtocolException";

	////////////// Data Fields ////////////////
	private static String PROTOCOL_EXCEPTION_USER_FIELDNAME = "ExceptionUser";
	private static String PROTOCOL_EXCEPTION_DATE_FIELDNAME = "ExceptionDate";
	private static String PROTOCOL_EXCEPTION_COMMENT_FIELDNAME = "ExceptionComment";

	/**
	 * Option indexes match positions in the options array built in run(): 0 takes every attached
	 * sample, 1 opens the selection table, 2 cancels and is also the dialog's default choice.
	 */
	private static int OPTION_ALL = 0;
	private static int OPTION_SOME = 1;
	private static int OPTION_CANCEL = 2;

	public AddProtocolExceptionButton()
	{
		setTaskFormToolbar(true);
		setTaskTableToolbar(true);
		setLine1Text("Add");
		setLine2Text("Protocol Exception(s)");

		setDescription("Add Protocol Exception(s) button allows " + "users to manually select some or all " + "samples for a protocol exception."
				+ "Users will be given a prompt asking "
				+ "if they would like to select some samples, all samples, or cancel the request."
				+ "If users choose not to select all samples at once, "
				+ "they will be prompted with a table of the attached samples to choose from.");

		this.setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
	}

	/**
	 * Returns true as soon as any task option key fully matches the tag's regex; option values are
	 * never examined, and a task with no options yields false.
	 */
	private boolean containsAddProtocolExceptionTag(ActiveTask activeTask) throws RemoteException
	{
		Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();

		for (String key : taskOptions.keySet())
		{
			Matcher matcher = AddProtocolExceptionTag.ADD_PROTOCOL_EXCEPTION.getRegex().matcher(key);
			if (matcher.matches())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTaskFormToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask)
	{
		// Any failure while reading the task options hides the button rather than propagating, and
		// the table toolbar check below behaves the same way.
		try
		{
			return containsAddProtocolExceptionTag(activeTask);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public boolean onTaskTableToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask)
	{
		try
		{
			return containsAddProtocolExceptionTag(activeTask);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Shows the attached samples in a selection table built from the Sample field definitions,
	 * then maps each chosen row back to its record through the row's RecordId. A null result,
	 * meaning the dialog was closed, throws CancelException. The result keeps the order of the
	 * rows returned by the dialog.
	 */
	public List<DataRecord> sampleSelectionDialog(List<DataRecord> attachedSamples) throws Throwable
	{
		DataFieldDefinitions defs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(SAMPLE_DATATYPE_NAME);

		List<String> fieldNames = defs.getDataFieldNameList();
		List<String> fieldNameWhiteList = new ArrayList<String>();
		for (String fieldName : fieldNames)
		{
			if (defs.get(fieldName).isSystemDefined())
			{
				continue;
			}

			fieldNameWhiteList.add(fieldName);
		}
		List<Map<String, Object>> selectedMaps = clientCallback.showDataRecordSelectionDialog(dataRecordManager.getFieldsForRecords(attachedSamples, user), defs,
				"Select Samples", user);
		if (selectedMaps == null)
		{
			throw new CancelException();
		}
		Map<Long, DataRecord> recsById = DataRecordUtilManager.mapRecordsByRecordId(attachedSamples);
		List<DataRecord> selectedRecs = new ArrayList<DataRecord>(selectedMaps.size());
		for (Map<String, Object> selectedMap : selectedMaps)
		{
			selectedRecs.add(recsById.get(selectedMap.get("RecordId")));
		}

		return selectedRecs;
	}

	@Override
	protected PluginResult run() throws Throwable

	{
		List<DataRecord> attachedSamples = activeTask.getAttachedDataRecords(SAMPLE_DATATYPE_NAME, user);
		List<DataRecord> samplesWithException = new ArrayList<>();

		String[] options = { "Select ALL Samples for Protocol Exception", "Choose Individual Samples for Protocol Exception",
				"Cancel Protocol Exception Request" };

		int selectedOption = clientCallback.showOptionDialog("Protocol Exception Request", "", options, OPTION_CANCEL);
		// The returned index is compared against the option constants; any value other than 0, 1
		// or 2 ends in a WorkflowException.
		if (selectedOption == OPTION_ALL)
		{
			// The attached list is used as is, so with no attached samples the new record is still
			// created but gets no parents.
			samplesWithException = attachedSamples;
		}
		else if (selectedOption == OPTION_SOME)
		{
			samplesWithException = sampleSelectionDialog(attachedSamples);
			if (samplesWithException == null)
				throw new CancelException();
		}
		else if (selectedOption == OPTION_CANCEL)
		{
			throw new CancelException("User cancelled the Protocol Exception request");
		}
		else
		{
			throw new WorkflowException("Protocol Exception Request error: no option was selected.");
		}

		// These definitions are fetched once; only the clone made below is edited, so the
		// visibility, editability and default changes never touch the object the manager returned.
		DataFieldDefinitions protocolExceptionFieldsOriginal = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(PROTOCOL_EXCEPTION_DATATYPE_NAME);

		// clone PE data fields so that defaults can be set before input box
		DataFieldDefinitions protocolExceptionFields = SerializationUtils.clone(protocolExceptionFieldsOriginal);

		// Obtain username who is creating Protocol Exception
		DataFieldDefinition def = protocolExceptionFields.get(PROTOCOL_EXCEPTION_USER_FIELDNAME);
		// The user field is locked and prefilled with the current username; the cast requires
		// ExceptionUser to be a string field.
		def.editable = false;
		((StringFieldDefinition) def).defaultValue = user.getUsername();

		// Obtain date of Exception
		def = protocolExceptionFields.get(PROTOCOL_EXCEPTION_DATE_FIELDNAME);
		((DateFieldDefinition) (Object) def).defaultValue = "@today";
		// The date field is locked after its default is set to the "@today" value.
		def.editable = false;

		// Hide system fields
		for (DataFieldDefinition fieldDef : protocolExceptionFields.getDataFieldDefinitionList())
		{
			if (fieldDef.isSystemDefined())
			{
				// Only visibility changes here; system fields still remain in the definitions
				// passed to the entry dialog.
				fieldDef.visible = false;
			}
		}

		Map<String, Object> protocolExceptionFieldsMapList = clientCallback.showFieldEntryDialog("Protocol Exception Record",
				"This is a review of the Protocol Exception to be added to the selected records. You may also add an optional comment to the exception.",
				protocolExceptionFields);

		// A null map means the entry dialog was dismissed; this is checked before any record
		// exists, so cancelling here creates nothing.
		if (protocolExceptionFieldsMapList == null)
		{
			throw new CancelException();
		}

		DataRecord peRecord = dataRecordManager.addDataRecord(PROTOCOL_EXCEPTION_DATATYPE_NAME, user);
		// The dialog's map, including the locked user and date defaults, is written onto the new
		// record.
		peRecord.setFields(protocolExceptionFieldsMapList, user);

		// Get Processes and attach protocol exception

		List<DataRecord> parents = new ArrayList<DataRecord>();
		// The samples themselves become parents of the exception, alongside any matching processes
		// found below.
		parents.addAll(samplesWithException);

		// The result holds one inner list per sample, containing that sample's AssignedProcess
		// parents.
		List<List<DataRecord>> processes = dataRecordManager.getParentsOfType(samplesWithException, 
				"AssignedProcess", user);

		for (List<DataRecord> records : processes)
		{
			for (DataRecord record : records)
			{
				// get comma delimited workflows this assignedSample applies
				// to

				// status is expected to be structured as 'State - workflow1,workflow2'
				String status = record.getStringVal("Status", user);

				// Takes the text after the first " - " and splits it on commas; for example,
				// status "Ready - WF A,WF B" gives [WF A, WF B], and a record is added only when
				// one entry equals the running workflow's name exactly.
				List<String> workflowsForRecord = Arrays
						.asList(status.substring(status.indexOf(" - ") + (new String(" - ")).length()).split(","));

				// if this process applies to this assignedSampleWorkflow
				if (workflowsForRecord.contains(activeWorkflow.getWorkflow().getWorkflowName()))
				{ parents.add(record); }
			}
		}

		List<List<DataRecord>> peChildrenList = new ArrayList<List<DataRecord>>();
		List<DataRecord> peChildren = new ArrayList<DataRecord>();

		peChildren.add(peRecord);
		// addChildren pairs parents with child lists by index, so one entry is added per parent;
		// every entry is the same one-element list, which makes the single exception record a
		// child of every parent.
		for (DataRecord parent : parents)
		{
			peChildrenList.add(peChildren);
		}

		dataRecordManager.addChildren(parents, peChildrenList, user);

		return new PluginResult(true);
	}

}
