/*
 * Ties the ResetSamplesOnCancel plugin to two keys: a task-level POINT OF NO RETURN option,
 * returned by getTaskOptions, and a workflow-level RESET SAMPLES ON CANCEL option, returned by
 * getWorkflowOptions. Only the task key is given allowed task types in the static block; the
 * workflow key gets none here. Name, category, help text and the HTML documentation lookup follow
 * the same fixed pattern as the other process-tracking tags.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.cancelreset.ResetSamplesOnCancel;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.WorkflowKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class ResetSamplesOnCancelTag extends AbstractTag {
   @Override
   public String getTagName() {
      return "Reset Samples On Cancel";
   }

   @Override
   public String getWorkflowBuilderHelpText() {
      return "This tag activates these actions: " +
         "1. If a workflow is canceled it checks to see that the \\\"POINT OF NO RETURN\\\" task option with value \\\"PASSED\\\" is found in the list of active tasks " +
         "2.  If it was not found or it does not have value PASSED, the tag runs and " +
         "a. Gathers all the samples in the canceled workflow. " +
         "b. Get the sample and reset it's status and the status of it's assigned processes back to before the workflow canceled was ran.";
   }

   @Override
   public String getCategory() {
      return "Process Tracking";
   }

   @Override
   public List<String> getPluginNames() {
      return Arrays.asList(ResetSamplesOnCancel.class.getCanonicalName());
   }

   @Override
   public String getTagDocumentation() {
      try {
         return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/ResetSamplesOnCancelTag.html"));
      } catch (Exception e) {
         return "<b>NOT IMPLEMENTED</b>";
      }
   }

   @Override
   public List<TaskKey> getTaskOptions() {
      return Arrays.asList(POINT_OF_NO_RETURN);
   }

   @Override
   public List<WorkflowKey> getWorkflowOptions() {
      return Arrays.asList(RESET_SAMPLES_ON_CANCEL);
   }

   /**
    * Group 1 captures ENTRY or SUBMIT, and each of the two example strings covers one alternative.
    * "POINT OF NO RETURN" alone does not match, because one of those words must follow.
    */
   public final static TaskKey POINT_OF_NO_RETURN =
      new TaskKey(Pattern.compile("\\s*POINT\\s+OF\\s+NO\\s+RETURN\\s+(ENTRY|SUBMIT)\\s*",
         Pattern.DOTALL),
         "POINT OF NO RETURN ENTRY",
         "POINT OF NO RETURN SUBMIT");

   /**
    * With DOTALL the leading and trailing .* span line breaks. Option text that has the phrase on
    * any of several lines, such as "X\nRESET SAMPLES ON CANCEL\nY", still fits the whole pattern.
    */
   public final static WorkflowKey RESET_SAMPLES_ON_CANCEL =
      new WorkflowKey(Pattern.compile(".*RESET\\s+SAMPLES\\s+ON\\s+CANCEL.*", Pattern.DOTALL),
         "RESET SAMPLES ON CANCEL");

   static {
      POINT_OF_NO_RETURN.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.PLUGIN));
   }
}
