/*
 * Offers six task options to the TransferWorkflow plugin, returned together by getTaskOptions.
 * TRANSFER_WORKFLOW is the only key with a restricted placement, on input-selection or plugin
 * tasks in end task sets. It is also the only key given values: the same field-mapping pair of
 * patterns that RemoveFailedTag defines. The static block does this set-up after all fields exist,
 * and the rest of the class supplies fixed text and the HTML documentation with a placeholder
 * fallback.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.TransferWorkflow;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class TransferWorkflowTag extends AbstractTag {
   @Override
   public String getTagName() {
      return "Transfer Workflow";
   }

   @Override
   public String getWorkflowBuilderHelpText() {
      return "This tag triggers a plugin that is used to instantiate a new workflow, " +
         "transfer the records from the current workflow to it, and then launch that workflow. " +
         "This task option has a number of configurations to handle different scenarios " +
         "and additional functionality.";
   }

   @Override
   public String getCategory() {
      return "Process Tracking";
   }

   @Override
   public List<String> getPluginNames() {
      return Arrays.asList(TransferWorkflow.class.getCanonicalName());
   }

   @Override
   public String getTagDocumentation() {
      try {
         return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/TransferWorkflowTag.html"));
      } catch (Exception e) {
         return "<b>NOT IMPLEMENTED</b>";
      }
   }

   @Override
   public List<TaskKey> getTaskOptions() {
      return Arrays.asList(TRANSFER_WORKFLOW, ATTACH_TRANSFER, TRANSFER_DISABLE, TRANSFER_COMPLETE, INITIAL_TASK,STORAGE_TRANSFER);
   }

   /**
    * Anchored and case-sensitive with single spaces. Group 1 is the record type, and any number of
    * ENTER WORKFLOW or CLEAR CONTROLS flags may follow, each after one space and in any order. For
    * "TRANSFER WORKFLOW PlateWell" the engine first takes Plate, fails on "Well", then backtracks
    * to PlateWell.
    */
   public final static TaskKey TRANSFER_WORKFLOW =
      new TaskKey(Pattern.compile("^TRANSFER WORKFLOW (Plate|PlateWell|Sample)"
         + "(?: (?:(ENTER WORKFLOW)|(CLEAR CONTROLS)))*$"), "TRANSFER {value}");

   /**
    * PlateWell comes before Plate in the alternation, but the $ anchor would make either order
    * match correctly. The example strings given here name this key.
    */
   public final static TaskKey ATTACH_TRANSFER =
      new TaskKey(Pattern.compile("^ATTACH\\s+TRANSFER\\s+(PlateWell|Plate|Sample)$"),
         "ATTACH TRANSFER Sample", "ATTACH TRANSFER Plate", "ATTACH TRANSFER PlateWell");

   /**
    * Unlike the two anchored keys above, this key and the three after it allow whitespace before,
    * after and between the words.
    */
   public final static TaskKey TRANSFER_DISABLE =
      new TaskKey(Pattern.compile("\\s*TRANSFER\\s+DISABLE\\s*"), "TRANSFER DISABLE");

   public final static TaskKey TRANSFER_COMPLETE = new TaskKey(Pattern.compile("\\s*TRANSFER\\s+COMPLETE\\s*"), "TRANSFER COMPLETE");

   public final static TaskKey INITIAL_TASK = new TaskKey(Pattern.compile("\\s*INITIAL\\s+TASK\\s*"), "INITIAL TASK");

   public final static TaskKey STORAGE_TRANSFER = new TaskKey(Pattern.compile("\\s*STORAGE\\s+TRANSFER\\s*"), "STORAGE TRANSFER");

   /**
    * Same patterns as in RemoveFailedTag. DATAFIELD_NAME takes any one-line text into group 1, and
    * SPECIFY_FIELD_TO_MAP captures the parenthesized field name, so "SPECIFY FIELD TO MAP
    * (Volume)" gives "Volume".
    */
   public final static TagValue DATAFIELD_NAME = new TagValue(Pattern.compile("(.+)"), "{dataFieldName}");

   public final static TagValue SPECIFY_FIELD_TO_MAP = new TagValue(Pattern.compile(".* ?SPECIFY FIELD TO MAP ?\\(([^()]+)\\) ?.*"), " SPECIFY FIELD TO MAP  ");

   static {
      TRANSFER_WORKFLOW.addValidWfBldrTaskType(TaskSetType.END, EnumSet.of(TaskType.INPUT_SELECTION, TaskType.PLUGIN));
      // The other keys are allowed on every task type of every task set.
      ATTACH_TRANSFER.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
      TRANSFER_DISABLE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
      TRANSFER_COMPLETE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
      INITIAL_TASK.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
      STORAGE_TRANSFER.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
      // Only TRANSFER_WORKFLOW receives tag values, so the other five keys are matched on their
      // text alone.
      TRANSFER_WORKFLOW.addTagValues(Arrays.asList(SPECIFY_FIELD_TO_MAP, DATAFIELD_NAME));
   }
}
