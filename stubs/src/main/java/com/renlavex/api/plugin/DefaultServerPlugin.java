/*
 * Stand-in for the LIMS server API (not the real server): the base of the server's plugins. The
 * constructor's flags say at which points the plugin runs; the server fills the context fields and
 * calls run().
 */
package com.renlavex.api.plugin;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.util.LogWriter;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public abstract class DefaultServerPlugin {
	protected ServerPluginContext serverPluginContext;
	protected DataMgmtServer dataMgmtServer;
	protected User user;
	protected ClientCallbackOperations clientCallback;
	protected DataRecordManager dataRecordManager;
	protected ActiveWorkflow activeWorkflow;
	protected ActiveTask activeTask;
	protected DataRecord dataRecord;
	protected List<DataRecord> dataRecordList;
	protected String dataTypeName;
	protected String dataFieldName;
	protected PluginLogger pluginLogger;

	private final Set<PluginPoint> pluginPoints = EnumSet.noneOf(PluginPoint.class);
	private int order = 500;
	private String line1Text;
	private String line2Text;
	private String description;
	private String icon;
	private String sectionName;
	private String pluginFeatureId;
	private boolean workflowOnlyAction;
	private final LogWriter log = new LogWriter(getClass());

	/** Called by the server: fills the context and runs the plugin. */
	public final PluginResult invokeFromServer(ServerPluginContext context) throws Throwable {
		setServerPluginContext(context);
		return invoke();
	}

	/** What a run does; the generic plugin base checks shouldRun() here first. */
	protected PluginResult invoke() throws Throwable {
		return run();
	}

	protected PluginResult run() throws Throwable {
		return new PluginResult(true);
	}

	public void setServerPluginContext(ServerPluginContext context) {
		serverPluginContext = context;
		dataMgmtServer = context.getDataMgmtServer();
		user = context.getUser();
		clientCallback = context.getClientCallback();
		dataRecordManager = context.getDataRecordManager();
		activeWorkflow = context.getActiveWorkflow();
		activeTask = context.getActiveTask();
		dataRecord = context.getDataRecord();
		dataRecordList = context.getDataRecordList();
		dataTypeName = context.getDataTypeName();
		dataFieldName = context.getDataFieldName();
		pluginLogger = context.getPluginLogger();
	}

	public boolean supportsPluginPoint(PluginPoint point) {
		return pluginPoints.contains(point);
	}

	private void point(PluginPoint point, boolean on) {
		if (on) {
			pluginPoints.add(point);
		} else {
			pluginPoints.remove(point);
		}
	}

	public void setTaskEntry(boolean on) {
		point(PluginPoint.TASKENTRY, on);
	}

	public boolean isTaskEntry() {
		return supportsPluginPoint(PluginPoint.TASKENTRY);
	}

	public void setTaskSubmit(boolean on) {
		point(PluginPoint.TASKSUBMIT, on);
	}

	public boolean isTaskSubmit() {
		return supportsPluginPoint(PluginPoint.TASKSUBMIT);
	}

	public void setTaskToolbar(boolean on) {
		point(PluginPoint.TASKTOOLBAR, on);
	}

	public void setTaskFormToolbar(boolean on) {
		point(PluginPoint.TASKFORMTOOLBAR, on);
	}

	public void setTaskTableToolbar(boolean on) {
		point(PluginPoint.TASKTABLETOOLBAR, on);
	}

	public void setFormToolbar(boolean on) {
		point(PluginPoint.FORMTOOLBAR, on);
	}

	public void setTableToolbar(boolean on) {
		point(PluginPoint.TABLETOOLBAR, on);
	}

	public void setActionMenu(boolean on) {
		point(PluginPoint.ACTIONMENU, on);
	}

	public void setSelectionDataField(boolean on) {
		point(PluginPoint.SELECTIONDATAFIELD, on);
	}

	public void setActionDataField(boolean on) {
		point(PluginPoint.ACTIONDATAFIELD, on);
	}

	public void setOnSave(boolean on) {
		point(PluginPoint.ONSAVE, on);
	}

	public void setWorkflowStatusChange(boolean on) {
		point(PluginPoint.WORKFLOWSTATUSCHANGE, on);
	}

	public void setExperimentEntryInitialization(boolean on) {
		point(PluginPoint.EXPERIMENTENTRYINITIALIZATION, on);
	}

	public void setExperimentEntryValidation(boolean on) {
		point(PluginPoint.EXPERIMENTENTRYVALIDATION, on);
	}

	public void setExperimentEntryToolbar(boolean on) {
		point(PluginPoint.EXPERIMENTENTRYTOOLBAR, on);
	}

	/** A workflow-only action runs only inside a workflow, not on records opened alone. */
	public void setWorkflowOnlyAction(boolean on) {
		workflowOnlyAction = on;
	}

	public boolean isWorkflowOnlyAction() {
		return workflowOnlyAction;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public void setLine1Text(String text) {
		line1Text = text;
	}

	public void setLine2Text(String text) {
		line2Text = text;
	}

	public String getButtonText() {
		return line1Text + " " + line2Text;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	/** A plugin with a feature id runs only where the licence holds the feature. */
	public void setPluginFeatureId(String pluginFeatureId) {
		this.pluginFeatureId = pluginFeatureId;
	}

	public String getPluginFeatureId() {
		return pluginFeatureId;
	}

	// Whether a button shows; the plugins override the one that fits them.

	public boolean onFormToolbar() {
		return true;
	}

	public boolean onFormToolbar(String dataTypeName) {
		return true;
	}

	public boolean onFormToolbar(DataRecord dataRecord) {
		return true;
	}

	public boolean onTableToolbar() {
		return true;
	}

	public boolean onTableToolbar(String dataTypeName) {
		return true;
	}

	public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		return true;
	}

	public boolean onTaskFormToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		return true;
	}

	public boolean onTaskTableToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask) {
		return true;
	}

	public boolean onActionMenu() {
		return true;
	}

	protected void logInfo(String message) {
		log.logInfo(message);
	}

	protected void logDebug(String message) {
		log.logDebug(message);
	}

	protected void logError(String message) {
		log.logError(message);
	}

	protected void logError(Throwable e) {
		log.logError(e);
	}

	protected void logError(String message, Throwable e) {
		log.logError(message, e);
	}
}
