/*
 * Adds an Instrument record into an Instruments directory and then opens an editable search report
 * over Instrument records. run first resolves the target directory through
 * getInstrumentsDirectory. If none comes back, it creates a new Directory named Instruments under
 * the user's root directory. It then calls the base class's addRecord with that directory and
 * returns a directive for the report it builds. The button shows on the form of a Directory named
 * Instruments and on Instrument tables.
 */
package com.renlavex.plugin.instruments;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.CustomReportDirective;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DirectoryManager;
import com.renlavex.sapioutils.shared.utilities.AddRecordToolbarBase;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddInstrumentToolbar extends AddRecordToolbarBase {
    public AddInstrumentToolbar() {
        this.setFormToolbar(true);
        this.setTableToolbar(true);
        this.setDescription("Add an instrument");
        this.setLine1Text("Add");
        this.setLine2Text("Instrument");
        this.setIcon("com/renlavex/resources/instruments_24.gif");
    }
    
    @Override
    protected PluginResult run() throws Exception {
        DataRecord instrumentsDirectory = getInstrumentsDirectory();
        // Only a null result triggers the new directory, so an existing Instruments directory is
        // reused rather than duplicated.
        if (instrumentsDirectory == null) {
            DataRecord newInstDir = this.user.getRootDirectory().addChild("Directory", this.user);
            newInstDir.setDataField("DirectoryName", "Instruments", this.user);
            instrumentsDirectory = newInstDir;
        }
        
        addRecord("Instrument", instrumentsDirectory);
        
        CustomReportManager customReportManager = this.dataMgmtServer.getCustomReportManager(this.user);
        DataTypeManager dataTypeManager = this.dataMgmtServer.getDataTypeManager(this.user);
        DataTypeDefinition instrumentDataTypeDef = dataTypeManager.getDataTypeDefinition("Instrument");
        // The report is kept on the customReport field and searches the Instrument type with a
        // single RecordId term. It is an editable search named with the type's plural display
        // name, and addAllDataFields then adds the Instrument fields to it.
        this.customReport = new CustomReport();
        this.customReport.addTerm("Instrument", "RecordId", 0, "0");
        this.customReport.setSearchDataType("Instrument");
        this.customReport.setReportType(CustomReport.ReportType.EDITABLE_SEARCH);
        this.customReport.setReportName(instrumentDataTypeDef.getPluralDisplayName(this.user));
        customReportManager.addAllDataFields("Instrument", this.customReport);
        
        PluginDirective pluginDirective = new CustomReportDirective(this.customReport);
        
        return new PluginResult(true, pluginDirective);
    }

    private DataRecord getInstrumentsDirectory() throws Exception {
        // When the plugin was launched from an Instruments directory's own form, that record is
        // used directly without a query.
        if (this.dataRecord != null && this.dataRecord.getDataTypeName().equals("Directory") && this.dataRecord.getDataField("DirectoryName", this.user).equals("Instruments")) {
            return this.dataRecord;
        }
        DirectoryManager directoryManager = (DirectoryManager) getManager(DirectoryManager.class);
        // Otherwise every Directory named Instruments is looked up: one match is used, several
        // make the user choose, and none falls back to the root-level Instruments folder from
        // DirectoryManager.
        List<DataRecord> projDirs = this.dataRecordManager.queryDataRecords("Directory", "DirectoryName", Arrays.asList("Instruments"), this.user);
        if (projDirs.size() == 1) {
            return projDirs.get(0);
        } else if (projDirs.size() > 1) {
            // Labels come from the parent directory's name, and only candidates with exactly one
            // Directory parent are offered. Two candidates whose parents share a name get the same
            // label, so the later one replaces the earlier in the map.
            Map<String, DataRecord> textToRecord = new HashMap();
            for (DataRecord projDir : projDirs) {
                List<DataRecord> parentDirs = projDir.getParentsOfType("Directory", this.user);
                if (parentDirs.size() == 1) {
                    textToRecord.put("Instruments Directory under " + parentDirs.get(0).getStringVal("DirectoryName", this.user), projDir);
                }
            }
            List<String> userOptions = new ArrayList(textToRecord.keySet());
            String userSelection = (String) ListUtils.getOne(this.clientCallback.showListDialog("Please select a Directory to place Instruments Under", userOptions, false, this.user), false);
            // Closing the dialog without a choice aborts with a WorkflowException instead of
            // picking a directory.
            if (userSelection == null) {
                throw new WorkflowException("User didn't select a Projects Folder.");
            }
            return textToRecord.get(userSelection);
        } else {
            return directoryManager.getRootLevelFolder("Instruments");
        }
    }

    @Override
    public boolean onFormToolbar(String dataTypeName) {
        return dataTypeName.equals("Directory");
    }
    
    @Override
    public boolean onFormToolbar(DataRecord dataRecord) {
        try {
            // Requires both the Directory type and the name Instruments; lookup failures are
            // printed and hide the button.
            return onFormToolbar(dataRecord.getDataTypeName()) && dataRecord.getStringVal("DirectoryName", this.user).equals("Instruments");
        } catch (RemoteException | NotFound e) {
            e.printStackTrace();
            return false;
        }
    }
    
    @Override
    public boolean onTableToolbar(String dataTypeName) {
        // The literal is on the left, so a null type name yields false.
        return "Instrument".equals(dataTypeName);
    }
}
