/*
 * Declares the Map To Protocols tag, which links the MAP TO PROTOCOLS task key to the
 * MapToProtocolsSubmit plugin. The key text may name a data type inline, and the key is allowed
 * for action, data-collection and plugin tasks. Two tag values follow: one picks a field named in
 * parentheses, and the other takes any non-empty text as a data field name.
 */
package com.renlavex.tags.experimentsandprotocols;

import com.renlavex.plugin.workflows.MapToProtocolsSubmit;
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

public class MapToProtocolsTag extends AbstractTag
{

    @Override
    public String getTagName()
    {
        return "Map To Protocols";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag indicates that all fields within a current task will be "
             + "matched against fields on the protocol records "
             + "attached to the current task.";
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
                MapToProtocolsSubmit.class.getCanonicalName()});
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(), "com/renlavex/tags/experimentsandprotocols/doc/MapToProtocolsTag.html"));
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
                MAP_TO_PROTOCOLS});
    }

    /*
     * Optionally followed by WITH DATA TYPE NAME (name)
     */
    public static final TaskKey MAP_TO_PROTOCOLS =
            new TaskKey(Pattern.compile("MAP TO PROTOCOLS(?: (WITH DATA TYPE NAME) ?\\(([^()]+)\\))?"),
                        "MAP TO PROTOCOLS");
    /**
     * In the key pattern the WITH DATA TYPE NAME suffix is optional. "MAP TO PROTOCOLS WITH DATA
     * TYPE NAME (DnaProtocol)" puts the phrase in group 1 and "DnaProtocol" in group 2; plain "MAP
     * TO PROTOCOLS" leaves both groups null. Spacing is fixed at single spaces, except that the
     * space before the parenthesis is optional.
     */
    static
    {
        MAP_TO_PROTOCOLS.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION,
                                                                            TaskType.PLUGIN));
    }

    /*
     * Matches a data field name
     */
    public static final TagValue DATAFIELD_NAME =
            new TagValue(Pattern.compile("(.+)"), "{dataFieldName}");

    /**
     * Captures the text inside parentheses, which may not itself contain parentheses: "SPECIFY
     * FIELD TO MAP (Volume)" gives "Volume". Without DOTALL, the .* cannot cross a line break.
     */
    public static final TagValue SPECIFY_FIELD_TO_MAP =
            new TagValue(Pattern.compile(".* ?SPECIFY FIELD TO MAP ?\\(([^()]+)\\) ?.*"),
                         " SPECIFY FIELD TO MAP  ");

    /**
     * DATAFIELD_NAME's (.+) matches any non-empty text up to a line break and captures all of it,
     * so "Concentration" gives "Concentration". It also matches a SPECIFY FIELD TO MAP line, which
     * comes first in this list.
     */
    static
    {
        MAP_TO_PROTOCOLS.addTagValues(Arrays.asList(new TagValue[] {SPECIFY_FIELD_TO_MAP, DATAFIELD_NAME}));
    }
}
