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
	protected com.renlavex.api.eln.notebookexperiment.NotebookExperiment notebookExperiment;
	protected com.renlavex.api.eln.experimententry.ExperimentEntry experimentEntry;
	protected com.renlavex.api.eln.experimententry.ExperimentEntryPosition experimentEntryPosition;
	protected com.renlavex.api.datafielddefinition.EnbFieldSetInfo enbFieldSet;
	protected com.renlavex.api.report.CustomReport customReport;
	/** What a client page handed the plugin it called by class name. */
	protected Object userObject;

	private final Set<PluginPoint> pluginPoints = EnumSet.noneOf(PluginPoint.class);
	private int order = 50; // the middle order (PluginOrder.MIDDLE)
	private String line1Text;
	private String line2Text;
	private String description;
	private String icon;
	private String sectionName;
	private String pluginFeatureId;
	private boolean workflowOnlyAction;
	private String grabberCategory;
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
		notebookExperiment = context.getNotebookExperiment();
		experimentEntry = context.getExperimentEntry();
		experimentEntryPosition = context.getExperimentEntryPosition();
		enbFieldSet = context.getEnbFieldSet();
		customReport = context.getCustomReport();
		userObject = context.getUserObject();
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

	/** Runs at entry of a task that shows a temporary data type the plugin defines. */
	public void setTemporaryDataTypeTaskEntry(boolean on) {
		point(PluginPoint.TEMPORARYDATATYPETASKENTRY, on);
	}

	/** Runs at submit of a task that shows a temporary data type. */
	public void setTemporaryDataTypeTaskSubmit(boolean on) {
		point(PluginPoint.TEMPORARYDATATYPETASKSUBMIT, on);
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

	/** Gives the lines of a record's process view. */
	public void setVeloxProcessViewDetail(boolean on) {
		point(PluginPoint.VELOXPROCESSVIEWDETAIL, on);
	}

	/** Runs when a notebook experiment's status changes. */
	public void setNotebookExperimentStatusChange(boolean on) {
		point(PluginPoint.NOTEBOOKEXPERIMENTSTATUSCHANGE, on);
	}

	/** A grabber adds entries to a notebook experiment from the experiment's grabber toolbar. */
	public void setNotebookExperimentGrabber(boolean on) {
		point(PluginPoint.NOTEBOOKEXPERIMENTGRABBER, on);
	}

	/** The group the grabber's button is listed under. */
	public void setGrabberCategory(String grabberCategory) {
		this.grabberCategory = grabberCategory;
	}

	public String getGrabberCategory() {
		return grabberCategory;
	}

	/** A workflow-only action runs only inside a workflow, not on records opened alone. */
	public void setWorkflowOnlyAction(boolean on) {
		workflowOnlyAction = on;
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

	/** An icon given as an image; the stand-in keeps only its description. */
	public void setIcon(javax.swing.Icon icon) {
		this.icon = icon instanceof javax.swing.ImageIcon i ? i.getDescription() : String.valueOf(icon);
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

	public boolean onFormToolbar() throws Throwable {
		return true;
	}

	public boolean onFormToolbar(String dataTypeName) {
		return true;
	}

	public boolean onFormToolbar(DataRecord dataRecord) {
		return true;
	}

	public boolean onTableToolbar() throws Throwable {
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

	/** Whether the grabber's button shows on the notebook experiment. */
	public boolean onGrabberToolbar() {
		return true;
	}

	/** Stops the run when the user has aborted it; the stand-in's client never aborts a running plugin. */
	protected void checkAborted() {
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

	public boolean isExperimentEntryInitialization() {
		return supportsPluginPoint(PluginPoint.EXPERIMENTENTRYINITIALIZATION);
	}

	/** Whether the button shows on the toolbar of the notebook experiment entry. */
	public boolean onExperimentEntryToolbar(com.renlavex.api.eln.experimententry.ExperimentEntry experimentEntry,
			List<com.renlavex.api.datafielddefinition.EnbFieldSetInfo> fieldSetInfoList) {
		return true;
	}
}
