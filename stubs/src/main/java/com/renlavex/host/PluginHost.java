/*
 * Stand-in LIMS server (not the real one): the plugin host. It loads the project's plugin classes
 * from the built classes folder or jar, creates each as the server does, and for an event fills each
 * matching plugin's context and runs the plugins in order, giving back what they returned.
 */
package com.renlavex.host;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.PluginDirective;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.ServerPluginDescriptor;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class PluginHost {
	/** The project's own packages; everything else in the jar is not a plugin of it. */
	private static final List<String> PACKAGES = List.of("com.renlavex.aliquot.", "com.renlavex.bundles.",
			"com.renlavex.generic.", "com.renlavex.plugin.", "com.renlavex.tags.");

	private final Server server;
	private final DataMgmtServer dataMgmtServer;
	private final List<ServerPluginDescriptor> descriptors = new ArrayList<>();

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
		return switch (point) {
			case TASKTOOLBAR -> plugin.onTaskToolbar(aw, at);
			case TASKFORMTOOLBAR -> plugin.onTaskFormToolbar(aw, at);
			case TASKTABLETOOLBAR -> plugin.onTaskTableToolbar(aw, at);
			case FORMTOOLBAR -> plugin.onFormToolbar() && plugin.onFormToolbar(context.getDataTypeName())
					&& plugin.onFormToolbar(context.getDataRecord());
			case TABLETOOLBAR -> plugin.onTableToolbar() && plugin.onTableToolbar(context.getDataTypeName());
			case ACTIONMENU -> plugin.onActionMenu();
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
		PluginPoint point = context.getPluginPoint();
		List<ServerPluginDescriptor> matching = descriptors.stream().filter(d -> d.supportsPluginPoint(point))
				.sorted(Comparator.comparingInt(d -> d.getPrototype().getOrder())).toList();
		List<Ran> ran = new ArrayList<>();
		for (ServerPluginDescriptor d : matching) {
			PluginResult result = runOne(d, context);
			if (result == null) {
				continue;
			}
			ran.add(new Ran(d.getPluginClass().getName(), result));
			if (!result.isPassed() && (point == PluginPoint.TASKENTRY || point == PluginPoint.TASKSUBMIT)) {
				break;
			}
		}
		return new Run(ran);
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
		return fire(taskContext(PluginPoint.TASKENTRY, activeWorkflow, activeTask, user));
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

	/** An action menu button. */
	public Run actionMenu(String className, User user) {
		return click(className, context(PluginPoint.ACTIONMENU, user));
	}
}
