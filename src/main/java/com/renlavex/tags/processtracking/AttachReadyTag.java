/*
 * Describes a workflow-builder tag named "Attach Ready" in the Process Tracking category and ties
 * it to the AttachReady plugin class. It exposes one task key and loads its HTML documentation
 * from a bundled resource.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.attach.AttachReady;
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

public class AttachReadyTag extends AbstractTag {

  @Override
  public String getTagName() {
    return "Attach Ready";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "This tag is used to query for records that have a status of \\\"Ready for -\\\" the active workflow's workflow name and attach them to the task on entry. The records queried for will be ones that match the data type of the task. This is mainly useful for selecting samples, plates, or plate wells in the beginning of a process tracked workflow that does not use batching.";
  }

  @Override
  public String getCategory() {
    return "Process Tracking";
  }

  @Override
  public List<String> getPluginNames() {
    // The canonical name is the fully qualified class name, so it only matches while AttachReady
    // keeps its package and name.
    return Arrays.asList(AttachReady.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      // Any exception while locating or reading the HTML resource, including a missing file, falls
      // through to the fallback markup.
      return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(),
          "com/renlavex/tags/processtracking/doc/AttachReadyTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(ATTACH_READY);
  }

  /**
   * The compiled pattern matches the literal text "ATTACH READY" without any flags.
   */
  public static final TaskKey ATTACH_READY = new TaskKey(Pattern.compile("ATTACH READY"), "ATTACH READY");
  static {
    // Static initializers run in textual order, so the key exists here; this registers it for
    // every task set type and task type.
    ATTACH_READY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
  }

}
