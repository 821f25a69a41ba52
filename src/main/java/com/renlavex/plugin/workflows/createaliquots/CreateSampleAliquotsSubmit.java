/*
 * Submit-time variant of the aliquot plugin. It runs early on submit when the task carries the
 * on-submit aliquot option and the active task's status is not 2, then reuses the base class's
 * run.
 */
package com.renlavex.plugin.workflows.createaliquots;

import com.renlavex.sapioutils.shared.enums.PluginOrder;
import com.renlavex.tags.aliquoting.CreateSampleAliquotsTag;

public class CreateSampleAliquotsSubmit extends CreateSampleAliquotsBase
{
    public CreateSampleAliquotsSubmit()
    {
        this.setTaskSubmit(true);
        this.setOrder(PluginOrder.EARLY.getOrder());
    }
    
    @Override
    protected boolean shouldRun() throws Exception
    {
        if (super.shouldRun(CreateSampleAliquotsTag.CREATE_SAMPLE_ALIQUOT_ON_SUBMIT))
        {
            return 2 != this.activeTask.getStatus();
        }
        
        return false;
	}
}
