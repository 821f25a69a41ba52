/*
 * Declares a tag that renames the positions on a destination container in the aliquot maker,
 * giving a singular and a plural label. One task key carries one two-part value; both are built in
 * separate static blocks and joined in the last one, which depends on that order. The other
 * getters return fixed strings and the plugin's canonical class name, so moving the plugin class
 * keeps that name current.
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

public class AliquotMakerAlternateDestinationContainerPositionTextTag extends AbstractTag {

    public AliquotMakerAlternateDestinationContainerPositionTextTag() {
    }

    @Override
    public String getTagName() {
        return "Aliquot Maker Alternate Destination Container Position Text";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Changes the name of the elements things are plated on (Well by default).";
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
            InputStream documentationStream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/AliquotMakerAlternateDestinationContainerPositionTextTag.html");
            result = FileManager.extractTextFromInputStream(documentationStream);
        }
        catch(Exception ignore){}

        return result;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_POSITION_TEXT
        );
    }
    
    public static final TaskKey ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_POSITION_TEXT;
    static {
        // Every word boundary accepts one or more whitespace characters, and surrounding
        // whitespace is allowed.
        ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_POSITION_TEXT = new TaskKey(Pattern.compile("\\s*ALIQUOT\\s+MAKER\\s+ALTERNATE\\s+DESTINATION\\s+CONTAINER\\s+POSITION\\s+TEXT\\s*"), "ALIQUOT MAKER ALTERNATE DESTINATION CONTAINER POSITION TEXT");
        ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_POSITION_TEXT.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
    
    public static final TagValue DISPLAY_TEXT;
    static { 
        // The SINGULAR group may be empty but PLURAL needs at least one character: "SINGULAR
        // (Well), PLURAL (Wells)" gives "Well" and "Wells", "SINGULAR (), PLURAL (Wells)" still
        // fits, yet an empty PLURAL does not.
        DISPLAY_TEXT = new TagValue(Pattern.compile("\\s*SINGULAR\\s*\\((.*)\\)\\s*,\\s*PLURAL\\s*\\((.+)\\)\\s*"), "SINGULAR (Well), PLURAL (Wells)");
    }
    
    static{
        // Placed last so both the key and DISPLAY_TEXT are already assigned when the list is
        // built.
        ALIQUOT_MAKER_ALTERNATE_DESTINATION_CONTAINER_POSITION_TEXT.addTagValues(Arrays.asList(DISPLAY_TEXT));
    }
}
