/*
 * Declares the tag that lets a task edit the experiment's protocols, naming the
 * EditProtocolsButton and EditProtocolsTaskSubmit plugins for one task key. The key is limited to
 * data-collection tasks in the GATHER_DATA task set, rather than the ALL set that the other tags
 * here use. One tag value, attached in the final static block, supplies the protocol data type
 * name.
 */
package com.renlavex.tags.experimentsandprotocols;

import com.renlavex.plugin.workflows.protocols.EditProtocolsButton;
import com.renlavex.plugin.workflows.protocols.EditProtocolsTaskSubmit;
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

public class EnableEditingOfSampleLevelDetailsButtonTag extends AbstractTag
{

    @Override
    public String getTagName()
    {
        return "Enable Editing Of Sample Level Details Button";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag is used to denote that the user can edit the protocols of the experiment.";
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
                EditProtocolsButton.class.getCanonicalName(),
                EditProtocolsTaskSubmit.class.getCanonicalName()});
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(), "com/renlavex/tags/experimentsandprotocols/doc/EnableEditingOfSampleLevelDetailsButtonTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(new TaskKey[] {
                ENABLE_EDITING_OF_SAMPLE_LEVEL_DETAILS_BUTTON
                                     });
    }

    /**
     * The seven words must appear in order with at least one whitespace character between each
     * pair; leading and trailing whitespace is allowed.
     */
    public static final TaskKey ENABLE_EDITING_OF_SAMPLE_LEVEL_DETAILS_BUTTON =
            new TaskKey(Pattern.compile("\\s*ENABLE\\s+EDITING\\s+OF\\s+SAMPLE\\s+LEVEL\\s+DETAILS\\s+BUTTON\\s*",
                                        Pattern.DOTALL),
                        "ENABLE EDITING OF SAMPLE LEVEL DETAILS BUTTON");
    static
    {
        // Registers the key only for GATHER_DATA and DATA_COLLECTION, the narrowest registration
        // in these tags.
        ENABLE_EDITING_OF_SAMPLE_LEVEL_DETAILS_BUTTON.addValidWfBldrTaskType(TaskSetType.GATHER_DATA,
                                                           EnumSet.of(TaskType.DATA_COLLECTION));
    }

    /*
     * Name of the protocol data type, given in parentheses or square brackets
     */
    public static final TagValue PROTOCOL_DATATYPE_NAME =
            new TagValue(Pattern.compile(".*PROTOCOL\\s*(?:DATA)?\\s*(?:TYPE)?\\s*(?:NAME)?\\s*(?:\\(|\\[)(.+)(?:\\)|\\]).*",
                                         Pattern.DOTALL),
                         "PROTOCOL DATA TYPE NAME [{Data Type Name}]",
                         "PROTOCOL DATA TYPE NAME [DnaExtractionProtocol1]");
    /**
     * PROTOCOL_DATATYPE_NAME makes DATA, TYPE and NAME optional, so "PROTOCOL (Foo)" gives "Foo"
     * and "PROTOCOL DATA TYPE NAME [DnaExtractionProtocol1]" gives "DnaExtractionProtocol1".
     * Because (.+) is greedy and DOTALL is on, the capture runs to the last closing bracket in the
     * text: "PROTOCOL [A] (B)" captures "A] (B".
     */
    static
    {
        ENABLE_EDITING_OF_SAMPLE_LEVEL_DETAILS_BUTTON.addTagValues(
                Arrays.asList(new TagValue[] {PROTOCOL_DATATYPE_NAME}));
    }
}
