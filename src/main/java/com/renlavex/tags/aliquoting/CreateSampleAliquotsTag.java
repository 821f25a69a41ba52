/*
 * Declares a tag tying two aliquot-creation plugins to workflow tasks, with one key for running on
 * task entry and one for running on submit. Both keys accept the same field-assignment value,
 * shared by reference through the last static block. Both are registered with ALL for the task set
 * and the task type, rather than being limited to aliquot plugin tasks.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.plugin.workflows.createaliquots.CreateSampleAliquotsEntry;
import com.renlavex.plugin.workflows.createaliquots.CreateSampleAliquotsSubmit;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class CreateSampleAliquotsTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Create Sample Aliquots";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Basic implementation of aliquot creation that creates child Sample records for each source Sample";
    }

    @Override
    public String getCategory()
    {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(CreateSampleAliquotsEntry.class.getCanonicalName(), CreateSampleAliquotsSubmit.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(ResourceLoader
                    .getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/CreateSampleAliquotsTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(CREATE_SAMPLE_ALIQUOTS_ON_ENTRY, CREATE_SAMPLE_ALIQUOT_ON_SUBMIT);
    }

    /**
     * Exact uppercase phrase with no \s* slack, so spacing and case have to match literally.
     */
    public static final TaskKey CREATE_SAMPLE_ALIQUOTS_ON_ENTRY = new TaskKey(
            Pattern.compile("CREATE SAMPLE ALIQUOTS ON ENTRY"),
            new String[] {
                    "CREATE SAMPLE ALIQUOTS ON ENTRY",
            });
    static
    {
        CREATE_SAMPLE_ALIQUOTS_ON_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }
    
    public static final TaskKey CREATE_SAMPLE_ALIQUOT_ON_SUBMIT = new TaskKey(
                Pattern.compile("CREATE SAMPLE ALIQUOTS ON SUBMIT"),
                new String[] { 
                    "CREATE SAMPLE ALIQUOTS ON SUBMIT", 
               });                             
    static {
        // Same ALL registration as the entry key, so the two keys differ only in their pattern
        // text and the plugin that serves them.
        CREATE_SAMPLE_ALIQUOT_ON_SUBMIT.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }
    
    /**
     * Each repetition reads one Name=Value pair. The lazy value stops at the next ';' through the
     * lookahead, and that ';' is required, so "Volume=30" without it does not match. For
     * "Volume=30;" group 1 is "Volume" and group 2 is "30"; with several pairs, Java keeps only
     * the last repetition's captures in groups 1 and 2.
     */
    public static final TagValue SET_FIELDS_VALUE = new TagValue(
            Pattern.compile("\\s*(?:(\\w+)\\s*=\\s*(.+?(?=;));)+"),
            new String[] {
                    "{FieldName}={Value};",
                    "Volume=30;",
                    "ExemplarSampleType=DNA;",
                    "ExemplarSampleType=DNA; ExemplarSampleStatus=Ready for - {Workflow Name};",
            });
    static
    {
        // The same TagValue instance is attached to both keys, so any change to it affects entry
        // and submit alike.
        CREATE_SAMPLE_ALIQUOTS_ON_ENTRY.addTagValues(Arrays.asList(SET_FIELDS_VALUE));
        CREATE_SAMPLE_ALIQUOT_ON_SUBMIT.addTagValues(Arrays.asList(SET_FIELDS_VALUE));
    }
}
