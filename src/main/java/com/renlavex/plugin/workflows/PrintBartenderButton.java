package com.renlavex.plugin.workflows;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapioutils.shared.enums.PluginOrder;

/**
 * Task toolbar button that prints Bartender label files for the records of a step whose PRINT BARTENDER
 * task option key contains BUTTON.
 * 
 * After printing, the word COMPLETE is appended to the task option value.
 *
 */
public class PrintBartenderButton extends PrintBartenderBase {
	
	public PrintBartenderButton() {
		setTaskToolbar(true);
		setLine1Text("Print Bartender");
		setOrder(PluginOrder.MIDDLE.getOrder());
		setIcon("com/renlavex/resources/printer_24.png");
	}
	
	@Override
	public boolean onTaskToolbar(ActiveWorkflow activeWorkflow, ActiveTask activeTask)  {
		try{
			// The button shows only when the PRINT BARTENDER option key contains BUTTON.
			return isShowButtonOrRun() && this.isButton;
		} catch(Exception exception){
			exception.printStackTrace();
			return false;
		}
	}
	
	@Override
	protected PluginResult run() throws Exception {
		// Setting this before the base run makes printing happen even when NO REPRINTING and
		// COMPLETE are both set.
		this.isButton = true;
		return super.run();
	}
}
