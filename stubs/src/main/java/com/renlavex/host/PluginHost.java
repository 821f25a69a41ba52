/*
 * Stand-in LIMS server (not the real one): the plugin host. It loads the project's plugin classes
 * from the built classes folder or jar, creates each as the server does, and for an event fills each
 * matching plugin's context and runs the plugins in order, giving back what they returned.
 */
package com.renlavex.host;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryPosition;
import com.renlavex.api.eln.experimententry.ExperimentEntryStatus;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryInitializationPlugin;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryToolbarPlugin;
import com.renlavex.api.plugin.invocation.NotebookExperimentEntryValidationPlugin;
import com.renlavex.api.plugin.invocation.NotebookExperimentOpenedPlugin;
import com.renlavex.api.plugin.invocation.ScheduledPlugin;
import com.renlavex.api.plugin.invocation.SelectionListPlugin;
import com.renlavex.api.plugin.invocation.TaskEntryPlugin;
import com.renlavex.api.plugin.invocation.VeloxServerPlugin;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryInitializationContext;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryToolbarContext;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentEntryValidationContext;
import com.renlavex.api.plugin.invocation.context.NotebookExperimentOpenedContext;
import com.renlavex.api.plugin.invocation.context.ScheduledPluginContext;
import com.renlavex.api.plugin.invocation.context.SelectionListContext;
import com.renlavex.api.plugin.invocation.context.TaskEntryContext;
import com.renlavex.api.plugin.invocation.context.VeloxServerPluginContext;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.exemplarconfiguration.AbstractExemplarConfigurationOption;
import com.renlavex.sapio.commons.exemplar.process.eventbus.PersistentProcessTrackingEvent;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.synergybundle.AbstractSynergyBundle;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class PluginHost {
	/** The project's own packages; everything else in the jar is not a plugin of it. */
	private static final List<String> PACKAGES = List.of("com.renlavex.aliquot.", "com.renlavex.bundles.",
			"com.renlavex.generic.", "com.renlavex.plugin.", "com.renlavex.tags.");

	private final Server server;
	private final DataMgmtServer dataMgmtServer;
	private final List<ServerPluginDescriptor> descriptors = new ArrayList<>();
	/** The jar's listeners of the process-tracking event bus (classes marked PersistentProcessTrackingEvent). */
	private final List<Class<?>> processTrackingListeners = new ArrayList<>();
	/** The jar's plugins that the server calls through an invocation interface (SelectionListPlugin, ...). */
	private final List<Class<?>> invocationPlugins = new ArrayList<>();

	/** What one plugin gave back. */
	public record Ran(String plugin, PluginResult result) {
	}

	/** What an event gave back: the plugins that ran, in order. */
	public record Run(List<Ran> ran) {
		/** False when a plugin failed (a failed entry or submit stops there). */
		public boolean passed() {
			return ran.stream().allMatch(r -> r.result().isPassed());
		}

		public List<PluginDirective> directives() {
			return ran.stream().map(r -> r.result().getDirective()).filter(d -> d != null).toList();
		}

		public List<String> plugins() {
			return ran.stream().map(Ran::plugin).toList();
		}

		/** The result of the plugin with this simple class name, or null when it did not run. */
		public PluginResult result(String simpleName) {
			return ran.stream().filter(r -> r.plugin().endsWith("." + simpleName)).map(Ran::result).findFirst().orElse(null);
		}
	}

	public PluginHost(Server server) {
		this.server = server;
		this.dataMgmtServer = new DataMgmtServer(server);
		server.host = this;
	}

	/** Loads the plugins built beside the host: the classes folder or jar it came from. */
	public PluginHost load() {
		try {
			return load(Path.of(PluginHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Loads every concrete plugin class of the project from a classes folder or jar, creating each once. */
	public PluginHost load(Path location) {
		List<String> names = new ArrayList<>();
		try {
			if (Files.isDirectory(location)) {
				try (Stream<Path> files = Files.walk(location)) {
					files.map(p -> location.relativize(p).toString()).forEach(names::add);
				}
			} else {
				try (JarFile jar = new JarFile(location.toFile())) {
					jar.stream().forEach(e -> names.add(e.getName()));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		names.stream().filter(n -> n.endsWith(".class") && !n.contains("$")).sorted()
				.map(n -> n.substring(0, n.length() - 6).replace('/', '.').replace('\\', '.'))
				.filter(n -> PACKAGES.stream().anyMatch(n::startsWith)).forEach(this::loadClass);
		return this;
	}

	@SuppressWarnings("unchecked")
	private void loadClass(String name) {
		Class<?> c;
		try {
			c = Class.forName(name, true, PluginHost.class.getClassLoader());
		} catch (ReflectiveOperationException | LinkageError e) {
			return;
		}
		if (c.isAnnotationPresent(PersistentProcessTrackingEvent.class)) {
			processTrackingListeners.add(c);
			return;
		}
		if (VeloxServerPlugin.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())
				&& Modifier.isPublic(c.getModifiers())) {
			invocationPlugins.add(c);
			return;
		}
		if (!DefaultServerPlugin.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())
				|| !Modifier.isPublic(c.getModifiers())) {
			return;
		}
		Class<? extends DefaultServerPlugin> pluginClass = (Class<? extends DefaultServerPlugin>) c;
		DefaultServerPlugin prototype = create(pluginClass);
		if (prototype != null) {
			descriptors.add(new ServerPluginDescriptor(pluginClass, prototype));
		}
	}

	private static DefaultServerPlugin create(Class<? extends DefaultServerPlugin> pluginClass) {
		try {
			return pluginClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	public Server getServer() {
		return server;
	}

	public List<Class<?>> getProcessTrackingListeners() {
		return processTrackingListeners;
	}

	public List<ServerPluginDescriptor> getDescriptors() {
		return descriptors;
	}

	public ServerPluginDescriptor descriptor(String className) {
		return descriptors.stream().filter(d -> d.getPluginClass().getName().equals(className)
				|| d.getPluginClass().getSimpleName().equals(className)).findFirst().orElse(null);
	}

	// ---- contexts ----

	public ServerPluginContext context(PluginPoint point, User user) {
		return new ServerPluginContext(dataMgmtServer, user, new ClientCallbackOperations(server), point);
	}

	/** The context of a task: its workflow, its data type and attached records. */
	public ServerPluginContext taskContext(PluginPoint point, ActiveWorkflow activeWorkflow, ActiveTask activeTask, User user) {
		ServerPluginContext context = context(point, user).activeWorkflow(activeWorkflow, activeTask);
		if (activeTask != null) {
			List<DataRecord> records = activeTask.attached();
			context.records(activeTask.getDataTypeName(), records.isEmpty() ? null : records.get(0), records);
		}
		return context;
	}

	// ---- running ----

	/**
	 * Runs one plugin in a fresh instance; null when it did not run (a licensed feature, which the
	 * stand-in's licence refuses, or shouldRun() said no). An error it throws is shown and fails it.
	 */
	public PluginResult runOne(ServerPluginDescriptor descriptor, ServerPluginContext context) {
		if (descriptor.getPrototype().getPluginFeatureId() != null) {
			return null;
		}
		DefaultServerPlugin plugin = create(descriptor.getPluginClass());
		server.changesMadeIn(context.getActiveWorkflow(), context.getActiveTask());
		try {
			return plugin.invokeFromServer(context);
		} catch (Throwable e) {
			server.show("error", null, e.getMessage() == null ? e.toString() : e.getMessage());
			return new PluginResult(false);
		}
	}

	/** Whether the plugin's button shows in this context. */
	public boolean visible(ServerPluginDescriptor descriptor, ServerPluginContext context) {
		PluginPoint point = context.getPluginPoint();
		if (!descriptor.supportsPluginPoint(point) || descriptor.getPrototype().getPluginFeatureId() != null) {
			return false;
		}
		DefaultServerPlugin plugin = create(descriptor.getPluginClass());
		plugin.setServerPluginContext(context);
		ActiveWorkflow aw = context.getActiveWorkflow();
		ActiveTask at = context.getActiveTask();
		try {
			return shows(plugin, point, context, aw, at);
		} catch (Throwable e) {
			// A button whose check fails does not show.
			return false;
		}
	}

	private static boolean shows(DefaultServerPlugin plugin, PluginPoint point, ServerPluginContext context, ActiveWorkflow aw, ActiveTask at)
			throws Throwable {
		return switch (point) {
			case TASKTOOLBAR -> plugin.onTaskToolbar(aw, at);
			case TASKFORMTOOLBAR -> plugin.onTaskFormToolbar(aw, at);
			case TASKTABLETOOLBAR -> plugin.onTaskTableToolbar(aw, at);
			case FORMTOOLBAR -> plugin.onFormToolbar() && plugin.onFormToolbar(context.getDataTypeName())
					&& plugin.onFormToolbar(context.getDataRecord());
			case TABLETOOLBAR -> plugin.onTableToolbar() && plugin.onTableToolbar(context.getDataTypeName());
			case ACTIONMENU -> plugin.onActionMenu();
			case EXPERIMENTENTRYTOOLBAR -> plugin.onExperimentEntryToolbar(context.getExperimentEntry(), List.of());
			case NOTEBOOKEXPERIMENTGRABBER -> plugin.onGrabberToolbar();
			default -> true;
		};
	}

	/** The buttons (plugin class names) that show in this context. */
	public List<String> buttons(ServerPluginContext context) {
		return descriptors.stream().filter(d -> visible(d, context)).map(d -> d.getPluginClass().getName()).toList();
	}

	/**
	 * Runs every plugin of the context's point in order; at task entry and submit the first failure
	 * stops the rest.
	 */
	public Run fire(ServerPluginContext context) {
		return fire(context, null, null);
	}

	/** Clicks a button: runs the one plugin if its button shows in the context. */
	public Run click(String className, ServerPluginContext context) {
		ServerPluginDescriptor d = descriptor(className);
		if (d == null || !visible(d, context)) {
			return new Run(List.of());
		}
		PluginResult result = runOne(d, context);
		return new Run(result == null ? List.of() : List.of(new Ran(d.getPluginClass().getName(), result)));
	}

	// ---- the server's events ----

	public Run taskEntry(ActiveWorkflow activeWorkflow, ActiveTask activeTask, User user) {
		ServerPluginContext context = taskContext(PluginPoint.TASKENTRY, activeWorkflow, activeTask, user);
		return fire(context, TaskEntryPlugin.class,
				new TaskEntryContext(context));
	}

	/** Runs the submit plugins; when all pass, the changes are stored and the task is complete. */
	public Run taskSubmit(ActiveWorkflow activeWorkflow, ActiveTask activeTask, User user) {
		Run run = fire(taskContext(PluginPoint.TASKSUBMIT, activeWorkflow, activeTask, user));
		if (run.passed()) {
			server.commit();
			activeTask.setStatus(ActiveTask.COMPLETE);
			for (ActiveTask t : activeWorkflow.getActiveTaskList()) {
				if (t.getStatus() == ActiveTask.DISABLED && !t.getDependencies().isEmpty()
						&& t.getDependencies().stream().allMatch(d -> d.getStatus() == ActiveTask.COMPLETE)) {
					t.setStatus(ActiveTask.READY);
				}
			}
		} else {
			server.rollback();
		}
		return run;
	}

	/** Moves the workflow to a status and runs the status change plugins. */
	public Run workflowStatusChange(ActiveWorkflow activeWorkflow, int status, User user) {
		activeWorkflow.setStatus(status);
		return fire(taskContext(PluginPoint.WORKFLOWSTATUSCHANGE, activeWorkflow, null, user));
	}

	/** A task toolbar button (task, task form or task table toolbar, as the point says). */
	public Run taskButton(PluginPoint point, String className, ActiveWorkflow activeWorkflow, ActiveTask activeTask, User user) {
		return click(className, taskContext(point, activeWorkflow, activeTask, user));
	}

	/** A button on the form (or table) of records. */
	public Run recordButton(PluginPoint point, String className, List<DataRecord> records, User user) {
		ServerPluginContext context = context(point, user).records(records.get(0).getDataTypeName(), records.get(0), records);
		return click(className, context);
	}

	/**
	 * A client page's call of a plugin by its class name (the page's data is the context's user
	 * object): the plugin runs through shouldRun()/run(), whatever its trigger flags.
	 */
	public Run callByClassName(String className, ServerPluginContext context) {
		ServerPluginDescriptor d = descriptor(className);
		PluginResult result = d == null ? null : runOne(d, context);
		return new Run(result == null ? List.of() : List.of(new Ran(d.getPluginClass().getName(), result)));
	}

	/**
	 * Entry of a task that shows a temporary data type: the plugins give the table to show (its
	 * field definitions and rows) in their result lists.
	 */
	public Run temporaryDataTypeTaskEntry(ActiveWorkflow activeWorkflow, ActiveTask activeTask, User user) {
		return fire(taskContext(PluginPoint.TEMPORARYDATATYPETASKENTRY, activeWorkflow, activeTask, user));
	}

	/**
	 * Submit of such a task: the table as the user left it (a list of its field definitions and its
	 * rows) goes to the plugins as the user object; when they pass, the changes are stored.
	 */
	public Run temporaryDataTypeTaskSubmit(ActiveWorkflow activeWorkflow, ActiveTask activeTask, List<Object> table, User user) {
		Run run = fire(taskContext(PluginPoint.TEMPORARYDATATYPETASKSUBMIT, activeWorkflow, activeTask, user)
				.userObject(new ArrayList<>(table)));
		if (run.passed()) {
			server.commit();
		} else {
			server.rollback();
		}
		return run;
	}

	/** An action menu button. */
	public Run actionMenu(String className, User user) {
		return click(className, context(PluginPoint.ACTIONMENU, user));
	}

	/**
	 * The configuration wizard's call of an option (a class extending
	 * AbstractExemplarConfigurationOption): the option is made with the run's context and, when its
	 * licence answer lets it, gives the records to attach to the exemplar and client configuration
	 * records; null when its licence refuses it.
	 */
	public Map<String, List<Map<String, Object>>> configurationOption(String className, User user,
			RecordModel exemplarConfigurations,
			RecordModel clientConfigurations) throws Throwable {
		ExemplarContext exemplarContext =
				new ManagerContext(context(null, user)).getExemplarContext();
		AbstractExemplarConfigurationOption option =
				(AbstractExemplarConfigurationOption) Class
						.forName(className).getConstructor(ExemplarContext.class)
						.newInstance(exemplarContext);
		return option.isLicensed() ? option.getRecordsToAttach(exemplarConfigurations, clientConfigurations) : null;
	}

	/**
	 * The server's import of a configuration bundle (a class extending AbstractSynergyBundle): the
	 * bundle gets the run's context, then its before-import and after-import steps run (the
	 * server's own import of the bundle's files between them is not part of the stand-in).
	 */
	public void importBundle(String className, User user) throws Throwable {
		AbstractSynergyBundle bundle =
				(AbstractSynergyBundle) Class.forName(className)
						.getConstructor().newInstance();
		bundle.setContext(new ManagerContext(context(null, user)).getExemplarContext());
		bundle.runBeforeSynergyImport();
		bundle.runAfterSynergyImport();
		server.bundles.add(bundle.getBundleName());
	}

	/**
	 * The server's check before it imports a bundle: the bundles, data types, user groups, pick
	 * lists and workflows the bundle requires that the system lacks, as "Kind: name" (none when the
	 * bundle can be imported).
	 */
	public List<String> missingBundleRequirements(String className) throws Throwable {
		AbstractSynergyBundle bundle =
				(AbstractSynergyBundle) Class.forName(className)
						.getConstructor().newInstance();
		List<String> missing = new ArrayList<>();
		bundle.getRequirements().forEach((kind, names) -> {
			for (String name : names) {
				boolean present = switch (kind) {
					case "Bundle" -> server.bundles.contains(name);
					case "DataType" -> server.getDataType(name) != null;
					case "Group" -> server.getGroups().stream().anyMatch(g -> name.equals(g.getGroupName()));
					case "List" -> server.pickLists.containsKey(name);
					default -> server.getWorkflows().stream().anyMatch(w -> name.equals(w.getWorkflowName()));
				};
				if (!present) {
					missing.add(kind + ": " + name);
				}
			}
		});
		return missing;
	}

	/**
	 * Calls, in order, each plugin of the jar that implements the invocation interface (a fresh
	 * instance each), with the event's context; a plugin with a licence feature id is not run, and
	 * one that does not apply (null) is left out of the run.
	 */
	public Run invoke(Class<? extends VeloxServerPlugin> invocation,
			VeloxServerPluginContext context) {
		List<VeloxServerPlugin> plugins = new ArrayList<>();
		for (Class<?> c : invocationPlugins) {
			if (invocation.isAssignableFrom(c)) {
				try {
					plugins.add((VeloxServerPlugin) c.getConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		plugins.sort(Comparator.comparingInt(VeloxServerPlugin::getOrder));
		List<Ran> ran = new ArrayList<>();
		for (VeloxServerPlugin plugin : plugins) {
			PluginResult result = runInvocation(plugin, context);
			if (result != null) {
				ran.add(new Ran(plugin.getClass().getName(), result));
			}
		}
		return new Run(ran);
	}

	/**
	 * Runs one invocation plugin; null when it did not run (a licensed feature, which the
	 * stand-in's licence refuses, or it does not apply). An error it throws is shown and fails it.
	 */
	private PluginResult runInvocation(VeloxServerPlugin plugin,
			VeloxServerPluginContext context) {
		if (plugin.getPluginFeatureId() != null) {
			return null;
		}
		server.changesMadeIn(context.getServerPluginContext().getActiveWorkflow(), context.getServerPluginContext().getActiveTask());
		try {
			return plugin.invokeFromServer(context);
		} catch (Throwable e) {
			server.show("error", null, e.getMessage() == null ? e.toString() : e.getMessage());
			return new PluginResult(false);
		}
	}

	/**
	 * Runs the event's plugins of both kinds, lowest order first: those flagged for the context's
	 * point and those implementing the invocation interface, if one is given (they get the
	 * invocation context). At task entry and submit the first failure stops the rest.
	 */
	public Run fire(ServerPluginContext context, Class<? extends VeloxServerPlugin> invocation,
			VeloxServerPluginContext invocationContext) {
		PluginPoint point = context.getPluginPoint();
		record Entry(int order, String name, Supplier<PluginResult> run) {
		}
		List<Entry> entries = new ArrayList<>();
		for (ServerPluginDescriptor d : descriptors) {
			if (d.supportsPluginPoint(point)) {
				entries.add(new Entry(d.getPrototype().getOrder(), d.getPluginClass().getName(), () -> runOne(d, context)));
			}
		}
		for (Class<?> c : invocationPlugins) {
			if (invocation != null && invocation.isAssignableFrom(c)) {
				VeloxServerPlugin plugin;
				try {
					plugin = (VeloxServerPlugin) c.getConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				entries.add(new Entry(plugin.getOrder(), c.getName(), () -> runInvocation(plugin, invocationContext)));
			}
		}
		entries.sort(Comparator.comparingInt(Entry::order));
		List<Ran> ran = new ArrayList<>();
		for (Entry e : entries) {
			PluginResult result = e.run().get();
			if (result == null) {
				continue;
			}
			ran.add(new Ran(e.name(), result));
			if (!result.isPassed() && (point == PluginPoint.TASKENTRY || point == PluginPoint.TASKSUBMIT)) {
				break;
			}
		}
		return new Run(ran);
	}

	/**
	 * The selection list of a field (on the form of the record, or with no record): the flagged
	 * selection list plugins and the SelectionListPlugins run; each gives its list as its result
	 * list.
	 */
	public Run selectionList(String dataTypeName, String dataFieldName, DataRecord record, User user) {
		ServerPluginContext context = context(PluginPoint.SELECTIONDATAFIELD, user)
				.records(dataTypeName, record, record == null ? null : new ArrayList<>(List.of(record))).dataFieldName(dataFieldName);
		return fire(context, SelectionListPlugin.class,
				new SelectionListContext(context));
	}

	/**
	 * The selection list of a field of a table dialog's row (a temporary type's): the row's field
	 * values are the context's user object.
	 */
	public Run tableSelectionList(String dataTypeName, String dataFieldName, Map<String, Object> row, User user) {
		ServerPluginContext context = context(PluginPoint.SELECTIONDATAFIELD, user).records(dataTypeName, null, null)
				.dataFieldName(dataFieldName).userObject(row);
		return fire(context, SelectionListPlugin.class,
				new SelectionListContext(context));
	}

	/** The process view of a record: the process view detail plugins give its lines. */
	public Run processViewDetail(DataRecord record, User user) {
		return fire(context(PluginPoint.VELOXPROCESSVIEWDETAIL, user).records(record.getDataTypeName(), record,
				new ArrayList<>(List.of(record))));
	}

	/** The server's scheduled run: the ScheduledPlugins run, about no task or record. */
	public Run scheduledRun(User user) {
		return invoke(ScheduledPlugin.class,
				new ScheduledPluginContext(context(null, user)));
	}

	/**
	 * A save of changed records: the on-save plugins run on them; when all pass the changes are
	 * stored, else the save is refused and the changes dropped, those the plugins stored included.
	 */
	public Run onSave(List<DataRecord> records, User user) {
		ServerPluginContext context = context(PluginPoint.ONSAVE, user)
				.records(records.get(0).getDataTypeName(), records.get(0), new ArrayList<>(records));
		server.saving = true;
		Run run = fire(context);
		server.saving = false;
		if (run.passed()) {
			server.commit();
		} else {
			server.rollback();
		}
		return run;
	}

	/** The action button of a field on the form of a record. */
	public Run actionDataField(DataRecord record, String dataFieldName, User user) {
		ServerPluginContext context = context(PluginPoint.ACTIONDATAFIELD, user)
				.records(record.getDataTypeName(), record, new ArrayList<>(List.of(record))).dataFieldName(dataFieldName);
		return fire(context);
	}

	// ---- the notebook experiment (ELN) events ----

	/**
	 * The context of a notebook experiment: its entry (whose records are the context's records) or,
	 * for a grabber, the place new entries go.
	 */
	public ServerPluginContext elnContext(PluginPoint point, NotebookExperiment experiment,
			ExperimentEntry entry, ExperimentEntryPosition position,
			User user) {
		ServerPluginContext context = context(point, user).eln(experiment, entry, position);
		if (entry != null) {
			List<DataRecord> records = entry.records();
			context.records(entry.getDataTypeName(), records.isEmpty() ? null : records.get(0), new ArrayList<>(records));
		}
		return context;
	}

	/** An entry of a notebook experiment being initialized: its initialization plugins of both kinds run. */
	public Run entryInitialization(NotebookExperiment experiment,
			ExperimentEntry entry, User user) {
		ServerPluginContext context = elnContext(PluginPoint.EXPERIMENTENTRYINITIALIZATION, experiment, entry, null, user);
		Run run = fire(context, NotebookExperimentEntryInitializationPlugin.class,
				new NotebookExperimentEntryInitializationContext(context));
		if (run.passed()) {
			server.commit();
		}
		return run;
	}

	/**
	 * An entry of a notebook experiment being submitted: its validation plugins of both kinds run;
	 * when they pass, the changes are stored and the entry is completed, else they are dropped.
	 */
	public Run entryValidation(NotebookExperiment experiment,
			ExperimentEntry entry, User user) {
		ServerPluginContext context = elnContext(PluginPoint.EXPERIMENTENTRYVALIDATION, experiment, entry, null, user);
		Run run = fire(context, NotebookExperimentEntryValidationPlugin.class,
				new NotebookExperimentEntryValidationContext(context));
		if (run.passed()) {
			server.commit();
			entry.setEntryStatus(ExperimentEntryStatus.Completed);
		} else {
			server.rollback();
		}
		return run;
	}

	/** A button on an entry's toolbar. */
	public Run experimentEntryButton(String className, NotebookExperiment experiment,
			ExperimentEntry entry, User user) {
		return click(className, elnContext(PluginPoint.EXPERIMENTENTRYTOOLBAR, experiment, entry, null, user));
	}

	/** A grabber button of the experiment: its plugin adds entries at the place. */
	public Run grabber(String className, NotebookExperiment experiment,
			ExperimentEntryPosition position, User user) {
		return click(className, elnContext(PluginPoint.NOTEBOOKEXPERIMENTGRABBER, experiment, null, position, user));
	}

	/** A notebook experiment being opened: its NotebookExperimentOpenedPlugins run. */
	public Run notebookOpened(NotebookExperiment experiment, User user) {
		return invoke(NotebookExperimentOpenedPlugin.class,
				new NotebookExperimentOpenedContext(context(null, user).eln(experiment, null, null)));
	}

	/**
	 * The user clicks the button of an entry toolbar plugin (a NotebookExperimentEntryToolbarPlugin,
	 * by class name) on the entry: it runs on the entry and its records.
	 */
	public Run entryToolbarButton(String className, NotebookExperiment experiment,
			ExperimentEntry entry, User user) {
		ServerPluginContext context = elnContext(PluginPoint.EXPERIMENTENTRYTOOLBAR, experiment, entry, null, user);
		List<Ran> ran = new ArrayList<>();
		for (Class<?> c : invocationPlugins) {
			if ((c.getName().equals(className) || c.getSimpleName().equals(className))
					&& NotebookExperimentEntryToolbarPlugin.class.isAssignableFrom(c)) {
				try {
					VeloxServerPlugin plugin =
							(VeloxServerPlugin) c.getConstructor().newInstance();
					PluginResult result = plugin.getPluginFeatureId() != null ? null
							: runInvocation(plugin, new NotebookExperimentEntryToolbarContext(context));
					if (result != null) {
						ran.add(new Ran(c.getName(), result));
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return new Run(ran);
	}
}
