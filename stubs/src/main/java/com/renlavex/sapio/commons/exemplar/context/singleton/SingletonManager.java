/*
 * Stand-in for the maker's exemplar library (not the real one): one instance of each manager per
 * run. The instances are kept by the run's ManagerContext, so both libraries share them.
 */
package com.renlavex.sapio.commons.exemplar.context.singleton;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.user.User;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class SingletonManager {
	private final ManagerContext managerContext;

	public SingletonManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** The run's one instance of the manager class, made on first use. */
	public <T> T getInstance(Class<T> managerClass) {
		return managerContext.getManager(managerClass);
	}

	/**
	 * Makes a manager for a run: a server manager from the DataMgmtServer; else a constructor taking
	 * the ManagerContext or the ExemplarContext (a private one only when marked
	 * IgnoreAccessRestriction); else the no-argument one, an exemplar ManagerBase then getting the
	 * context.
	 */
	public static Object create(Class<?> managerClass, ManagerContext managerContext) throws ReflectiveOperationException {
		for (Method m : DataMgmtServer.class.getMethods()) {
			if (m.getReturnType() == managerClass && m.getParameterCount() == 1 && m.getParameterTypes()[0] == User.class) {
				return m.invoke(managerContext.getDataMgmtServer(), managerContext.getUser());
			}
		}
		for (Constructor<?> c : managerClass.getDeclaredConstructors()) {
			Class<?>[] types = c.getParameterTypes();
			if (types.length != 1 || !(types[0] == ManagerContext.class || types[0] == ExemplarContext.class)) {
				continue;
			}
			if (!Modifier.isPublic(c.getModifiers()) && !c.isAnnotationPresent(IgnoreAccessRestriction.class)
					&& !c.isAnnotationPresent(com.renlavex.sapioutils.shared.managers.singleton.IgnoreAccessRestriction.class)) {
				continue;
			}
			c.setAccessible(true);
			return c.newInstance(types[0] == ManagerContext.class ? managerContext : managerContext.getExemplarContext());
		}
		Constructor<?> c = managerClass.getDeclaredConstructor();
		c.setAccessible(true);
		Object manager = c.newInstance();
		if (manager instanceof ManagerBase base) {
			base.setExemplarContext(managerContext.getExemplarContext());
		}
		return manager;
	}
}
