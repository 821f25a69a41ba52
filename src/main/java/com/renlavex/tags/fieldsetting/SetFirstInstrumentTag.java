/*
 * Declares a field-setting tag linked to the SetFirstInstrumentOnEntry plugin through a single
 * task option key, SET FIRST INSTRUMENT, and supplies the name, category, help text and HTML
 * documentation the builder shows. The key carries no argument. Unlike the other keys shown here,
 * it is registered only for action and plugin task types.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.SetFirstInstrumentOnEntry;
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

public class SetFirstInstrumentTag extends AbstractTag
{
    // -------------------------------------------------------------------------
    // AppMain Methods
    // -------------------------------------------------------------------------

    @Override
    public String getTagName()
    {
        return "Set First Instrument";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag auto populates all instrument fields that are on a current task. " +
                "The fields are expected to have an instrument tag as specified in the " +
                "{@link #INSTRUMENT_TAG} directions. Fields will be populated with the " +
                "first active instrument that is encountered of the specified tag.";
    }

    @Override
    public String getCategory()
    {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(SetFirstInstrumentOnEntry.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            // Any Exception raised while locating or reading this HTML resource is caught below
            // and replaced by fallback markup.
            InputStream stream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/SetFirstInstrumentTag.html");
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
        // SET_FIRST_INSTRUMENT has no capture group, so the task option passes no value along. The
        // edge \s* and inner \s+ let "  SET  FIRST INSTRUMENT " fit as well.
        return Arrays.asList(SET_FIRST_INSTRUMENT);
    }


    // -------------------------------------------------------------------------
    // Valid Values:
    //      SET FIRST INSTRUMENT
    // -------------------------------------------------------------------------
    public static final TaskKey SET_FIRST_INSTRUMENT = new TaskKey(Pattern.compile("\\s*" + "SET\\s+FIRST\\s+INSTRUMENT" + "\\s*"), "SET FIRST INSTRUMENT");

    static
    {
        // The key is limited to ACTION and PLUGIN task types in every task set. The block must
        // remain below the field so that the field is already initialized and referenceable when
        // the block runs.
        SET_FIRST_INSTRUMENT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.PLUGIN));
    }

}
