/*
 * Declares a tag for the pool maker sample-retrieval plugin. It exposes one task option key,
 * POOL_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES, which accepts the optional value
 * REMOVE_UNPOOLED_SAMPLES. The static block links that value to the key and depends on both fields
 * being initialized first. Documentation is loaded from a bundled HTML resource, with a
 * placeholder returned on any failure.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.poolmaker.PoolMakerRetrieveSamplesPlugin;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class PoolMakerNotRequiredToAssignAllSamplesTag extends AbstractTag {
  @Override
  public String getTagName() {
    return "Pool Maker Not Required To Assign All Samples";
  }

  @Override
  public String getWorkflowBuilderHelpText() {
    return "Allow the user to submit the task without having to assign all samples in the Aliquot Maker";
  }

  @Override
  public String getCategory() {
    return "Aliquoting";
  }

  @Override
  public List<String> getPluginNames() {
    // The plugin is named by its canonical class name, so renaming or moving that class changes
    // this string.
    return Arrays.asList(PoolMakerRetrieveSamplesPlugin.class.getCanonicalName());
  }

  @Override
  public String getTagDocumentation() {
    try {
      return FileManager.extractTextFromInputStream(
              ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/PoolMakerNotRequiredToAssignAllSamplesTag.html"));
    } catch (Exception e) {
      return "<b>NOT IMPLEMENTED</b>";
    }
  }

  @Override
  public List<TaskKey> getTaskOptions() {
    return Arrays.asList(POOL_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES);
  }

  /**
   * The pattern has no DOTALL, so the surrounding .* cannot cross line breaks, and each word must
   * be separated by exactly one space; "POOL MAKER  NOT REQUIRED..." with a double space would not
   * match.
   */
  public static final TaskKey POOL_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES =
          new TaskKey(
                  Pattern.compile(".*POOL MAKER NOT REQUIRED TO ASSIGN ALL SAMPLES.*"),
                  new String[]{
                          "POOL MAKER NOT REQUIRED TO ASSIGN ALL SAMPLES"
                  });

  /**
   * This value uses the same single-space, single-line rule as its key.
   */
  public static final TagValue REMOVE_UNPOOLED_SAMPLES =
          new TagValue(
                  Pattern.compile(".*REMOVE UNPOOLED SAMPLES.*"),
                  new String[]{
                          "REMOVE UNPOOLED SAMPLES"
                  });

  static {
    // Static initializers run in textual order, so both fields are already assigned when this
    // block attaches the value to the key.
    POOL_MAKER_NOT_REQUIRED_TO_ASSIGN_ALL_SAMPLES.addTagValues(
            Arrays.asList(REMOVE_UNPOOLED_SAMPLES));
  }

}
