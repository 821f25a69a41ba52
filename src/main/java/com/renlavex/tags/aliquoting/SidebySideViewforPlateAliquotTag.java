/*
 * Describes the tag that turns on a side-by-side aliquoting view, with the source container on the
 * left and the destination container on the right. It supplies a name, help text, a category, the
 * owning plugin class and HTML documentation loaded from the classpath. Static initialization
 * creates one task key and limits it to plugin tasks in aliquot task sets, and getTaskOptions
 * returns that key.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.aliquotmaker.RetrieveData;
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

public class SidebySideViewforPlateAliquotTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Side by Side View for Plate Aliquot";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Show a side by side view where the left panel corresponds to a source container viewer while the right " +
            "view corresponds to the destination container (assigning) view.";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        // The tag is bound to the RetrieveData plugin. The list returned has a fixed size and
        // holds only that plugin's canonical name.
        return Arrays.asList(RetrieveData.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        try {
            // The resource path matches this class's simple name. Any failure to find or read the
            // file falls through to the placeholder string.
            return FileManager.extractTextFromInputStream(
                ResourceLoader.getResourceStream(this.getClass(),
                    "com/renlavex/tags/aliquoting/doc/SidebySideViewforPlateAliquotTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        // The key's name speaks of a source plate view, not a side-by-side view. Workflow authors
        // therefore type that phrase, not the tag name.
        return Arrays.asList(ENABLE_ALIQUOT_MAKER_SOURCE_PLATE_VIEW);
    }

    /**
     * The pattern has no flags and no metacharacters, so only this exact upper-case text matches.
     */
    public static final TaskKey ENABLE_ALIQUOT_MAKER_SOURCE_PLATE_VIEW = new TaskKey(Pattern.compile(
        "ENABLE ALIQUOT MAKER SOURCE PLATE VIEW"), "ENABLE ALIQUOT MAKER SOURCE PLATE VIEW");
    static {
        // Must stay below the field declaration, since the key has to be assigned before this
        // call. It makes the key valid only for plugin tasks in aliquot task sets.
        ENABLE_ALIQUOT_MAKER_SOURCE_PLATE_VIEW.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType
            .PLUGIN));
    }

}
