package com.renlavex.plugin.workflows.setexp;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.experimentsandprotocols.SetWorkflowExperimentTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for plugins that work on the single experiment record attached to a task configured with the
 * SetWorkflowExperiment task option.
 *
 * If needed, one can use the task option to specify the experiment data type or which experiment data field
 * holds the active workflow name.
 */
public class SetWorkflowExperimentBase extends DefaultGenericPlugin {

    //override as needed. Default Active Workflow Name field
    protected String activeWorkflowNameField = "ActiveWorkflowName";

    /**
     * Filled in by shouldRun; subclasses read these fields, so shouldRun must run before they are
     * used.
     */
    protected Map<String, String> taskOptions;
    protected DataRecord experiment;

	@Override
    protected boolean shouldRun() throws Exception {

        taskOptions = this.activeTask.getTask().getTaskOptions();

        // Without the SetWorkflowExperiment option the plugin does not run and experiment stays
        // unset.
        if (TagUtilities.isTaskKeyInTask(SetWorkflowExperimentTag.SET_WORKFLOW_EXPERIMENT, taskOptions)) {

            List<DataRecord> experiments = new ArrayList<>(); //  Record list for the experiment records of the Task.
            String optionValue = TagUtilities.getTaskOptionValue(SetWorkflowExperimentTag.SET_WORKFLOW_EXPERIMENT, taskOptions);

            if (StringUtils.isNotBlank(optionValue)) {

                // The option value is tested against two patterns; the field-name pattern may also
                // override activeWorkflowNameField.
                Matcher setActiveWorkflowNameMatcher = SetWorkflowExperimentTag.SET_EXPERIMENT_USE_FOR_ACTIVE_WORKFLOW_NAME_VALUE.getRegex().matcher(optionValue);
                Matcher experimentDataTypeMatcher = SetWorkflowExperimentTag.SET_EXPERIMENT_DATA_TYPE_VALUE.getRegex().matcher(optionValue);

                if (setActiveWorkflowNameMatcher.matches()) {
                    activeWorkflowNameField = setActiveWorkflowNameMatcher.group(1);
                }

                // The data-type pattern wins when both match; a field-name-only value falls back
                // to all attached records, and any other value is taken as a bare data type name.
                if (experimentDataTypeMatcher.matches()) {
                    experiments = activeTask.getAttachedDataRecords(experimentDataTypeMatcher.group(1), user);
                } else if (setActiveWorkflowNameMatcher.matches()) {
                    experiments = activeTask.getAttachedDataRecords(user);
                }
                else {
                    experiments = activeTask.getAttachedDataRecords(optionValue, user);
                }
            }
            else{
                // A blank option value uses every attached record, so the task must hold exactly
                // one record of any type.
                experiments = activeTask.getAttachedDataRecords(user);
            }

            // Exactly one record must be found; zero or several throw instead of picking one.
            if (experiments.isEmpty()) {
                throw new WorkflowException("No records of type '" + dataTypeName + "' attached to task.");
            } else if (experiments.size() != 1) {
                throw new WorkflowException("There should only be one record of type '" + dataTypeName + "' attached to the task.");
            } else {
                experiment = experiments.get(0);
            }

            return true;
        }
        else {
            return false;
        }
    }
}
