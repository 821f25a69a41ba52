/*
 * Registers the RETURN POINTS STORAGE task option against the same ReturnPointAttach plugin used
 * by ReturnPointsAttachTag. The static block allows the key on action, data-collection and plugin
 * tasks in every task set and attaches one free-form value for attach point IDs. getTaskOptions
 * returns that key.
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

public class ReturnPointsStorageTag extends AbstractTag {
   @Override
   public String getTagName() {
      return "Return Points Storage";
   }

   @Override
   public String getWorkflowBuilderHelpText() {
      return "Allows storage steps to remain active when the other unneeded tasks get disabled.";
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
         return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/ReturnPointsStorageTag.html"));
      } catch (Exception e) {
         return "<b>NOT IMPLEMENTED</b>";
      }
   }

   @Override
   public List<TaskKey> getTaskOptions() {
      return Arrays.asList(RETURN_POINTS_STORAGE);
   }

   public final static TaskKey RETURN_POINTS_STORAGE =
      new TaskKey(Pattern.compile("\\s*RETURN\\s+POINTS\\s+STORAGE\\s*"), "RETURN POINTS STORAGE");
   
   /**
    * The pattern only requires at least one character, so it does not check the comma-separated
    * form in the example: "x" passes just as "AttachPointId1,AttachPointId2" does.
    */
   public final static TagValue ATTACH_POINT_IDS =
      new TagValue(Pattern.compile(".+"), "AttachPointId1,AttachPointId2");

   static {
      // Must stay after the field declarations, as static initialization runs top to bottom.
      RETURN_POINTS_STORAGE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION, TaskType.PLUGIN));
      RETURN_POINTS_STORAGE.addTagValues(Arrays.asList(ATTACH_POINT_IDS));
   }
}
