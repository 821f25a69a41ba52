/*
 * Declares the aliquoting interface mode tag: one task key with two allowed values, view only and
 * move samples within plate only, offered to the aliquot maker data retrieval plugin. The key and
 * each value are built in their own static blocks, and the final block joins them, so it must stay
 * after all three.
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

public class AliquotInterfaceModeTag extends AbstractTag {

    public AliquotInterfaceModeTag() {
    }

    @Override
    public String getTagName() {
        return "Aliquot Interface Mode";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Configure the aliquoting GUI to either allow user interaction or to lock the view down for review only.";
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
        // Returns the placeholder whenever the resource cannot be loaded or read, since every
        // exception is ignored.
        String result = "<b>NOT IMPLEMENTED</b>";
        try{
            InputStream documentationStream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/AliquotInterfaceModeTag.html");
            result = FileManager.extractTextFromInputStream(documentationStream);
        }
        catch(Exception ignore){}

        return result;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                ALIQUOT_INTERFACE_MODE
        );  
    }
    
    public static final TaskKey ALIQUOT_INTERFACE_MODE;
    static {
        // Unlike most keys in this package, this pattern is a literal with single spaces and no
        // whitespace allowance, so "ALIQUOT  INTERFACE MODE" with two spaces does not fit.
        ALIQUOT_INTERFACE_MODE = new TaskKey(Pattern.compile("ALIQUOT INTERFACE MODE"), "ALIQUOT INTERFACE MODE");
        // Registers the key with TaskType.ALL under TaskSetType.ALL, where the other aliquot maker
        // tags restrict theirs to PLUGIN under ALIQUOT.
        ALIQUOT_INTERFACE_MODE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }
    
    public static final TagValue MOVE_SAMPLES_WITHIN_PLATE_ONLY;
    static {
        MOVE_SAMPLES_WITHIN_PLATE_ONLY = new TagValue(Pattern.compile("MOVE SAMPLES WITHIN PLATE ONLY"), "MOVE SAMPLES WITHIN PLATE ONLY");
    }
    
    public static final TagValue VIEW_ONLY;
    static {
        VIEW_ONLY = new TagValue(Pattern.compile("VIEW ONLY"), "VIEW ONLY");
    }
    
    static{
        // Static initializers run in source order, so this block sees both values already built;
        // moved above their blocks, the list would hold null entries. VIEW_ONLY is listed first.
        ALIQUOT_INTERFACE_MODE.addTagValues(Arrays.asList(VIEW_ONLY, MOVE_SAMPLES_WITHIN_PLATE_ONLY));
    }
}
