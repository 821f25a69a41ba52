/*
 * Declares the tag that links the ADD PROTOCOL EXCEPTION task key to the
 * AddProtocolExceptionButton plugin and describes it for the workflow builder. The key uses a
 * fixed-text pattern and has no tag values. A static block registers it for the ALL task set and
 * ALL task type right after it is created.
 */
package com.renlavex.tags.experimentsandprotocols;

import com.renlavex.plugin.workflows.process.AddProtocolExceptionButton;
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

/**
 * The tag that activates the AddProtocolExceptionButton plugin.
 */
public class AddProtocolExceptionTag extends AbstractTag
{

    @Override
    public String getTagName()
    {
        return "Add Protocol Exception";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Used to indicate a workflow task should display an Add Protocol Exception button.";
    }

    @Override
    public String getCategory()
    {
        return "Experiments and Protocols";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(new String[]
                                     {
                AddProtocolExceptionButton.class.getCanonicalName()
                                     });
    }

    @Override
    public String getTagDocumentation()
    {
        // desc starts empty but is reassigned on both paths. On success it holds the loaded HTML;
        // if any exception is thrown while loading, it holds the placeholder.
        String desc = "";
        try
        {
            desc = FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(), "com/renlavex/tags/experimentsandprotocols/doc/AddProtocolExceptionTag.html"));
        }
        catch (Exception e)
        {
            desc = "<b>NOT IMPLEMENTED</b>";
        }

        return desc;
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        // Returns a fixed-size list with the single key.
        return Arrays.asList(new TaskKey[]
                                     {
                ADD_PROTOCOL_EXCEPTION
                                     });
    }

    /**
     * The pattern has no \\s, so each pair of words must be separated by exactly one space. "ADD
     * PROTOCOL EXCEPTION", with two spaces, does not match.
     */
    public static final TaskKey ADD_PROTOCOL_EXCEPTION =
            new TaskKey(Pattern.compile("ADD PROTOCOL EXCEPTION"),
                        "ADD PROTOCOL EXCEPTION");
    static
    {
        ADD_PROTOCOL_EXCEPTION.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }
}
