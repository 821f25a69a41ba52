/*
 * Declares the Check TAT Progress tag with two task options and one field tag. Both options share
 * the PROGRESS FIELD value object, and only the workflow-level option also takes EXPECTATION. The
 * static initializers that make these links run in textual order at class load, after the fields
 * above them are set. getTaskOptions and getFieldTags return the prepared static objects, and the
 * documentation page is read from the classpath with a placeholder fallback.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.tatprogress.CheckWorkflowTATProgressOnEntry;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CheckTATProgressTag extends AbstractTag {

  public CheckTATProgressTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Check TAT Progress";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "A set of Task Options for evaluating the progress of Samples against expected Turn Around Time";
  }

  @Override
  public String getCategory() { return "Process Tracking"; }

  @Override
  public List<String> getPluginNames() {
    return Arrays.asList(CheckWorkflowTATProgressOnEntry.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      // Any exception, such as a missing resource, returns the placeholder instead of propagating.
      return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
          this.getClass(),
          "com/renlavex/tags/processtracking/doc/CheckTATProgressTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    // Callers get the options in this order: process level first, then workflow level.
    return Arrays.asList(CHECK_PROCESS_LEVEL_TAT_PROGRESS, CHECK_WORKFLOW_LEVEL_TAT_PROGRESS);
  }

  @Override
  public List<FieldTag> getFieldTags() {
    // TAT_PROGRESS_STATUS_FIELD is declared lower in the class, but all static fields are set at
    // class load, before any instance can call this.
    return Arrays.asList(TAT_PROGRESS_STATUS_FIELD);
  }

  /**
   * Task option that checks TAT progress at the process level. Takes a PROGRESS FIELD value.
   */
  public static final TaskKey CHECK_PROCESS_LEVEL_TAT_PROGRESS = new TaskKey(
      Pattern.compile("\\s*CHECK\\s*PROCESS\\s*TAT\\s*PROGRESS\\s*", Pattern.DOTALL),
      new String[]{"CHECK PROCESS TAT PROGRESS"});

  /**
   * Task option that checks TAT progress at the workflow level. Takes PROGRESS FIELD and
   * EXPECTATION values.
   */
  public static final TaskKey CHECK_WORKFLOW_LEVEL_TAT_PROGRESS = new TaskKey(
      Pattern.compile("\\s*CHECK\\s*WORKFLOW\\s*TAT\\s*PROGRESS\\s*", Pattern.DOTALL),
      new String[]{"CHECK WORKFLOW TAT PROGRESS"});

  /**
   * The progress expected at this point, for example a percentage.
   */
  public static final TagValue EXPECTATION =
      new TagValue(Pattern.compile(".*EXPECTATION\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL),
          new String[]{"EXPECTATION [30%]"});

  /**
   * Name of the field that receives the progress status.
   */
  public static final TagValue PROGRESS_FIELD =
      new TagValue(Pattern.compile(".*PROGRESS\\s+FIELD\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL),
          new String[]{"PROGRESS FIELD [TatProgressStatus]", "PROGRESS FIELD [{CustomFieldName}]"});

  static {
    // The same PROGRESS_FIELD instance is registered here and on the workflow option, so changing
    // its pattern or examples affects both options.
    CHECK_PROCESS_LEVEL_TAT_PROGRESS.addTagValues(Arrays.asList(PROGRESS_FIELD));
  }

  static {
    // For "PROGRESS FIELD [TatProgressStatus] EXPECTATION [30%]", the two values capture
    // "TatProgressStatus" and "30%" from their brackets. Each pattern has .* on both sides, so the
    // values can appear in either order.
    CHECK_WORKFLOW_LEVEL_TAT_PROGRESS.addTagValues(Arrays.asList(PROGRESS_FIELD, EXPECTATION));
  }

  /**
   * Field tag marking the field that holds the TAT progress status.
   */
  public static final FieldTag TAT_PROGRESS_STATUS_FIELD = new FieldTag(
      Pattern.compile(".*<!--\\s*TAT\\s+PROGRESS\\s+STATUS\\s*-->.*", Pattern.DOTALL),
      Arrays.asList((short) 13), new String[]{"<!-- TAT PROGRESS STATUS -->"});

}
