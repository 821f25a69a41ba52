package com.renlavex.plugin.workflows;

import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.AuditLog;
import com.renlavex.api.datarecord.AuditLogEntry;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.DirectoryManager;
import com.renlavex.sapioutils.shared.managers.LocationManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.fieldsetting.DateTodayTag;
import com.renlavex.tags.recordcreation.CreateDatatypeTag;
import com.renlavex.tags.recordcreation.CreateTag;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Task-entry plugin that creates records from CREATE or CREATE DATATYPE task options, or from a
 * legacy CREATE marker in the task's long description, and attaches them to the task.
 */
public class CreateOnEntry extends DefaultGenericPlugin
{
	private Map<String, String> m_taskOptions;

	/**
	 * Legacy syntax read from the task long description; when it matches, its folder, BY, NAME and
	 * AS parts are used in place of the CREATE task option values. CREATE DATATYPE options are
	 * processed either way.
	 */
	@Deprecated
	private static final Pattern CREATE_TAG_PATTERN = Pattern.compile("(?s:.*<!-- CREATE (?:IN (.+?(?=[( BY)( NAME)])?) (?:BY (\\w+) )?)?(?:NAME (\\w+) (?:AS (.+?(?= -->)) )?)?-->.*)");

	public CreateOnEntry()
	{
		setTaskEntry(true);
		// this should run first in the pile of TaskEntry plugins
		setOrder(PluginOrder.FIRST.getOrder());
	}

	@Override
	protected boolean shouldRun() throws Exception
	{
		// Cached here so run() reuses the same options map that decided whether the plugin runs.
		m_taskOptions = this.activeTask.getTask().getTaskOptions();

		if (TagUtilities.isTaskKeyInTask(CreateTag.CREATE_TAG, m_taskOptions) ||
			TagUtilities.isTaskKeyInTask(CreateDatatypeTag.CREATE_DATATYPE, m_taskOptions))
		{
			return true;
		}

		return false;
	}

	@Override
	protected PluginResult run() throws Exception
	{
		Task task = activeTask.getTask();
		Matcher m = CREATE_TAG_PATTERN.matcher(task.getLongDesc());
		// matches() must run before the groups are read; a description without the legacy marker
		// makes this false.
		boolean isLegacyMode = m.matches();
		// Reset for each CREATE entry, so a tag with no amount creates one record.
		int numberToCreate = 1;
		String createTagValue = null;
		if(!isLegacyMode)
		{			
			for (Map.Entry<String, String> entry : m_taskOptions.entrySet())
			{
				m = CreateTag.CREATE_TAG.getRegex().matcher(entry.getKey());
				createTagValue = entry.getValue();
				
				// Options whose key is not a CREATE tag are skipped; createTagValue was already
				// overwritten by this entry's value regardless.
				if(!m.matches())
					continue;
				
				String createTagAmount = m.group(1);
				
				numberToCreate = createTagAmount != null ? Integer.parseInt(createTagAmount) : 1;
				
				if(StringUtils.isBlank(createTagValue))
				{
					createRecord(numberToCreate);
				}
				else
				{
					m = CreateTag.CREATE_VALUE.getRegex().matcher(createTagValue);
					if(m.matches())
					{
						String folderName = m.group(1);
						String dataTypeGroups = m.group(2);
						String groupBy = m.group(3);
						String nameField = m.group(4);
						String nameUsing = m.group(5);
						
	            	    // Only a folder with no BY, NAME or AS part is checked, because that is
	            	    // where a misplaced data type name would land.
	            	    if (folderName != null && groupBy == null && nameField == null && nameUsing == null)
	            	    {
	            	    	// we detected the syntax that probably took the place
	            	    	// where the data type name should be and made it into the folder name, which
	            	    	// looks like
	            	    	// {CREATE IN <DATA-TYPE> NAME USING ...}
	            	        String[] s = folderName.split(" ");
	            	        // More than four space-separated words is the threshold for asking the
	            	        // user; Cancel aborts the task entry with a failed result.
	            	        if (s.length > 4)
	            	        {
	            	           boolean response = clientCallback.showOkCancelDialog(
	            	               "Possible problem with create tag for current task",
	            	               "Folder name detected in create tag is " +
												folderName + ". Is this correct?");
	            	 	    	if (!response)
	            	 	    		return new PluginResult(false);
	            	        }
	            	    }
						
						// A DATE TODAY value is replaced by today's date, e.g. March 5 2024
						// becomes "030524".
						if(DateTodayTag.DATE_TODAY.matches(nameUsing))
							nameUsing = new SimpleDateFormat("MMddyy").format(System.currentTimeMillis());
						createRecord(folderName, !StringUtils.isBlank(dataTypeGroups), groupBy, nameField, nameUsing, numberToCreate);
					}
				}
			}
			// The result is overwritten again in the CREATE DATATYPE loop before any use.
			createTagValue = TagUtilities.getTaskOptionValue(CreateTag.CREATE_TAG, m_taskOptions);
		}
		else
		{
			createRecord(m.group(1), false, m.group(2), m.group(3), m.group(4), numberToCreate);
		}

		Matcher matcher;

		for (String option : m_taskOptions.keySet())
		{
			matcher = CreateDatatypeTag.CREATE_DATATYPE.getRegex().matcher(option);
			
			if(!matcher.matches())
				continue;

			String createTagAmount = matcher.group(1);
			
			// Reset for each CREATE DATATYPE entry, so a tag with no amount creates one record.
			numberToCreate = createTagAmount != null ? Integer.parseInt(createTagAmount) : 1;

			createTagValue = m_taskOptions.get(option);

			matcher = CreateDatatypeTag.CREATE_DATATYPE_VALUE.getRegex().matcher(createTagValue);

			// The value matcher is passed unevaluated; createDataTypeRecord runs matches() and
			// returns null on a malformed value.
			createDataTypeRecord(matcher, numberToCreate);
		}

		return new PluginResult();
	}

	protected List<DataRecord> createRecord(int numberToCreate) throws RemoteException, ServerException, NotFound, IoError, AlreadyExists, InvalidValue, WorkflowException
	{
		return createRecord(null, false, null, null, null, numberToCreate);
	}

	/**
	 * Uses the plugin's inherited dataTypeName as the record type.
	 */
	protected List<DataRecord> createRecord(String folderName, boolean dataTypeGroups, String groupBy, String nameField, String nameUsing, int numberToCreate) throws RemoteException, ServerException, NotFound, IoError, AlreadyExists, InvalidValue, WorkflowException
	{
		return createRecord(dataTypeName, folderName, dataTypeGroups, groupBy, nameField, nameUsing, numberToCreate);
	}

	/**
	 * Creates records only when the task has no attached records yet; otherwise nothing is created
	 * and null is returned.
	 */
	protected List<DataRecord> createRecord(String dataType, String folderName, boolean dataTypeGroups, String groupBy, String nameField, String nameUsing, int numberToCreate) throws RemoteException, WorkflowException, ServerException, NotFound, IoError, AlreadyExists, InvalidValue
	{
		List<DataRecord> newRecords = null;

		List<DataRecord> attachedDataRecordList = activeTask.getAttachedDataRecords(this.user);

		if (attachedDataRecordList.isEmpty())
		{
			if (folderName != null)
			{

				ServerManagerContext context = new ServerManagerContext(this.serverPluginContext);
				DirectoryManager directoryManager = new DirectoryManager(context);
				DataRecord folder = null;

				// groupBy selects the folder layout; any value other than location, month, year or
				// type places the folder at root level.
				if ("location".equalsIgnoreCase(groupBy))
				{
					LocationManager locationManager = new LocationManager(context);
					String userLocation = locationManager.getUserLocation();
					// create a folder underneath that location root
					folder = directoryManager.getChildFolder(folderName, userLocation);
				}
				else if ("month".equalsIgnoreCase(groupBy))
				{
					folder = directoryManager.getMonthFolder(folderName);
				}
				else if ("year".equalsIgnoreCase(groupBy))
				{
					folder = directoryManager.getYearFolder(folderName);
				}
				else if ("type".equalsIgnoreCase(groupBy))
				{
					String groupType = this.dataMgmtServer.getDataTypeManager(this.user).getDisplayName(dataType);

					folder = directoryManager.getChildFolder(folderName, groupType);
				}
				else
				{
					folder = directoryManager.getRootLevelFolder(folderName);
				}

				if (folder != null)
				{
					newRecords = folder.addChildren(dataType, numberToCreate, this.user);
				}
				else
					throw new ServerException("Error creating folder");
			}
			else if (dataTypeGroups)
			{
				// Lets check if the given groupID is corresponding to a valid DataType.
				DataFieldDefinitions groupIdDataFields = this.dataMgmtServer.getDataFieldDefManager(this.user).getDataFieldDefinitions(groupBy);
				// The data type named by groupBy must exist and carry GroupYear and GroupMonth
				// fields, because the group record is found or created by those two values.
				if (groupIdDataFields == null) // Given DataType doesn't exist.
				{
					throw new ServerException("DataType of the given given type \"" + groupBy + "\" doesn't exist");
				}
				else if (groupIdDataFields.get("GroupYear") == null) // Given GroupId doesn't have the required fields
				{
					throw new ServerException("\"GroupYear\" field doesn't exist on the given DataType \"" + groupBy + "\"");
				}
				else if (groupIdDataFields.get("GroupMonth") == null) // Given GroupId doesn't have the required fields
				{
					throw new ServerException("\"GroupMonth\" field doesn't exist on the given DataType \"" + groupBy + "\"");
				}

				long l = System.currentTimeMillis();
				// Month is stored as number plus full name, e.g. "03-March"; the name depends on
				// the default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("MM-MMMM");
				String month = sdf.format(l);
				Short currYear = (short) Calendar.getInstance().get(Calendar.YEAR);

				DataRecord root = user.getRootDirectory();
				// Reuses the current year/month group record under the user's root directory, or
				// creates one so later runs in the same month share it.
				DataRecord rec = root.findChild(groupBy, "GroupYear", currYear, "GroupMonth", month, user);
				if (rec == null)
				{
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("GroupYear", currYear);
					map.put("GroupMonth", month);

					rec = root.addChild(groupBy, map, this.user);
				}

				newRecords = rec.addChildren(dataType, numberToCreate, this.user);
			}
			else
			{
				newRecords = this.dataRecordManager.addDataRecords(dataType, numberToCreate, this.user);
			}

			// does this data type have "IsOptionsTemplate" field?
			List<String> listAllFields = this.dataMgmtServer.getDataFieldDefManager(this.user).getDataFieldDefinitions(dataType).getDataFieldNameList();
			// Only types with an IsOptionsTemplate field can have the user's template copied onto
			// new records.
			if(listAllFields.contains("IsOptionsTemplate"))
			{
				// does this user have a template for this data type?
				StringBuilder query = new StringBuilder("CreatedBy = '").append(this.user.getUsername().replace("'", "''")).append("' AND IsOptionsTemplate = 1");
				List<DataRecord> drList = this.dataRecordManager.queryDataRecords(dataType, query.toString(), this.user);
				if(!drList.isEmpty())
				{
					// we need to determine which template to sync up
					// assume template index is 0 (if there is only one to begin with)
					int index = 0;
					// With several templates, the one with the newest audit log entry is kept and
					// the others are deleted; if none has history, index 0 is kept.
					if(drList.size() > 1)
					{
						// we need to find most recently modified one
						// this assumes that the IsOptionsTemplate flag is being
						// properly maintained
						AuditLog auditLog = this.user.getAuditLog();
						long mostMods = 0;
						for(int i = 0; i < drList.size(); i++)
						{
							DataRecord dr = drList.get(i);
							List<AuditLogEntry> logList = auditLog.getAuditLogHistory(dr, false, this.user);
							if(!logList.isEmpty())
							{
								long latestModified = 0;
								for (AuditLogEntry le : logList)
								{
									long stamp = le.timestamp;
									if (stamp > latestModified)
										latestModified = stamp;
								}
								if (latestModified > mostMods)
								{
									mostMods = latestModified;
									index = i;
								}
							}
						}
						// lets delete all of these that were non matching
						int idx2 = 0;
						for (DataRecord templateRecord : drList)
						{
							if (idx2 != index)
								templateRecord.delete(null, this.user, false);
							idx2++;
						}
					}

					DataRecord template = drList.get(index);
					Map<String, Object> fields = template.getFields(this.user);
					// make sure that this template record doesn't actually
					// become a template!
					fields.put("IsOptionsTemplate", false);

					// All new records receive the same map instance, so they get identical copied
					// field values.
					List<Map<String, Object>> listFields = Collections.nCopies(numberToCreate, fields);

					this.dataRecordManager.setFieldsForRecords(newRecords, listFields, this.user);
				}
			}

			if (nameField != null)
			{
				DataFieldDefinitionManager dMgr = this.dataMgmtServer.getDataFieldDefManager(this.user);

				DataFieldDefinitions fd = dMgr.getDataFieldDefinitions(dataType);
				if (fd.get(nameField) == null)
				{
					throw new WorkflowException("Create tag specifies field to automatically name as " + nameField + ", but that field does not exist on the " + dataType + " data type.");
				}

				SystemManager systemMgr = this.dataMgmtServer.getSystemManager(this.user);

				// Sequence counter is stored in system preferences and shared by every task using
				// this plugin.
				Map<String, String> sysPrefsMap = systemMgr.getPreferences(2, "0");
				if (sysPrefsMap == null)
				{
					sysPrefsMap = systemMgr.getPreferences(2, "0");
				}

				// Get current sequential number from the preferences
				String prefVal = sysPrefsMap.get("CreateOnEntrySequence");
				if (prefVal == null || prefVal.isEmpty())
				{
					prefVal = "1";
				}

				// Turn it into a number
				long sequential = Long.parseLong(prefVal);
				// Add a unique number to a unique string
				List<Object> namesList = new ArrayList<Object>(numberToCreate);
				for (int i = 0; i < numberToCreate; i++)
				{
					try
					{
						// Incrementing a long never throws NumberFormatException, so the catch
						// branch is never reached.
						sequential++;
					}
					catch (java.lang.NumberFormatException e)
					{
						sequential = 1000;
					}

					if (nameUsing == null)
					{
						nameUsing = dataType;
					}
					// add it to the list
					namesList.add(nameUsing + sequential);
				}
				DataRecordUtilManager drum = new DataRecordUtilManager(this.managerContext);
				drum.setValuesForRecords(newRecords, nameField, namesList);

				// update the sequential number preference with the latest used value
				sysPrefsMap.put("CreateOnEntrySequence", Long.toString(sequential));
				systemMgr.setPreferences(2, "0", sysPrefsMap);
			}

			// if we are still alive, attach the new records to the current task
			TaskUtilManager tum = new TaskUtilManager(managerContext);
			tum.attachRecordsToTask(newRecords);
		}

		return newRecords;
	}

	protected List<DataRecord> createDataTypeRecord(Matcher matcher, int numberToCreate) throws ServerException, RemoteException, NotFound, IoError, AlreadyExists, InvalidValue, WorkflowException
	{
		// Returns null when the CREATE DATATYPE value does not fit the expected syntax.
		if (!matcher.matches())
			return null;

		String folderName = matcher.group(1);
		String dataTypeGroups = matcher.group(2);
		String groupBy = matcher.group(3);
		String nameField = matcher.group(4);
		String nameUsing = matcher.group(5);
		String dataTypeName = matcher.group(6);

	    // Same misplaced data type check as run(), but only when a data type name was captured;
	    // Cancel returns null and the run still succeeds.
	    if (folderName != null && groupBy == null && nameField == null && nameUsing == null && dataTypeName != null)
	    {
	    	// we detected the syntax that probably took the place
	    	// where the data type name should be and made it into the folder name, which
	    	// looks like
	    	// {CREATE IN <DATA-TYPE> NAME USING ...}
	        String[] s = folderName.split(" ");
	        if (s.length > 4)
	        {
	           boolean response = clientCallback.showOkCancelDialog(
	               "Possible problem with create tag for current task",
	               "Folder name detected in create tag is " +
						folderName + ". Is this correct?");
	 	    	if (!response)
	 	    		return null;
	        }
	    }

		if(DateTodayTag.DATE_TODAY.matches(nameUsing))
			nameUsing = new SimpleDateFormat("MMddyy").format(System.currentTimeMillis());
		return createRecord(dataTypeName, folderName, !StringUtils.isBlank(dataTypeGroups), groupBy, nameField, nameUsing, numberToCreate);
	}
}
