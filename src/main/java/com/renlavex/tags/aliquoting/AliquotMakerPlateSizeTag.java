/*
 * Declares a tag that sets the row and column counts for new plates, used by both the data
 * retrieval plugin and the plate size saving plugin. One task key takes two values, each capturing
 * a digit string, and the final static block attaches them after all three fields exist.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.AliquotMakerSavePlateSize;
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

public class AliquotMakerPlateSizeTag extends AbstractTag {

    public AliquotMakerPlateSizeTag() {
    }

    @Override
    public String getTagName() {
        return "Aliquot Maker Plate Size";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Define the number of rows and columns for a new plate.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        // Lists both plugins by canonical class name, so the tag is reported for each of them.
        return Arrays.asList(RetrieveData.class.getCanonicalName(), AliquotMakerSavePlateSize.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        String result = "<b>NOT IMPLEMENTED</b>";
        try{
            InputStream documentationStream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/AliquotMakerPlateSizeTag.html");
            result = FileManager.extractTextFromInputStream(documentationStream);
        }
        catch(Exception ignore){}

        return result;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                ALIQUOT_MAKER_PLATE_SIZE
        );
    }

    public static final TaskKey ALIQUOT_MAKER_PLATE_SIZE;
    static {
        // A plain literal with single spaces; extra whitespace between the words does not fit.
        ALIQUOT_MAKER_PLATE_SIZE = new TaskKey(Pattern.compile("ALIQUOT MAKER PLATE SIZE"), "ALIQUOT MAKER PLATE SIZE");
        ALIQUOT_MAKER_PLATE_SIZE.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
 
    public static final TagValue NUMBER_OF_ROWS;
    static {
        // Group 1 holds digits only: "ROWS (8)" gives "8", "ROW(8)" also fits, while "ROWS (8.5)"
        // or "ROWS (eight)" do not. The greedy leading .* means that with two ROWS entries on one
        // line the last one is captured.
        NUMBER_OF_ROWS   = new TagValue(Pattern.compile(".*ROW(?:S)?\\s*\\(([\\d]+)\\).*"),  "ROWS ({Number of Rows})", "ROWS (8)");
    }
    public static final TagValue NUMBER_OF_COLUMNS;
    static {
        // Accepts COL, COLS, COLUMN and COLUMNS before the parentheses; "COLUMNS (12)" gives "12".
        // Without DOTALL the .* parts stop at line breaks.
        NUMBER_OF_COLUMNS   = new TagValue(Pattern.compile(".*COL(?:UMN)?(?:S)?\\s*\\(([\\d]+)\\).*"),  "COLUMNS ({Number of Columns})", "COLUMNS (12)");
    }
    
    static{
        // Runs after both value blocks, in list order rows then columns.
        ALIQUOT_MAKER_PLATE_SIZE.addTagValues(Arrays.asList(NUMBER_OF_ROWS, NUMBER_OF_COLUMNS));
    }
}
