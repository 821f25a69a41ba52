/*
 * Declares a tag naming the data field that the aliquot maker links to its Scan window. A single
 * task key takes one value holding a field name, and the last static block attaches it once both
 * fields are built.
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

public class AliquotMakerScanFieldTag extends AbstractTag {

    public AliquotMakerScanFieldTag() {
    }

    @Override
    public String getTagName() {
        return "Aliquot Maker Scan Field";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Define the field name to be linked to the Scan window in the aliquoting GUI.";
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
            InputStream documentationStream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/AliquotMakerScanFieldTag.html");
            result = FileManager.extractTextFromInputStream(documentationStream);
        }
        catch(Exception ignore){}

        return result;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                ALIQUOT_MAKER_SCAN_FIELD
        );
    }
    
    public static final TaskKey ALIQUOT_MAKER_SCAN_FIELD;
    static {
        // Exact literal with single spaces, so spacing in the task text must match.
        ALIQUOT_MAKER_SCAN_FIELD = new TaskKey(Pattern.compile("ALIQUOT MAKER SCAN FIELD"), "ALIQUOT MAKER SCAN FIELD");
        ALIQUOT_MAKER_SCAN_FIELD.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
    
    public static final TagValue FIELD_NAME;
    static {
        // Captures one run of letters, digits or underscores with optional whitespace around it: "
        // SampleId " gives "SampleId", while a name containing a space or hyphen does not fit the
        // pattern as a whole.
        FIELD_NAME = new TagValue(Pattern.compile("\\s*(\\w+)\\s*"), "{Data Field Name}", "SampleId", "OtherSampleId");
    }
    
    static{
        // Kept after the FIELD_NAME block, since static initializers run in source order and the
        // field is null before it.
        ALIQUOT_MAKER_SCAN_FIELD.addTagValues(Arrays.asList(FIELD_NAME));
    }
}
