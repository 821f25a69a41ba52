/*
 * Declares the Complete Workflow tag: one value-less task option limited to END task sets, two
 * linked plugin classes, a fixed name, category and help text, and a classpath HTML documentation
 * page. The static initializer that restricts task types runs at class load, after
 * COMPLETE_WORKFLOW is constructed.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.CompleteWorkflow;
import com.renlavex.plugin.workflows.process.CloseIfCompleted;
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

public class CompleteWorkflowTag extends AbstractTag {

  public CompleteWorkflowTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Complete Workflow";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "This tag causes the active workflow to become Completed. This is accomplished by simply changing the status of "
        +"every active task in the workflow to COMPLETE. Doing this will not actually exit the workflow though. So the workflow "
        +"will remain open with all tasks marked complete unless some other plugin, like the one run by CLOSE WORKFLOW, causes "
        +"the workflow to exit.";
  }

  @Override
  public String getCategory() {
    return "Process Tracking";
  }

  @Override
  public List<String> getPluginNames() {
    // CloseIfCompleted is also linked by CompleteSamplesTag, so both tags share that plugin class.
    return Arrays.asList(CompleteWorkflow.class.getCanonicalName(), CloseIfCompleted.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      // Any exception while loading the resource returns the placeholder instead of throwing.
      return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/CompleteWorkflowTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(COMPLETE_WORKFLOW);
  }

  /**
   * COMPLETE WORKFLOW
   */
  public static final TaskKey COMPLETE_WORKFLOW =
      new TaskKey(Pattern.compile("\\s*COMPLETE\\s+WORKFLOW\\s*", Pattern.DOTALL),
          new String[] { "COMPLETE WORKFLOW" });

  static {
    // Uses the same restriction as CompleteSamplesTag: END task sets with INFORMATION or PLUGIN
    // tasks only.
    COMPLETE_WORKFLOW.addValidWfBldrTaskType(TaskSetType.END, EnumSet.of(TaskType.INFORMATION, TaskType.PLUGIN));
  }

}
