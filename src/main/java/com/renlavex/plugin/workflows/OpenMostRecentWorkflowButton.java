package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.DefaultSectionName;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ActiveWorkflowDirective;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.util.PopupType;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;

import java.rmi.RemoteException;

/**
*
* Action menu button that re-opens the current user's most recently edited
* in-process workflow.
*/
public class OpenMostRecentWorkflowButton extends DefaultGenericPlugin {
 
	public OpenMostRecentWorkflowButton() {
		super();
		setActionMenu(true);
		setLine1Text("Open Most");
		setLine2Text("Recent Workflow");
		setDescription("Re-enter the most recent, openable workflow.");
		setIcon("com/renlavex/resources/ic_reload.png");
		setSectionName(DefaultSectionName.Workflows.toString());
	}

	@Override
	protected PluginResult run() throws Throwable {
		// Get my current active workflows and look for the most recent
		CustomReportManager repMan = (CustomReportManager)
				getManager(CustomReportManager.class);
		
		CustomReport report = new CustomReport();
		// Sort column 2 makes DateEdited descending, so row 0 is the most recently edited
		// workflow.
		report.addColumn("ActiveWorkflow", "DateEdited").setSortBy(2);// 2 - Descending
		ReportColumn idCol = report.addColumn("ActiveWorkflow", "ActiveWorkflowId");
		
		// Operator 2 is used for all three terms; the status terms limit results to idle or
		// running in-process workflows.
		ReportTerm term1 = report.addTerm("ActiveWorkflow", "EditedBy", 2, user.getUsername());
		ReportTerm term2 = report.addTerm("ActiveWorkflow", "Status", 2, "In-Process: IDLE");
		ReportTerm term3 = report.addTerm("ActiveWorkflow", "Status", 2, "In-Process: RUNNING");
		
		// (a and (b or c)) - 4 is 'and', & 5 is 'or'
		report.combineTerms(term1, 4, report.combineTerms(term2, 5, term3)); 

		report.setPageNumber(0);
		// Only the first row of page 0 is needed, so the page size is 1.
		report.setPageSize(1);
		report = repMan.runCustomReport(report, user);
		
		// If the report is empty, let the client know
		if(0 == report.getRowCount()) {
			clientCallback.displayPopup("No Workflows", "You have no active workflows.", PopupType.Info);
			return new PluginResult(true);
		} 
		
		// The page size is 1, so only the most recent workflow is returned
		Long mostRecentWorkflow = (Long) report.getResult(0, idCol.getColumnNumber() - 1);
		
		// Get the actual ActiveWorkflow
		WorkflowManager workMan  = dataMgmtServer.getWorkflowManager(user);
		ActiveWorkflow mostRecentActiveWorkflow = workMan.getActiveWorkflow(user, mostRecentWorkflow);
		
		// Create the PluginDirective
		PluginDirective pluginDirective = new ActiveWorkflowDirective(mostRecentActiveWorkflow);
		
		// Open the workflow on the screen
		return new PluginResult(true, pluginDirective);
	}
	
	@Override
	public boolean onActionMenu() {
		try {
			// The button is only shown when the license includes the workflow manager; any lookup
			// error also hides it.
			if(!dataMgmtServer.getAppLicenseInfo(user).isWorkflowManager()) {
				return false;
			} else {
				return true;
			}
		} catch (RemoteException | ServerException e) {
			e.printStackTrace();
		}
		return false;
	}
}
