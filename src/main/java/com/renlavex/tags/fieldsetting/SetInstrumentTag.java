/*
 * Declares a field-setting tag that ties the SET INSTRUMENT task option key to the
 * SetInstrumentOnEntry plugin, and supplies the builder's name, category, help text and HTML
 * documentation. Unlike the other keys in this package, this key's pattern captures an argument,
 * the instrument type. The help text says this type is matched against the instrument tag on the
 * fields to fill.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.instruments.SetInstrumentOnEntry;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class SetInstrumentTag extends AbstractTag
{
    // -------------------------------------------------------------------------
    // AppMain methods
    // -------------------------------------------------------------------------

    @Override
    public String getTagName()
    {
        return "Set Instrument";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag  auto-populates fields marked with an instrument tag that has an Instrument Type value that matches the Instrument Type of this task option key.";
    }

    @Override
    public String getCategory()
    {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(SetInstrumentOnEntry.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            // A failure to locate or read this HTML shows up as the fallback string below instead
            // of an exception.
            InputStream stream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/SetInstrumentTag.html");
            return FileManager.extractTextFromInputStream(stream);
        }
        catch (Exception ex)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    // -------------------------------------------------------------------------
    // Setup Methods
    // -------------------------------------------------------------------------
    @Override
    public List<TaskKey> getTaskOptions()
    {
        // SET_INSTRUMENT is anchored and exact about the words: "SET INSTRUMENT Centrifuge" gives
        // group 1 "Centrifuge", while a bare "SET INSTRUMENT" fails because (.+) needs a space and
        // at least one character after it. Extra spaces before the type end up inside group 1.
        return Arrays.asList(SET_INSTRUMENT);
    }


    // -------------------------------------------------------------------------
    // Desc
    //      Set the instrument of a particular type field
    //
    // Valid Values: SET INSTRUMENT {instrument type}
    // -------------------------------------------------------------------------
    public static final TaskKey SET_INSTRUMENT = new TaskKey(Pattern.compile("^SET INSTRUMENT (.+)$"), "SET INSTRUMENT");

    static
    {
        // Allowed in every task set and task type. The block must stay below the field declaration
        // because static initializers run in textual order.
        SET_INSTRUMENT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

}
