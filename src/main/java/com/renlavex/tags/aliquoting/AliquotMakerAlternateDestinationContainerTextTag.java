/*
 * Declares a tag that renames the destination container itself in the aliquot maker, using a
 * singular and a plural label. A single task key receives one two-part value, and the closing
 * static block attaches it after both fields are set. This class has its own DISPLAY_TEXT
 * instance, separate from the identically named field in the position text tag, though the pattern
 * is the same.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class AliquotMakerAlternateDestinationContainerTextTag extends AbstractTag {

    public AliquotMakerAlternateDestinationContainerTextTag() {
    }

    @Override
    public String getTagName() {
        return "Aliquot Maker Alternate Destination Container Text";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Changes the name of the container things are plated on (Plate by default).";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(RetrieveData.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        String result = "<b>NOT IMPLEMENTED</b>";
        try{
            // The placeholder survives when the resource is absent or unreadable, because the
            // catch discards every exception.
            InputStream documentationStream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/AliquotMakerAlternateDestinationContainerTextTag.html");
            result = FileManager.extractTextFromInputStream(documentationStream);
        }
        catch(Exception ignore){}

        return result;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_TEXT
        );
    }
    
    public static final TaskKey ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_TEXT;
    static {
        // Whitespace-tolerant between words, so line wrapping or double spaces in the task name
        // still fit.
        ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_TEXT = new TaskKey(Pattern.compile("\\s*ALIQUOT\\s+MAKER\\s+ALTERNATE\\s+DESTINATION\\s+CONTAINER\\s+TEXT\\s*"), "ALIQUOT MAKER ALTERNATE DESTINATION CONTAINER TEXT");
        ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_TEXT.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
    
    public static final TagValue DISPLAY_TEXT;
    static { 
        // Same shape as the position text value: "SINGULAR (Plate), PLURAL (Plates)" gives "Plate"
        // and "Plates"; only the plural must be non-empty.
        DISPLAY_TEXT = new TagValue(Pattern.compile("\\s*SINGULAR\\s*\\((.*)\\)\\s*,\\s*PLURAL\\s*\\((.+)\\)\\s*"), "SINGULAR (Plate), PLURAL (Plates)");
    }
    
    static{
        // Depends on running after the two blocks above, since static initializers follow source
        // order.
        ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_TEXT.addTagValues(Arrays.asList(DISPLAY_TEXT));
    }
}
