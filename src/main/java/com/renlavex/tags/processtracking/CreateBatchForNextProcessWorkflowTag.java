/*
 * Declares the Create Batch For Next Process Workflow tag against a different tag library than the
 * sibling tags that use sapioutils, building its keys and values through the Impl classes. It
 * exposes the same keyword both as a workflow task option and as a notebook experiment key. Two
 * values are attached only to the task option. Static initializers run in textual order at class
 * load, so the addTagValues block must stay below the two value fields. Documentation is read from
 * the classpath, with a placeholder on any failure.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.CreateBatchOnSubmit;
import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.NotebookExperimentKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.TagValueImpl;
import com.renlavex.sapio.commons.exemplar.tag.TaskKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;
import com.renlavex.sapio.commons.io.ResourceLoader;
import com.renlavex.sapio.commons.io.file.FileUtil;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class CreateBatchForNextProcessWorkflowTag extends AbstractTag {

  public CreateBatchForNextProcessWorkflowTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Create Batch For Next Process Workflow";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "This tag runs on submit of a task and gathers all samples and plate wells "
        + "attached to current active task and creates a Batch record with a Batch Workflow of the "
        + "next process workflow those samples are assigned to. It is given a unique Batch Id and "
        + "it sets the Batch name to either the StorageUnitId of the Storage Unit those samples are "
        + "stored or to the Plate Id if the task option value \\\"PlateWell\\\" is  associated with "
        + "the task option.";
  }

  @Override
  public String getCategory() {
    return "Process Tracking";
  }

  @Override
  public List<String> getPluginNames() {
    // The name comes from a compile-time class reference, so moving the plugin class keeps it in
    // step.
    return Arrays.asList(CreateBatchOnSubmit.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      // Any exception, such as a missing resource, returns the NOT IMPLEMENTED placeholder.
      return FileUtil.extractTextFromInputStream(ResourceLoader.getResourceStream(
          this.getClass(),
          "com/renlavex/tags/processtracking/doc/CreateBatchForNextProcessWorkflowTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW);
  }
  
  @Override
  public List<NotebookExperimentKey> getNotebookExperimentKey() {
    // Returns the notebook key. It has the same pattern as the task option, but it is a separate
    // object with no tag values attached.
    return Arrays.asList(CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW_FOR_ELN);
  }

  /**
   * CREATE BATCH FOR NEXT PROCESS WORKFLOW
   */
  public static final TaskKey CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW = new TaskKeyImpl(
      Pattern.compile("\\s*CREATE\\s+BATCH\\s+FOR\\s+NEXT\\s+PROCESS\\s+WORKFLOW\\s*", Pattern.DOTALL),
      new String[] { "CREATE BATCH FOR NEXT PROCESS WORKFLOW" });

  static {
    // EnumSet.of(TaskType.ALL) passes a single enum constant, and the option is restricted to END
    // task sets.
    CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW.addValidWfBldrTaskType(TaskSetType.END, EnumSet.of(TaskType.ALL));
  }

  /**
   * Built with the same keyword pattern as the task option. The false argument differs from the
   * true that CreateBatchWithSamplesTag passes to its entry key.
   */
  public static final NotebookExperimentKey CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW_FOR_ELN = new NotebookExperimentKeyImpl(
      Pattern.compile("\\s*CREATE\\s+BATCH\\s+FOR\\s+NEXT\\s+PROCESS\\s+WORKFLOW\\s*", Pattern.DOTALL),
      false, new String[] { "CREATE BATCH FOR NEXT PROCESS WORKFLOW" });

  /**
  * When creating a batch, check if attached samples are already in an existent
  * batch and if so then use that batch instead of creating a new batch.
  */
  public static final TagValue USE_EXISTING_BATCH_IF_AVAILABLE = new TagValueImpl(
      Pattern.compile(".*USE\\s+EXISTING\\s+BATCH\\s+IF\\s+AVAILABLE.*", Pattern.DOTALL),
      new String[] { "USEsEXISTINGsBATCHsIFsAVAILABLE" });
  
  /**
  * Group the batches of records based on the unique values of the given field and create a single 
  * batch for each unique value.
  */
  public static final TagValue GROUP_RECORDS_BY_FIELD = new TagValueImpl(
      Pattern.compile(".*GROUP RECORDS BY FIELD:\\s*([a-zA-Z0-9]+)\\(\\s*([a-zA-Z0-9,\\s]+)\\s*\\).*", Pattern.DOTALL),
      new String[] { "GROUP RECORDS BY FIELD:sazAZ09sazAZ09,ss" });

  static {
    // Only the task option receives these values. GROUP_RECORDS_BY_FIELD needs single literal
    // spaces between its keywords and a name of letters and digits directly followed by a
    // parenthesised list. For example, "GROUP RECORDS BY FIELD: Lab(A, B)" gives group 1 "Lab" and
    // group 2 "A, B".
    CREATE_BATCH_FOR_NEXT_PROCESS_WORKFLOW.addTagValues(Arrays.asList(GROUP_RECORDS_BY_FIELD, USE_EXISTING_BATCH_IF_AVAILABLE));
  }
  

}
