/*
 * Declares the Aliquot Tracking tag for the workflow builder: a fixed name, category and help
 * text, one linked plugin class, an HTML documentation page, and one task option that accepts
 * three values. The option and its values are static fields joined in static initializers. Those
 * initializers run in textual order when the class loads, so each one must stay below the fields
 * it reads. getTaskOptions hands callers that single prepared key.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.AliquotTracking;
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

public class AliquotTrackingTag extends AbstractTag {

  public AliquotTrackingTag() {
    super();
  }

  @Override
  public String getTagName() {
    return "Aliquot Tracking";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "This tag is used to map sample statuses down from samples or wells to their child aliquot samples or wells on submit. The aliquot samples, plate wells, or plates "
        +"are expected to be attached to the task. Statuses will be mapped down, and assigned processes will be updated.";
  }

  @Override
  public String getCategory() {
    return "Process Tracking";
  }

  @Override
  public List<String> getPluginNames() {
    // The canonical name comes from a compile-time class reference, so renaming or moving the
    // plugin class keeps this string in step.
    return Arrays.asList(AliquotTracking.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      // Reads the HTML page from the classpath. Any exception on the way, such as a missing
      // resource or a read failure, returns the NOT IMPLEMENTED placeholder instead of
      // propagating.
      return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/AliquotTrackingTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(ALIQUOT_TRACKING);
  }

  /**
   * Task option that maps sample statuses down to the attached aliquots on submit.
   */
  public static final TaskKey ALIQUOT_TRACKING =
      new TaskKey(Pattern.compile("ALIQUOT TRACKING", Pattern.DOTALL),
          new String[] { "ALIQUOT TRACKING" });

  static {
    ALIQUOT_TRACKING.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
  }

  public static final TagValue SKIP_PLATES_CHILD_SAMPLES = new TagValue(Pattern.compile(".*SKIP PLATES CHILD SAMPLES.*",Pattern.DOTALL), new String[] { "SKIP PLATES CHILD SAMPLES" }) ;

  /**
   * Every part of this pattern is optional, so it also matches an empty value. For "SPLIT
   * PROCESSES RETURN POINT (Prep)", group 1 is "SPLIT PROCESSES", group 2 is "RETURN POINT (Prep)"
   * and group 3 is "Prep". Exactly one space must come before the parenthesis.
   */
  public static final TagValue ALIQUOT_TRACKING_VALUE = new TagValue(Pattern.compile("\\s*(SPLIT\\s+PROCESSES)? ?(RETURN\\s+POINT(?: \\((.+)\\))?)?\\s*",
      Pattern.DOTALL), new String[] { ("RETURN POINT"), ("SPLIT PROCESSES"), ("SPLIT PROCESSES RETURN POINT") });

  /**
   * Group 1 takes the bracket contents, for example "Sample, PlateWell" from "DATA TYPE [Sample,
   * PlateWell]". NAME and S are optional, and brackets cannot nest.
   */
  public static final TagValue DATA_TYPE_NAME =
      new TagValue(Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL),
          new String[] { "DATA TYPE [{Data Type Name}]", "DATA TYPE [Sample]", "DATA TYPE [Sample, PlateWell]" });

  static {
    ALIQUOT_TRACKING.addTagValues(Arrays.asList(ALIQUOT_TRACKING_VALUE, SKIP_PLATES_CHILD_SAMPLES, DATA_TYPE_NAME));
  }
  
}
