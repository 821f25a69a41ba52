/*
 * Stand-in for the maker's plugin utilities (not the real library): the base of the generic plugins.
 * A run checks shouldRun() first; an error a run throws is shown to the user and fails the run, and a
 * cancel fails it quietly.
 */
package com.renlavex.sapioutils.server.plugin;

import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public abstract class DefaultGenericPlugin extends DefaultServerPlugin {
	protected ManagerContext managerContext;
	/** Messages handed back in the result where there is no client to show them to. */
	protected List<Object> resultList = new ArrayList<>();

	/** Gives null when shouldRun() says the plugin does not apply. */
	@Override
	protected PluginResult invoke() throws Throwable {
		managerContext = new ManagerContext(serverPluginContext);
		try {
			if (!shouldRun()) {
				return null;
			}
			return run();
		} catch (CancelException e) {
			return new PluginResult(false);
		} catch (Throwable e) {
			displayError(e);
			return new PluginResult(false, resultList);
		}
	}

	protected boolean shouldRun() throws Throwable {
		return true;
	}

	public void setManagerContext(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	public <T> T getManager(Class<T> managerClass) {
		return managerContext.getManager(managerClass);
	}

	protected void displayError(String message) throws RemoteException {
		clientCallback.displayError(message);
	}

	protected void displayError(Throwable e) throws ServerException, RemoteException {
		logError(e);
		clientCallback.displayError(e.getMessage() == null ? e.toString() : e.getMessage());
	}

	protected void displayWarning(String message) throws RemoteException {
		clientCallback.displayWarning(message);
	}

	protected void displayInfo(String message) throws RemoteException {
		clientCallback.displayInfo(message);
	}
}
