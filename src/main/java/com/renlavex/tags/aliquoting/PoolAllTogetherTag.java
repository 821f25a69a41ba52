/*
 * Describes the tag that presets pooling so that every attached sample goes into one pool. It
 * supplies a name, help text, a category, HTML documentation from the classpath and a single task
 * key. Unlike the other aliquoting tags, it names PoolAllTogetherEntry as its plugin. Its key is
 * also allowed for data-collection tasks as well as plugin tasks in aliquot task sets.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.poolmaker.PoolAllTogetherEntry;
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

public class PoolAllTogetherTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Pool All Together";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Preset the pooling step by sending all attached Sample records to a single pool.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        // This is the only tag in the aliquoting category here that points at the poolmaker plugin
        // rather than at RetrieveData.
        return Arrays.asList(PoolAllTogetherEntry.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Any exception while loading the HTML file results in the placeholder text instead of
            // an error.
            return FileManager.extractTextFromInputStream(
                ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/aliquoting/doc/PoolAllTogetherTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(POOL_ALL_TOGETHER);
    }

    /**
     * The key text and its pattern are the same literal phrase, with no metacharacters, so it
     * matches exactly that text.
     */
    public static final TaskKey POOL_ALL_TOGETHER = new TaskKey(Pattern.compile("POOL ALL TOGETHER"),
        "POOL ALL TOGETHER");

    static {
        // Static initialization runs in source order, so the key already exists here. It is
        // allowed for two task types, data collection and plugin, within aliquot task sets.
        POOL_ALL_TOGETHER.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.DATA_COLLECTION,
            TaskType.PLUGIN));
    }

}
