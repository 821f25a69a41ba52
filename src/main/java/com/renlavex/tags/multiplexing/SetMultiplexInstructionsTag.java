/*
 * Defines a Multiplexing tag that gives the SetMultiplexInstructionsEntry plugin one task option,
 * SET_MULTIPLEX_INSTRUCTIONS. The key is built when the class initializes, and a static block then
 * registers the ALL task set type and the ALL task type on it. The other getters return constants
 * or the classpath HTML documentation, and they keep no state between calls.
 */
package com.renlavex.tags.multiplexing;

import com.renlavex.plugin.indexing.SetMultiplexInstructionsEntry;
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

public class SetMultiplexInstructionsTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Set Multiplex Instructions";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Populates the Multiplex Instructions field for attached records based on the Illumina Next Gen Config for the Sample.";
    }

    @Override
    public String getCategory()
    {
        return "Multiplexing";
    }

    @Override
    public List<String> getPluginNames()
    {
        // A fixed-size, single-element list holding the plugin's dotted, fully qualified class
        // name.
        return Arrays.asList(
                SetMultiplexInstructionsEntry.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            // If locating or reading the HTML throws anything, the catch below returns the
            // placeholder instead.
            return FileManager
                    .extractTextFromInputStream(
                            ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/SetMultiplexInstructionsTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        // The key's pattern is plain text with literal spaces, so the only string it fully matches
        // is SET MULTIPLEX INSTRUCTIONS, the same text given as its one option.
        return Arrays.asList(
                SET_MULTIPLEX_INSTRUCTIONS
        );
    }


    //
    //  Task Options
    //

    public static final TaskKey SET_MULTIPLEX_INSTRUCTIONS = new TaskKey(Pattern.compile("SET MULTIPLEX INSTRUCTIONS"),
            "SET MULTIPLEX INSTRUCTIONS"
    );

    /**
     * Runs once at class initialization, after SET_MULTIPLEX_INSTRUCTIONS is assigned above,
     * because static initializers run in textual order.
     */
    static
    {
        // Passes TaskSetType.ALL with a set holding only TaskType.ALL, whereas IndexSamplesTag
        // passes INDEX_ASSIGNMENT and DATA_COLLECTION.
        SET_MULTIPLEX_INSTRUCTIONS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }
}
