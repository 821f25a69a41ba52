/*
 * Defines a Multiplexing tag that offers one task option to the PopulateIndexOnEntry and
 * BarcodePlacer plugins. The getters return constants or read an HTML page from the classpath, and
 * the option is a static TaskKey built once when the class initializes. IndexSamplesTag builds a
 * key with the same pattern and texts, but this class registers no task type on its key.
 */
package com.renlavex.tags.multiplexing;

import com.renlavex.plugin.indexing.BarcodePlacer;
import com.renlavex.plugin.indexing.PopulateIndexOnEntry;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class IndexSampleOptionTag  extends AbstractTag {

    @Override
    public String getTagName() {
        return "Index Sample Option";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Indexing constant";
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
            // A failure of any kind while reading the HTML turns into the bold placeholder string.
            return FileManager.extractTextFromInputStream( ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/IndexSampleOptionTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // Its pattern accepts INDEX SAMPLES and INDEX SAMPLES WITHOUT AUTO ASSIGN. Because the
        // space and the suffix are optional independently, it also fully matches INDEX SAMPLES
        // followed by a trailing space, and INDEX SAMPLESWITHOUT AUTO ASSIGN.
        return Arrays.asList(
                INDEX_SAMPLE_OPTION
        );
    }


    //
    //  Task Options
    //

    public static final TaskKey INDEX_SAMPLE_OPTION = new TaskKey(Pattern.compile("INDEX SAMPLES ?(WITHOUT AUTO ASSIGN)?"),
            "INDEX SAMPLES",
            "INDEX SAMPLES WITHOUT AUTO ASSIGN"
    );
}
