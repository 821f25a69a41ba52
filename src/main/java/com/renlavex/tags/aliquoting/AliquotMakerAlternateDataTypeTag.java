/*
 * Declares a tag that points the aliquot maker data retrieval plugin at another data type, named
 * together with the field that identifies its records. One task key accepts one composite value,
 * and the last static block attaches that value once both objects exist.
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

public class AliquotMakerAlternateDataTypeTag extends AbstractTag {

    public AliquotMakerAlternateDataTypeTag() {
    }

    @Override
    public String getTagName() {
        return "Aliquot Maker Alternate Data Type";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Changes the Data Type used in Aliquoting";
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
            InputStream documentationStream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/AliquotMakerAlternateDataTypeTag.html");
            result = FileManager.extractTextFromInputStream(documentationStream);
        }
        catch(Exception ignore){}

        return result;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                ALIQUOT_MAKER_ALTERNATE_DATA_TYPE
        );
    }
    
    public static final TaskKey ALIQUOT_MAKER_ALTERNATE_DATA_TYPE;
    static {
        // Tolerates extra whitespace between and around the words, so "ALIQUOT MAKER  ALTERNATE
        // DATA TYPE" still fits.
        ALIQUOT_MAKER_ALTERNATE_DATA_TYPE = new TaskKey(Pattern.compile("\\s*ALIQUOT\\s+MAKER\\s+ALTERNATE\\s+DATA\\s+TYPE\\s*"), "ALIQUOT MAKER ALTERNATE DATA TYPE");
        // Offered only for PLUGIN tasks within the ALIQUOT task set.
        ALIQUOT_MAKER_ALTERNATE_DATA_TYPE.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
    
    public static final TagValue ALTERNATE_DATA_TYPE;
    static {
        // Group 1 is the data type and must be non-empty, group 2 the identifying field and may be
        // empty: "DATA TYPE(Sample), IDENTIFYING FIELD(SampleId)" gives "Sample" and "SampleId".
        // Without DOTALL neither value can span a line break.
        ALTERNATE_DATA_TYPE = new TagValue(Pattern.compile("\\s*DATA\\s+TYPE\\s*\\((.+)\\)\\s*,\\s*IDENTIFYING\\s+FIELD\\s*\\((.*)\\)\\s*"), "DATA TYPE(Sample), IDENTIFYING FIELD(SampleId)");
    }
    
    static{
        // Must follow the two blocks above, because static blocks run top to bottom and either
        // field would still be null earlier.
        ALIQUOT_MAKER_ALTERNATE_DATA_TYPE.addTagValues(Arrays.asList(ALTERNATE_DATA_TYPE));
    }
}
