/*
 * Shared logic for plugins that replace a task's samples with aliquots made from them. A subclass
 * calls shouldRun(TaskKey) with its own option key, which caches the task and the option's value.
 * run then creates aliquots for the attached samples and, when a value was cached, sets Sample
 * fields on every aliquot from it. Finally it detaches the source samples and attaches the
 * aliquots. If the value names an unknown field, run fails before the task's attachments change.
 */
package com.renlavex.plugin.workflows.createaliquots;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataFieldHelper;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.AliquotHelper;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagUtilities;
import com.renlavex.tags.aliquoting.CreateSampleAliquotsTag;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class CreateSampleAliquotsBase extends DefaultGenericPlugin
{
    protected Task task;
    /**
     * Holds the value of whichever option key the subclass passed in; null means no fields are set
     * on the aliquots.
     */
    protected String taskOptionValue;

    /**
     * Returns whether the key appears among the task options. The value is read only when the key
     * is present, so for a task without it taskOptionValue keeps its earlier value.
     */
    protected boolean shouldRun(TaskKey taskOptionKey) throws Exception
    {
        this.task = this.activeTask.getTask();
        Map<String, String> taskOptions = this.task.getTaskOptions();
        boolean taskOptionFound = TagUtilities.isTaskKeyInTask(taskOptionKey, taskOptions);
        
        if (taskOptionFound) {
            this.taskOptionValue = TagUtilities.getTaskOptionValue(taskOptionKey, taskOptions);
        }
        
        return taskOptionFound;
    }

    @Override
    protected PluginResult run() throws Exception
    {
        TaskUtilManager taskUtils = new TaskUtilManager(managerContext);

        // Get all samples attached to the task
        List<DataRecord> samples = taskUtils.getSamplesFromTask(this.activeTask);

        // An empty task is rejected before any aliquots are created.
        if (samples.isEmpty())
        {
            throw new WorkflowException("No Samples or Plate Wells are attached to the task");
        }

        AliquotHelper aliquotHelper = new AliquotHelper(managerContext);
        List<List<DataRecord>> aliquotLists = aliquotHelper.createSampleAliquots(samples);
        // Each source sample yields its own list of aliquots. Flattening with duplicates removed
        // gives the single list that gets fields set and is attached.
        List<DataRecord> aliquots = ListUtils.flattenListRemoveDuplicates(aliquotLists );

        if (this.taskOptionValue != null)
        {
            DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(this.user);
            DataFieldDefinitions sampleDefs = dataFieldDefManager.getDataFieldDefinitions("Sample");

            Map<String, Object> aliquotFields = new HashMap<String, Object>();
            boolean error = false;
            
            // Each regex match is one field assignment. Group 1 is the Sample field name, and
            // group 2 is the value text, which is trimmed and converted with that field's
            // definition.
            Matcher matcher = CreateSampleAliquotsTag.SET_FIELDS_VALUE.getRegex().matcher(this.taskOptionValue);
            while (matcher.find())
            {
                String fieldName = matcher.group(1);
                
                DataFieldDefinition fieldDef = sampleDefs.get(fieldName);

                // An unknown field is reported and skipped rather than stopping at once, so every
                // bad field name in the option is shown in one pass.
                if (fieldDef == null)
                {
                    displayError(
                            "Field 'Sample." + fieldName + "' from 'CREATE SAMPLE ALIQUOTS' task option value does not exist");
                    error = true;
                    continue;
                }

                String valueString = matcher.group(2).trim();

                Object value = DataFieldHelper.fromHumanReadableString(fieldDef, valueString);
                aliquotFields.put(fieldName, value);
            }

            // If any field was unknown, no values are written and the plugin fails, although the
            // aliquots created above already exist.
            if (error)
            {
                return new PluginResult(false);
            }

            // nCopies repeats the same map, so every aliquot receives identical values. If a field
            // appears twice in the option, the later match wins because put overwrites it.
            List<Map<String, Object>> aliquotMaps = Collections.nCopies(aliquots.size(), aliquotFields);

            this.dataRecordManager.setFieldsForRecords(aliquots, aliquotMaps, this.user);
        }

        // Remove source samples from task
        taskUtils.removeRecordsFromTask(samples);

        // Add aliquots to task
        taskUtils.attachRecordsToTask(aliquots);

        return new PluginResult();
    }
}
