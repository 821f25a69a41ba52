/*
 * Declares the Create Batch With Samples tag, which links one plugin class to a keyword offered in
 * two places: a workflow task option and a notebook experiment entry key constructed with the
 * string "Table". Neither carries tag values. The task option's allowed task types are set in a
 * static initializer that runs at class load after the key is built. The entry key is built after
 * that, still before any instance method can return it.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.CreateBatchWithSamples;
import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.NotebookExperimentEntryKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.TaskKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.NotebookExperimentEntryKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;
import com.renlavex.sapio.commons.io.ResourceLoader;
import com.renlavex.sapio.commons.io.file.FileUtil;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class CreateBatchWithSamplesTag extends AbstractTag {

  public CreateBatchWithSamplesTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Create Batch With Samples";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "This tag invokes a plugin that runs on submit MIDDLE in the plugin order.  This "
        +"plugin creates a batch containing the attached samples and adds the batch "
        +"under the experiment of the workflow.";
  }

  @Override
  public String getCategory() {
    return "Process Tracking";
  }

  @Override
  public List<String> getPluginNames() {
    // The name comes from a compile-time class reference, so renaming the plugin class updates it.
    return Arrays.asList(CreateBatchWithSamples.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      // Any exception while reading the page returns the placeholder text.
      return FileUtil.extractTextFromInputStream(ResourceLoader.getResourceStream(
          this.getClass(),
          "com/renlavex/tags/processtracking/doc/CreateBatchWithSamplesTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(CREATE_BATCH_WITH_SAMPLES);
  }

  @Override
  public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey() {
    // Returns the entry key, which shares the task option's pattern but is a separate object.
    return Arrays.asList(CREATE_BATCH_WITH_SAMPLES_ELN);
  }

  /**
   * CREATE BATCH WITH SAMPLES
   */
  public static final TaskKey CREATE_BATCH_WITH_SAMPLES = new TaskKeyImpl(
      Pattern.compile("\\s*CREATE\\s+BATCH\\s+WITH\\s+SAMPLES\\s*", Pattern.DOTALL),
      new String[] { "CREATE BATCH WITH SAMPLES" });

  static {
    // Allowed in any task set, but only for DATA_COLLECTION and PLUGIN task types.
    CREATE_BATCH_WITH_SAMPLES.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
  }

  /**
   * Whitespace around and between the words, including line breaks, is tolerated because \s
   * matches them. The words themselves must appear in this order and separated.
   */
  public static final NotebookExperimentEntryKey CREATE_BATCH_WITH_SAMPLES_ELN = new NotebookExperimentEntryKeyImpl(
      "Table", Pattern.compile("\\s*CREATE\\s+BATCH\\s+WITH\\s+SAMPLES\\s*", Pattern.DOTALL), true,
      new String[] { "CREATE BATCH WITH SAMPLES" });
}
