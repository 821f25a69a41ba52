/*
 * Defines a Multiplexing tag that supplies one task option, INDEX_SAMPLES, to the
 * PopulateIndexOnEntry and BarcodePlacer plugins. The key is built once in a static initializer,
 * and a static block then registers a task set type and task type on it. The remaining getters
 * return constants or the classpath HTML documentation, and they keep no instance state.
 */
package com.renlavex.tags.multiplexing;

import com.renlavex.plugin.indexing.BarcodePlacer;
import com.renlavex.plugin.indexing.PopulateIndexOnEntry;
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

public class IndexSamplesTag  extends AbstractTag {

    @Override
    public String getTagName() {
        return "Index Samples";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Displays a button on a task to assign Indexes to Samples. Also, generates \"IndexBarcode\" records for each" +
               " attached Sample and optionally auto-populates Index ID and Index Tag";
    }

    @Override
    public String getCategory() {
        return "Multiplexing";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                PopulateIndexOnEntry.class.getCanonicalName(),
                BarcodePlacer.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Any exception from locating or reading the resource is caught, and the placeholder
            // HTML is returned instead.
            return FileManager.extractTextFromInputStream( ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/IndexSamplesTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // The pattern fully matches INDEX SAMPLES and INDEX SAMPLES WITHOUT AUTO ASSIGN. Because
        // the space and the suffix group are optional separately, it also matches INDEX SAMPLES
        // with a trailing space.
        return Arrays.asList(
                INDEX_SAMPLES
        );
    }


    //
    //  Task Options
    //

    public static final TaskKey INDEX_SAMPLES = new TaskKey(Pattern.compile("INDEX SAMPLES ?(WITHOUT AUTO ASSIGN)?"),
            "INDEX SAMPLES",
            "INDEX SAMPLES WITHOUT AUTO ASSIGN"
    );

    static {
        // Runs once, after INDEX_SAMPLES is assigned, since static initializers run in textual
        // order. Placed above the field declaration, this read would be an illegal forward
        // reference. It passes TaskSetType.INDEX_ASSIGNMENT with a mutable EnumSet holding only
        // TaskType.DATA_COLLECTION.
        INDEX_SAMPLES.addValidWfBldrTaskType(TaskSetType.INDEX_ASSIGNMENT, EnumSet.of(TaskType.DATA_COLLECTION));
    }
}
