/*
 * Declares a tag whose task key marks aliquot maker plugin tasks that show extra fields on plate
 * well tooltips. Unlike the other aliquoting tags here, it builds no tag value and overrides no
 * field tag list, so only the key itself is registered. The remaining getters return fixed strings
 * and the data retrieval plugin's canonical name.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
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

public class AliquotMakerCustomTooltipFieldsTag extends AbstractTag {

    public AliquotMakerCustomTooltipFieldsTag() {
    }

    @Override
    public String getTagName() {
        return "Aliquot Maker Custom Tooltip Fields";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Define additional fields to show on the tooltips";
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
            // Any exception from loading or reading the resource leaves the placeholder as the
            // returned text.
            InputStream documentationStream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/AliquotMakerCustomTooltipFieldsTag.html");
            result = FileManager.extractTextFromInputStream(documentationStream);
        }
        catch(Exception ignore){}

        return result;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                SHOW_SPECIFIED_FIELDS_ON_PLATE_WELL_TOOLTIPS
        );
    }

    public static final TaskKey SHOW_SPECIFIED_FIELDS_ON_PLATE_WELL_TOOLTIPS;
    static {
        // Each pair of words may be separated by any run of whitespace, and leading or trailing
        // whitespace is allowed.
        SHOW_SPECIFIED_FIELDS_ON_PLATE_WELL_TOOLTIPS = new TaskKey(Pattern.compile("\\s*SHOW\\s+SPECIFIED\\s+FIELDS\\s+ON\\s+PLATE\\s+WELL\\s+TOOLTIPS\\s*", Pattern.DOTALL), "SHOW SPECIFIED FIELDS ON PLATE WELL TOOLTIPS");
        // Restricted to PLUGIN tasks in the ALIQUOT task set.
        SHOW_SPECIFIED_FIELDS_ON_PLATE_WELL_TOOLTIPS.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
}
