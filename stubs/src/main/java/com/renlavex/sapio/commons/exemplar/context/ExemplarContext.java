/*
 * Stand-in for the maker's exemplar library (not the real one): what one plugin run hands the
 * exemplar managers: the server, the user and the client of the run, named values (the active step
 * and protocol, ...) and one instance of each manager, shared with the run's ManagerContext.
 */
package com.renlavex.sapio.commons.exemplar.context;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.sapio.commons.exemplar.context.singleton.SingletonManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class ExemplarContext {
	private final ManagerContext managerContext;
	private final Map<ContextKey<?>, Object> values;
	private final SingletonManager singletonManager;
	private final ExemplarLogger logger = new ExemplarLogger("exemplar");

	/** The exemplar side of a run's manager context; use ManagerContext.getExemplarContext(). */
	public ExemplarContext(ManagerContext managerContext) {
		this.managerContext = managerContext;
		this.values = new HashMap<>();
		this.singletonManager = new SingletonManager(managerContext);
	}

	/** Another view of the same run: it shares the values and the managers. */
	protected ExemplarContext(ExemplarContext run) {
		this.managerContext = run.managerContext;
		this.values = run.values;
		this.singletonManager = run.singletonManager;
	}

	/** The run's manager context (the maker's other library sees the run through it). */
	public ManagerContext getManagerContext() {
		return managerContext;
	}

	public DataMgmtServer getDataMgmtServer() {
		return managerContext.getDataMgmtServer();
	}

	public User getUser() {
		return managerContext.getUser();
	}

	public DataRecordManager getDataRecordManager() {
		return managerContext.getDataRecordManager();
	}

	public ClientCallbackOperations getClientCallback() {
		return managerContext.getClientCallback();
	}

	public ExemplarLogger getLogger() {
		return logger;
	}

	public SingletonManager getSingletonManager() {
		return singletonManager;
	}

	/** The run's one instance of the manager class. */
	public <T> T getInstance(Class<T> managerClass) {
		return singletonManager.getInstance(managerClass);
	}

	/** The value set under the key in this run (else the key's initial value), or null. */
	@SuppressWarnings("unchecked")
	public <T> T get(ContextKey<T> key) {
		if (!values.containsKey(key)) {
			T initial = key.initialValue(this);
			if (initial != null) {
				values.put(key, initial);
			}
		}
		return (T) values.get(key);
	}

	public <T> void set(ContextKey<T> key, T value) {
		values.put(key, value);
	}

	/** This context seen as the given kind (ExemplarPluginContext, ExemplarVeloxPluginContext). */
	public <T> T wrap(Class<T> viewClass) {
		if (viewClass.isInstance(this)) {
			return viewClass.cast(this);
		}
		try {
			Constructor<T> constructor = viewClass.getDeclaredConstructor(ExemplarContext.class);
			constructor.setAccessible(true);
			return constructor.newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot wrap the context as " + viewClass.getName(), e);
		}
	}
}
