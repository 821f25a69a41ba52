/*
 * Adds a form-toolbar button that builds a PDF report of the records the plugin runs on and sends
 * it to the client as a download. onFormToolbar decides whether the button shows, using two
 * comma-separated lists read from the ExemplarConfig values. The user's group must be listed, or
 * the user must have no group, and the record's data type must be listed. run passes the record
 * list to PDFFactory and writes the returned bytes back as one file.
 */
package com.renlavex.plugin;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.UserGroup;
import com.renlavex.plugin.pdfs.PDFFactory;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GenerateDataRecordReport extends DefaultGenericPlugin {

	DataRecordUtilManager drum = null;
	boolean pluginResult = true;

	public GenerateDataRecordReport() {
		this.setFormToolbar(true);
		this.setLine1Text("Create");
		this.setLine2Text("Record Report");
		this.setDescription("Generates a PDF with the included records.");
		this.setIcon("com/renlavex/resources/els_ok_24.gif");
		this.setOrder(PluginOrder.MIDDLE.getOrder());
	}

	@Override
	public boolean onFormToolbar(DataRecord dataRecord) {
		boolean userGroupFlag = false;
		boolean dataTypeFlag = false;
		try {
			// With no ExemplarConfig record there is nothing to read the lists from, so the button
			// stays hidden.
			if (dataRecordManager.getDataRecordInfoList("ExemplarConfig", null, user).isEmpty()) {

				return false;
			} 
			
			ExemplarConfig ec = new ExemplarConfig(managerContext);
			Map<String, Object> exemplarConfigValues = ec.getExemplarConfigValues();
			UserGroup currentUserGroup = user.getUserGroup();
			String groupName = null;
			if (currentUserGroup != null) {
				groupName = currentUserGroup.getGroupName();
			}
			String userGroups = (String) exemplarConfigValues.get("RecordReportAccessGroups");
			String dataTypes = (String) exemplarConfigValues.get("RecordReportDataTypeList");

			// A blank list hides the button rather than letting every group or type through.
			if(StringUtils.isBlank(userGroups) || StringUtils.isBlank(dataTypes)) {
				return false;
			}
			String userSelectedDataType = dataRecord.getDataTypeName();

			// Entries are compared exactly as split, with no trimming, so "Admin, Lab" yields "
			// Lab", which only matches a value with that leading space.
			List<String> userGroupsList = Arrays.asList(userGroups.split(","));
			List<String> dataTypeList = Arrays.asList(dataTypes.split(","));

			// A user with no group passes this check whatever the list holds.
			if(userGroupsList.contains(groupName) || groupName==null) {
				userGroupFlag = true;
			}
			// Returns true at the first listed type equal to the record's type, but only when the
			// group check has already passed; otherwise every entry is scanned and the method
			// falls through to false.
			for(String dataType: dataTypeList) {
				if(dataType.equals(userSelectedDataType)) {
					dataTypeFlag = true;
				}
				if(userGroupFlag && dataTypeFlag) {
					return true;
				}
			}
			return false;
		} catch (Exception exception) {
			// Any failure while reading config or user data is logged and hides the button.
			logError(exception);
			return false;
		}
	}

	@Override
	protected boolean shouldRun() throws Throwable {
		return true;
	}

	@Override
	protected PluginResult run() throws Throwable {
		drum = new DataRecordUtilManager(managerContext);
		
		PDFFactory factory = new PDFFactory(managerContext);
		byte[] fileBytes = factory.createEsignRecordReport(null, null, dataRecordList);

        // The file name is fixed, and the result reports the pluginResult field, which nothing
        // here changes from true.
        clientCallback.writeBytes(fileBytes, "Record Report.pdf");
        return new PluginResult(pluginResult);
	}

}
