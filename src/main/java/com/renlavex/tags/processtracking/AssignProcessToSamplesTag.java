/*
 * Declares the Assign Process To Samples tag: its name, category, help text, an HTML documentation
 * page, two linked plugin classes, and one task option that accepts three values. The key and its
 * values are static fields joined in static initializers that run in declaration order at class
 * load, so the addTagValues block must follow the value fields. None of the patterns here use
 * DOTALL, so their .* parts do not cross line breaks.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.AssignProcessToSamplesSelectionList;
import com.renlavex.plugin.workflows.process.AssignProcessToSamplesSubmit;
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

public class AssignProcessToSamplesTag extends AbstractTag {

  public AssignProcessToSamplesTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Assign Process To Samples";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "Assign a process to a subset of attached samples that are not associated with a process at this time. " +
        "Process assignment will be performed by evaluating all Sample records and attempting to automatically select one using a tag value association with this tag. " +
        "If a tag value is not defined, a user will be presented with an option dialog to select an appropriate process for unassigned samples.";

  }

  @Override
  public String getCategory() {
    return "Process Tracking";
  }

  @Override
  public List<String> getPluginNames() {
    // Both names come from compile-time class references, so renaming either plugin class updates
    // these strings.
    return Arrays.asList(AssignProcessToSamplesSubmit.class.getCanonicalName(),
        AssignProcessToSamplesSelectionList.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      // Any exception while loading the HTML resource returns the placeholder text instead of
      // throwing.
      return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/AssignProcessToSamplesTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(ASSIGN_PROCESS_TO_SAMPLES);
  }

  /**
   * The whitespace around and between the words is flexible, so "  ASSIGN  PROCESS TO SAMPLES "
   * matches too, but each word must stay separated by at least one whitespace character.
   */
  public static final TaskKey ASSIGN_PROCESS_TO_SAMPLES =
      new TaskKey(Pattern.compile("\\s*ASSIGN\\s+PROCESS\\s+TO\\s+SAMPLES\\s*"),
          new String[] { "ASSIGN PROCESS TO SAMPLES" });

  static {
    // Allowed in every task set, but only for DATA_COLLECTION and PLUGIN task types.
    ASSIGN_PROCESS_TO_SAMPLES.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
  }

  public static final TagValue USE_MAJORITY_PROCESS = new TagValue(
      Pattern.compile(".*USE\\s+MAJORITY\\s+PROCESS.*"),
      new String[] { "USE MAJORITY PROCESS" }) ;

  /**
   * Group 1 holds the process name inside the brackets. Whitespace after '[' is skipped but
   * trailing whitespace is kept, so "AUTO ASSIGN [ Prep ]" yields "Prep ".
   */
  public static final TagValue AUTO_ASSIGN_PROCESS = new TagValue(
      Pattern.compile(".*AUTO\\s+ASSIGN\\s*\\[\\s*([^\\[\\]]+)\\].*"),
      new String[] { "AUTO ASSIGN [{Process Name}]" }) ;

  public static final TagValue USE_CONSENSUS_PROCESS = new TagValue(
      Pattern.compile(".*USE\\s+CONSENSUS\\s+PROCESS.*"),
      new String[] { "USE CONSENSUS PROCESS" }) ;

  static {
    ASSIGN_PROCESS_TO_SAMPLES.addTagValues(Arrays.asList(AUTO_ASSIGN_PROCESS, USE_CONSENSUS_PROCESS, USE_MAJORITY_PROCESS));
  }

}
