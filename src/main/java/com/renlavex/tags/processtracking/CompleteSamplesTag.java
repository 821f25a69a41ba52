/*
 * Declares the Complete Samples tag, which links two plugin classes to one task option that takes
 * no values. The option's allowed workflow-builder task types are set in a static initializer,
 * which runs at class load after the COMPLETE_SAMPLES field above it is built. Everything the
 * overrides return is fixed text, that single static key, or a classpath HTML page.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.CloseIfCompleted;
import com.renlavex.plugin.workflows.process.WorkflowComplete;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class CompleteSamplesTag extends AbstractTag {

  public CompleteSamplesTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Complete Samples";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "This tag is used to end process tracking for a workflow on submit. Samples, plates, or plate wells can be attached to the task. By default, the plugin will operate "
        +"on any of these that it finds attached. If one of these data types is specified in the task option's value, then the plugin will be directed to only operate on attached "
        +"records that match that type. The plugin will update the samples' or wells' statuses, their assigned processes, and any other affected samples' or plate wells' statuses.";
  }

  @Override
  public String getCategory() {
    return "Process Tracking";
  }

  @Override
  public List<String> getPluginNames() {
    // The names come from compile-time class references, so renaming or moving either plugin
    // updates these strings.
    return Arrays.asList(CloseIfCompleted.class.getCanonicalName(), WorkflowComplete.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      // Any failure while reading the page returns the placeholder text.
      return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/CompleteSamplesTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(COMPLETE_SAMPLES);
  }

  /**
   * Task option that ends process tracking for the attached records on submit.
   */
  public static final TaskKey COMPLETE_SAMPLES = new TaskKey(Pattern.compile("\\s*COMPLETE\\s+SAMPLES\\s*"),
      new String[]{"COMPLETE SAMPLES"});

  static {
    // Limited to END task sets with INFORMATION or PLUGIN task types. The key's pattern allows
    // surrounding whitespace, including line breaks, because \s matches them.
    COMPLETE_SAMPLES.addValidWfBldrTaskType(TaskSetType.END, EnumSet.of(TaskType.INFORMATION, TaskType.PLUGIN));
  }

}
