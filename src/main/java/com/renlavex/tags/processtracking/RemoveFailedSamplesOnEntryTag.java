/*
 * Binds the REMOVE FAILED SAMPLES ON ENTRY task option to the RemoveFailedSamplesOnEntry plugin,
 * under fixed name, category and help text. The key and its two values are built as static fields.
 * The static block then allows the key on every task type and attaches SAMPLE and PLATEWELL, so
 * the key getTaskOptions returns is already set up.
 */
package com.renlavex.tags.processtracking;

import com.renlavex.plugin.workflows.process.RemoveFailedSamplesOnEntry;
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

public class RemoveFailedSamplesOnEntryTag extends AbstractTag {
   @Override
   public String getTagName() {
      return "Remove Failed Samples On Entry";
   }

   @Override
   public String getWorkflowBuilderHelpText() {
      return "Will remove Samples and PlateWells that have failed QC on entry to the task";
   }

   @Override
   public String getCategory() {
      return "Process Tracking";
   }

   @Override
   public List<String> getPluginNames() {
      return Arrays.asList(RemoveFailedSamplesOnEntry.class.getCanonicalName());
   }

   @Override
   public String getTagDocumentation() {
      try {
         // Any exception while loading or reading the HTML resource yields the placeholder markup,
         // so callers get a string rather than an error.
         return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/processtracking/doc/RemoveFailedSamplesOnEntryTag.html"));
      } catch (Exception e) {
         return "<b>NOT IMPLEMENTED</b>";
      }
   }

   @Override
   public List<TaskKey> getTaskOptions() {
      return Arrays.asList(REMOVE_FAILED_SAMPLES_ON_ENTRY);
   }

   /**
    * Whitespace around and between the words may vary, so " REMOVE  FAILED SAMPLES ON ENTRY" fits.
    * The words must be upper case, since no case flag is set.
    */
   public final static TaskKey REMOVE_FAILED_SAMPLES_ON_ENTRY =
      new TaskKey(Pattern.compile("\\s*REMOVE\\s+FAILED\\s+SAMPLES\\s+ON\\s+ENTRY\\s*"),
         "REMOVE FAILED SAMPLES ON ENTRY");

   public final static TagValue PLATEWELL =
      new TagValue(Pattern.compile("PLATEWELL"),
         "PLATEWELL");

   public final static TagValue SAMPLE =
      new TagValue(Pattern.compile("SAMPLE"),
         "SAMPLE");


   static {
      // Static initializers run in source order, so this block must stay below the field
      // declarations or it would see null keys.
      REMOVE_FAILED_SAMPLES_ON_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
      REMOVE_FAILED_SAMPLES_ON_ENTRY.addTagValues(Arrays.asList(SAMPLE, PLATEWELL));
   }

}
