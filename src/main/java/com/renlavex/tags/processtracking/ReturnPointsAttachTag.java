/*
 * Maps two task options, RETURN POINTS ATTACH LATER and RETURN POINT ATTACH, onto the
 * ReturnPointAttach plugin. The static block allows both keys on action, data-collection and
 * plugin tasks in every task set. It gives both the same two values: an attach point ID and a data
 * type for protocol creation. getTaskOptions returns the keys in that order, and the remaining
 * methods return fixed text or the HTML documentation with a placeholder fallback.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.attach.ReturnPointAttach;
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

public class ReturnPointsAttachTag extends AbstractTag {

   @Override
   public String getTagName() {
      return "Return Points Attach";
   }

   @Override
   public String getWorkflowBuilderHelpText() {
      return "This tag activates these actions: " +
         "1. If a workflow is canceled it checks to see that the \\\"POINT OF NO RETURN\\\" task option with value \\\"PASSED\\\" is found in the list of active tasks " +
         "2.  If it was not found or it does not have value PASSED, the tag runs and " +
         "a. Gathers all the samples in the canceled workflow. " +
         "b. Get the sample and reset it's status and the status of it's assigned processes back to before the workflow canceled was ran";
   }

   @Override
   public String getCategory() {
      return "Process Tracking";
   }

   @Override
   public List<String> getPluginNames() {
      return Arrays.asList(ReturnPointAttach.class.getCanonicalName());
   }

   @Override
   public String getTagDocumentation() {
      try {
         return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/ReturnPointsAttachTag.html"));
      } catch (Exception e) {
         return "<b>NOT IMPLEMENTED</b>";
      }
   }

   @Override
   public List<TaskKey> getTaskOptions() {
      return Arrays.asList(RETURN_POINTS_ATTACH_LATER, RETURN_POINT_ATTACH);
   }

   public final static TaskKey RETURN_POINTS_ATTACH_LATER =
      new TaskKey(Pattern.compile("\\s*RETURN\\s+POINTS\\s+ATTACH\\s+LATER\\s*"), "RETURN POINTS ATTACH LATER");


   /**
    * POINT must be followed by whitespace here, so "RETURN POINTS ATTACH LATER" fits only the
    * LATER key and never this shorter one.
    */
   public final static TaskKey RETURN_POINT_ATTACH =
      new TaskKey(Pattern.compile("\\s*RETURN\\s+POINT\\s+ATTACH\\s*"), "RETURN POINT ATTACH");

   /**
    * Group 1 is the ID: it must start with a letter or digit and continue with word characters.
    * "ATTACH POINT ID (Lib_2)" gives "Lib_2", while "(_x)" or "(a-b)" fails.
    */
   public final static TagValue RETURN_POINT_ATTACH_ATTACH_POINT_ID =
      new TagValue(Pattern.compile(".*ATTACH POINT ID \\(([a-zA-Z0-9][\\w]*)\\).*"), "ATTACH POINT ID (VALUE)");

   /**
    * Group 1 takes a name that starts with a letter, and the greedy \w* keeps the whole word, so
    * "CREATE PROTOCOLS OF TYPE Protocol2 now" gives "Protocol2".
    */
   public final static TagValue RETURN_POINT_ATTACH_CREATE_PROTOCOLS =
   new TagValue(Pattern.compile(".*CREATE PROTOCOLS OF TYPE ([a-zA-Z]\\w*).*"), "CREATE PROTOCOLS OF TYPE DATATYPENAME");

   static {
      RETURN_POINTS_ATTACH_LATER.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION, TaskType.PLUGIN));
      RETURN_POINT_ATTACH.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION, TaskType.PLUGIN));
      RETURN_POINTS_ATTACH_LATER.addTagValues(Arrays.asList(RETURN_POINT_ATTACH_ATTACH_POINT_ID, RETURN_POINT_ATTACH_CREATE_PROTOCOLS));
      RETURN_POINT_ATTACH.addTagValues(Arrays.asList(RETURN_POINT_ATTACH_ATTACH_POINT_ID, RETURN_POINT_ATTACH_CREATE_PROTOCOLS));
   }
}
