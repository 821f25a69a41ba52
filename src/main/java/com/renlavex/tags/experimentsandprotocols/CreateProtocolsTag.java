/*
 * Declares the Create Protocols tag, which offers two task keys, CREATE PROTOCOLS ENTRY and CREATE
 * PROTOCOLS SUBMIT, and names the CreateProtocolsOnSubmit and CreateProtocolsOnEntry plugins. Both
 * keys are limited to data-collection tasks in the ALL task set. Four tag values are shared
 * constants. The last static block attaches the data type, as-children and copy-sample-fields
 * values to both keys, and the include-failed-samples value to the entry key only.
 */
package com.renlavex.tags.experimentsandprotocols;

import com.renlavex.plugin.workflows.CreateProtocolsOnEntry;
import com.renlavex.plugin.workflows.CreateProtocolsOnSubmit;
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

/**
 * The tag that activates the CreateProtocolsOnEntry and CreateProtocolsOnSubmit plugins
 */
public class CreateProtocolsTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Create Protocols";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag indicates that protocols "
             + "should be created for the samples or plate wells attached to the task on submit. "
             + "This includes plate wells "
             + "that are children of plates that are currently attached to the task.";
    }

    @Override
    public String getCategory()
    {
        return "Experiments and Protocols";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(new String[] {
                CreateProtocolsOnSubmit.class.getCanonicalName(),
                CreateProtocolsOnEntry.class.getCanonicalName()});
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(), "com/renlavex/tags/experimentsandprotocols/doc/CreateProtocolsTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        // Both keys are offered, entry first, as separate options a task can carry.
        return Arrays.asList(new TaskKey[] {
                CREATE_PROTOCOLS_ON_ENTRY,
                CREATE_PROTOCOLS_ON_SUBMIT
        });
    }

    /**
     * One or more whitespace characters separate the words, and edge whitespace is optional, so "
     * CREATE  PROTOCOLS ENTRY " matches.
     */
    public static final TaskKey CREATE_PROTOCOLS_ON_ENTRY =
            new TaskKey(Pattern.compile("\\s*CREATE\\s+PROTOCOLS\\s+ENTRY\\s*",
                                        Pattern.DOTALL), "CREATE PROTOCOLS ENTRY");
    static
    {
        CREATE_PROTOCOLS_ON_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL,
                EnumSet.of(TaskType.DATA_COLLECTION));
    }

    /**
     * Built the same way as the entry key, differing only in the word SUBMIT.
     */
    public static final TaskKey CREATE_PROTOCOLS_ON_SUBMIT =
            new TaskKey(Pattern.compile("\\s*CREATE\\s+PROTOCOLS\\s+SUBMIT\\s*",
                                        Pattern.DOTALL), "CREATE PROTOCOLS SUBMIT");
    static
    {
        CREATE_PROTOCOLS_ON_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL,
                EnumSet.of(TaskType.DATA_COLLECTION));
    }

    /**
     * The .* on both sides lets the phrase appear anywhere in the value text. The optional spaces
     * let the padded example text match as well.
     */
    public static final TagValue INCLUDE_FAILED_SAMPLES =
            new TagValue(Pattern.compile(".* ?INCLUDE FAILED SAMPLES ?.*",
                                         Pattern.DOTALL), " INCLUDE FAILED SAMPLES ");
    /**
     * Group 1 captures the word characters that follow PROTOCOL DATA TYPE. "PROTOCOL DATA TYPE
     * DnaProtocol1 AS CHILDREN" gives "DnaProtocol1", because \\w+ stops at the space. In the
     * example text, w stands for that name.
     */
    public static final TagValue PROTOCOL_DATA_TYPE =
            new TagValue(Pattern.compile(".* ?PROTOCOL DATA TYPE (\\w+) ?.*",
                                         Pattern.DOTALL), " PROTOCOL DATA TYPE w ");
    public static final TagValue PROTOCOLS_COPY_SAMPLE_FIELDS =
            new TagValue(Pattern.compile(".* ?COPY SAMPLE FIELDS ?.*",
                                         Pattern.DOTALL), " COPY SAMPLE FIELDS ");
    public static final TagValue PROTOCOLS_AS_CHILDREN =
            new TagValue(Pattern.compile(".* ?AS CHILDREN ?.*",
                                         Pattern.DOTALL), " AS CHILDREN ");
    /**
     * This block must follow all four TagValue fields; static initializers run top to bottom, so
     * an earlier block would add null entries.
     */
    static
    {
        CREATE_PROTOCOLS_ON_ENTRY.addTagValues(
                Arrays.asList(new TagValue[] {PROTOCOL_DATA_TYPE, PROTOCOLS_AS_CHILDREN,
                    PROTOCOLS_COPY_SAMPLE_FIELDS, INCLUDE_FAILED_SAMPLES}));
        CREATE_PROTOCOLS_ON_SUBMIT.addTagValues(
                Arrays.asList(new TagValue[] {PROTOCOL_DATA_TYPE, PROTOCOLS_AS_CHILDREN,
                    PROTOCOLS_COPY_SAMPLE_FIELDS}));
    }
}
