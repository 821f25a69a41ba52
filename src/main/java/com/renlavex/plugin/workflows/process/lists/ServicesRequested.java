package com.renlavex.plugin.workflows.process.lists;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.sapiocspshared.license.SapioFoundationsLicense;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.managers.CustomReportManagerExtender;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Provide a selection list with all Services (Processes) of requested by the sample type.
 */
public class ServicesRequested extends DefaultGenericPlugin {
	
    public ServicesRequested() {
         // Plugin is called for a datafield, don't register as an action.
        setSelectionDataField(true);
        // Only systems licensed for Process Tracking get this list.
        setPluginFeatureId(SapioFoundationsLicense.ProcessTracking.getLicenseName());
    }


    // Override Shoud Run to selectively implement or not .
    @Override
    public boolean shouldRun() throws Exception {
    	if ("ServicesRequested".equalsIgnoreCase(dataFieldName) && "Request".equalsIgnoreCase(dataTypeName)) {
    		return true;
    	}
    	else
    		return false;
    }
    
	/**
	 * Provide a selection list with all Services (Processes) of requested by the sample type.
	 */
	@Override
    public PluginResult run() throws Exception
    {
        List<Object> listValues = new ArrayList<>();   
        
        // If dataRecord is null, query all active processes.
        if (dataRecord == null) {
        	// With no record in context, the sample type cannot be read, so every active process
        	// is offered regardless of input type.
        	List<DataRecord> activeProcesses = dataRecordManager.queryDataRecords("Process", "PROCESS.ISACTIVE = 1", 
        			user);
        	for (DataRecord activeProcess : activeProcesses) {
        		String activeProcessName = activeProcess.getStringVal("ProcessName", user);
        		listValues.add(activeProcessName);
        	}
        }
        else {
	        // The picklist value is placed inside the LIKE pattern unchanged; a null value would
	        // make the pattern "%null%".
	        String requestSampleType = dataRecord.getPickListVal("SampleType", user);
	        
	        // Active processes whose first step input sample type matches the request's sample type or is empty.
	        customReport = new CustomReport();
	        ReportTerm term1 = customReport.addTerm("Process", "IsActive", 2, "1");
	        ReportTerm term2 = customReport.addTerm("ProcessWorkflow", "ProcessStepNumber", 2, "1");
	        // Substring match, so a request of type "DNA" also matches an input type such as
	        // "cDNA"; the empty-value term beside it admits first steps with no input type.
	        ReportTerm term3 = customReport.addTerm("ProcessWorkflow", "InputSampleType", 2, "%" + requestSampleType + "%");
	        ReportTerm term4 = customReport.addTerm("ProcessWorkflow", "InputSampleType", 2, "");
	        
	        // The two input type terms are joined first so that the later ANDs apply to the whole
	        // alternative: active AND step 1 AND (type matches OR type empty).
	        term3 = customReport.combineTerms(term3, 5, term4);
	        term1 = customReport.combineTerms(term1, 4, term2);
	        term1 = customReport.combineTerms(term1, 4, term3);
	        
	        customReport.addColumn("Process", "ProcessName");
			// The report result replaces the built report; its rows are read back by the column
			// name added just above.
			customReport = dataMgmtServer.getCustomReportManager(user).runCustomReport(user, customReport);
			
			List<Map<String, Object>> processes = 
					CustomReportManagerExtender.getListOfFieldsFromReportResult(customReport);
			for (Map<String, Object> process : processes) {
				// A process with several step 1 rows that all match may appear more than once.
				String processName = (String)process.get("ProcessName");
        		listValues.add(processName);
            }
        }
        
    	return new PluginResult(true, listValues);
    }

}
