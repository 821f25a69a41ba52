/*
 * Stand-in for the maker's exemplar library (not the real one): the base of the exemplar
 * invocation plugins. A run sets up the exemplar context, the record-model layer and the active
 * step and protocol of the event, then calls shouldRun(context) and run(context). An error is shown
 * to the user and fails the run.
 */
package com.renlavex.sapio.commons.exemplar.plugin.veloxplugin;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.invocation.VeloxServerPlugin;
import com.renlavex.api.plugin.invocation.context.VeloxServerPluginContext;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.plugin.PluginOrder;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Protocol;
import com.renlavex.sapio.commons.exemplar.procedural.elements.Step;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.util.LogWriter;

public abstract class ExemplarVeloxServerPlugin<C extends VeloxServerPluginContext> implements VeloxServerPlugin {
	protected ExemplarContext exemplarContext;
	protected User user;
	protected DataMgmtServer dataMgmtServer;
	protected DataRecordManager dataRecordManager;
	protected ClientCallbackOperations clientCallback;
	protected DataTypeManager dtMan;
	protected RecordModelManager recMan;
	protected com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager instMan;
	protected com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager relationshipMan;
	protected com.renlavex.sapio.commons.exemplar.recordmodel.transaction.RecordModelTransactionManager transMan;
	protected com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager ancestorMan;
	/** The task or entry of the event; null when there is none. */
	protected Step activeStep;
	protected Protocol activeProtocol;
	private final LogWriter log = new LogWriter(getClass());

	@Override
	@SuppressWarnings("unchecked")
	public PluginResult invokeFromServer(VeloxServerPluginContext context) throws Throwable {
		C ctx = (C) context;
		ServerPluginContext server = context.getServerPluginContext();
		exemplarContext = new ManagerContext(server).getExemplarContext();
		user = context.getUser();
		dataMgmtServer = context.getDataMgmtServer();
		dataRecordManager = context.getDataRecordManager();
		clientCallback = context.getClientCallback();
		try {
			dtMan = dataMgmtServer.getDataTypeManager(user);
			recMan = exemplarContext.getInstance(RecordModelManager.class);
			instMan = recMan.getInstanceManager();
			relationshipMan = recMan.getRelationshipManager();
			transMan = recMan.getTransactionManager();
			ancestorMan = exemplarContext.getInstance(com.renlavex.sapio.commons.exemplar.recordmodel.ancestor.RecordModelExemplarAncestorManager.class);
			activeStep = exemplarContext.get(Step.ACTIVE_STEP);
			activeProtocol = exemplarContext.get(Protocol.ACTIVE_PROTOCOL);
			if (!shouldRun(ctx)) {
				return null;
			}
			return run(ctx);
		} catch (com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException e) {
			// a cancel (the user's, or the plugin's after it told the user why) fails the run quietly
			return new PluginResult(false);
		} catch (Throwable e) {
			log.logError(e);
			clientCallback.displayError(e.getMessage() == null ? e.toString() : e.getMessage());
			return new PluginResult(false);
		}
	}

	protected boolean shouldRun(C context) throws Throwable {
		return true;
	}

	protected abstract PluginResult run(C context) throws Throwable;

	public ExemplarContext getExemplarContext() {
		return exemplarContext;
	}

	/** The run's one instance of the manager class. */
	public <T> T getInstance(Class<T> managerClass) {
		return exemplarContext.getInstance(managerClass);
	}

	public String getDescription() {
		return getClass().getSimpleName();
	}

	@Override
	public int getOrder() {
		return PluginOrder.MIDDLE.getOrder();
	}

	@Override
	public String getPluginFeatureId() {
		return null;
	}

	/** A restricted plugin runs only for users allowed to run it; the stand-in lets every user run it. */
	public boolean isRestricted() {
		return false;
	}

	public String getLine1Text() {
		return null;
	}

	public String getLine2Text() {
		return null;
	}

	/** The button's icon, as image bytes; null for none. */
	public byte[] getIcon() {
		return null;
	}

	/** The bytes of an icon among the jar's resources; null when it is missing. */
	protected byte[] getIcon(String resourcePath) {
		try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
			return in == null ? null : in.readAllBytes();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	protected void displayWarning(String message) throws java.rmi.RemoteException {
		clientCallback.displayWarning(message);
	}

	protected void logInfo(String message) {
		log.logInfo(message);
	}

	protected void logError(String message) {
		log.logError(message);
	}

	protected void logError(String message, Throwable e) {
		log.logError(message, e);
	}

	protected void logError(Throwable e) {
		log.logError(e);
	}
}
