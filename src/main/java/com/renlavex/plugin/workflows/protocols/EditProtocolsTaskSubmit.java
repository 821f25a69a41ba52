/*
 * Registers for task submission and, when the base class's check accepts the active task, maps the
 * experiment to protocols.
 */
package com.renlavex.plugin.workflows.protocols;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

public class EditProtocolsTaskSubmit extends EditProtocolsBase
{
	public EditProtocolsTaskSubmit()
	{
		setTaskSubmit(true);
		// Ordered one step below the LATE order value.
		setOrder(PluginOrder.LATE.getOrder() - 1);
	}

	@Override
	protected boolean shouldRun() throws Throwable
	{
		return shouldRunOnTask(activeTask);
	}

	@Override
	protected PluginResult run() throws Throwable
	{
		return mapExperimentToProtocols(false);
	}
}
