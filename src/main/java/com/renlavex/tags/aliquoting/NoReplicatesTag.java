/*
 * Describes the tag that stops sample replicates from being created in the aliquoting task. It
 * supplies a name, help text, a category, the owning plugin class and HTML documentation loaded
 * from the classpath. It registers one task key during static initialization. Unlike the other
 * aliquoting tags here, its key is allowed for every task set type and every task type.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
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

public class NoReplicatesTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "No Replicates";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Set the aliquoting GUI task to dis-allow sample replicate creation.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        // The tag is tied to RetrieveData, the same plugin as the other aliquoting GUI tags.
        return Arrays.asList(RetrieveData.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Reading the documentation can fail for any reason. The catch returns the
            // placeholder, so documentation lookups never throw.
            return FileManager.extractTextFromInputStream(
                ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/aliquoting/doc/NoReplicatesTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(NO_REPLICATES);
    }

    /**
     * The pattern is the literal phrase with no flags, so matching is exact and case-sensitive.
     */
    public static final TaskKey NO_REPLICATES = new TaskKey(Pattern.compile("NO REPLICATES"), "NO REPLICATES");
    static {
        // Using ALL for both the task set type and the task type makes this key valid wherever the
        // workflow builder offers it, not only in aliquot sets.
        NO_REPLICATES.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

}
