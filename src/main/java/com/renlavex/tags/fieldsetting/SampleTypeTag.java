/*
 * Declares a workflow tag that ties four task option keys to the three UpdateSampleType plugin
 * classes, and supplies the name, category, help text and HTML documentation the workflow builder
 * shows for it. The TaskKey constants are built from regular expressions when the class loads. A
 * static block after each of three of them records which task set and task types may carry that
 * key. getTaskOptions returns all four keys, and getPluginNames returns the plugins' canonical
 * class names.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.workflows.UpdateSampleTypeBase;
import com.renlavex.plugin.workflows.UpdateSampleTypeEntry;
import com.renlavex.plugin.workflows.UpdateSampleTypeSubmit;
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

/**
 * Tags related to the UpdateSampleType* plugins.
 * @see com.renlavex.plugin.workflows.UpdateSampleTypeEntry
 * @see com.renlavex.plugin.workflows.UpdateSampleTypeSubmit
 */
public class SampleTypeTag extends AbstractTag
{
    // Defined in tags/fieldsetting/doc/SampleTypeTag.html
    @Override
    public String getTagDocumentation()
    {
        try
        {
            // No Exception from locating or reading this classpath HTML escapes the method,
            // because the catch below turns any such failure into fallback text.
            InputStream stream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/SampleTypeTag.html");
            return FileManager.extractTextFromInputStream(stream);
        }
        catch (Exception ex)
        {
            // Placeholder markup keeps the builder's documentation view filled when the resource
            // is absent or unreadable.
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public String getTagName()
    {
        return "Sample Type";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag will cause attached Sample or PlateWell records' ExemplarSampleType field values to be set to the task option value on task entry. " +
               "This will also work with attached Plate records by retrieving the PlateWell records from the Plates.";
    }

    @Override
    public String getCategory()
    {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames()
    {
        // Arrays.asList gives a fixed-size list in the order written here, so a caller cannot add
        // or remove entries.
        return Arrays.asList(
                UpdateSampleTypeEntry.class.getCanonicalName(),
                UpdateSampleTypeSubmit.class.getCanonicalName(),
                UpdateSampleTypeBase.class.getCanonicalName()
        );
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        // Four keys are offered, but SAMPLE_TYPE_SUBMIT gets no builder task type in the static
        // blocks below.
        return Arrays.asList(SAMPLE_TYPE_ENTRY, SAMPLE_TYPE_SUBMIT, SAMPLE_TYPE, SAMPLE_TYPE_APPEND);
    }

    // Task Keys
    public static final TaskKey SAMPLE_TYPE_ENTRY = new TaskKey(Pattern.compile("SAMPLE TYPE ENTRY"), "SAMPLE TYPE ENTRY");
    /**
     * The pattern allows no extra whitespace, so only the exact text with single spaces fits,
     * unlike SAMPLE_TYPE and SAMPLE_TYPE_APPEND.
     */
    public static final TaskKey SAMPLE_TYPE_SUBMIT = new TaskKey(Pattern.compile("SAMPLE TYPE SUBMIT"), "SAMPLE TYPE SUBMIT");

    static
    {
        // Each static block must stay below its field, because Java runs static initializers in
        // textual order and rejects a forward reference to the field by simple name. This block
        // allows the key in every task set and task type.
        SAMPLE_TYPE_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

    /**
     * The surrounding \s* and the inner \s+ let spacing vary, so "  SAMPLE   TYPE " still fits.
     */
    public static final TaskKey SAMPLE_TYPE = new TaskKey(Pattern.compile("\\s*SAMPLE\\s+TYPE\\s*"), "SAMPLE TYPE");

    static
    {
        SAMPLE_TYPE.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }

    /**
     * Same spacing rules with APPEND as a required third word, so "SAMPLE TYPE  APPEND" fits but
     * "SAMPLE TYPEAPPEND" does not.
     */
    public static final TaskKey SAMPLE_TYPE_APPEND = new TaskKey(Pattern.compile("\\s*SAMPLE\\s+TYPE\\s+APPEND\\s*"), "SAMPLE TYPE APPEND");

    static
    {
        SAMPLE_TYPE_APPEND.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ALL));
    }
}
