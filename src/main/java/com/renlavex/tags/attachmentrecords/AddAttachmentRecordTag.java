/*
 * Declares a workflow tag that ties the ADD ATTACHMENT DATA RECORD task key to the
 * AddAttachmentRecordsTaskButton plugin and gives it a name, category, help text and HTML
 * documentation. The key and its two tag values are static constants. The static blocks run top to
 * bottom, each after the fields it uses exist: the first limits the key to data-collection and
 * plugin task types, and the second attaches the DATATYPE and COPY PARENT FIELDS values.
 * getTaskOptions and getPluginNames return these as fixed-size lists.
 */
package com.renlavex.tags.attachmentrecords;

import com.renlavex.plugin.workflows.AddAttachmentRecordsTaskButton;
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

/**
 * The tag that activates the com.renlavex.plugin.workflows.AddAttachmentRecordsTaskButton plugin.
 */
public class AddAttachmentRecordTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Add Attachment Record";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This tag adds a button to the active task form where you can attach one file at a time "
             + "to the current data record the active task is viewing";
    }

    @Override
    public String getCategory()
    {
        return "Attachment Records";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(new String[] {
                AddAttachmentRecordsTaskButton.class.getCanonicalName()});
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            // Loads the HTML help from the classpath. If opening or reading it throws for any
            // reason, such as a missing resource, the method returns the bold NOT IMPLEMENTED
            // placeholder and does not throw.
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(), "com/renlavex/tags/attachmentrecords/doc/AddAttachmentRecordTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(new TaskKey[] {ADD_ATTACHMENT_RECORD});
    }

    /**
     * Spacing is flexible around and between the words, so "  ADD   ATTACHMENT DATA RECORD "
     * matches. The words must include DATA RECORD, which the tag name does not use.
     */
    public static final TaskKey ADD_ATTACHMENT_RECORD =
            new TaskKey(Pattern.compile("\\s*ADD\\s+ATTACHMENT\\s+DATA\\s+RECORD\\s*"),
                        "ADD ATTACHMENT DATA RECORD");
    static
    {
        ADD_ATTACHMENT_RECORD.addValidWfBldrTaskType(TaskSetType.ALL,
                            EnumSet.of(TaskType.DATA_COLLECTION, TaskType.PLUGIN));
    }

    /**
     * Represents the data type name in which attachments should be saved.
     */
    public static final TagValue DATATYPE_NAME = new TagValue(
            Pattern.compile(".*DATATYPE\\s*\\[([^\\[\\]]+)\\].*"),
                            "DATATYPE [Attachment]",
                            "DATATYPE [Picture]",
                            "DATATYPE [DatatypeName]");

    /**
     * Value indicating whether to copy fields from the parent record to
     * the Attachment record.
     */
    public static final TagValue COPY_PARENT_FIELDS =
            new TagValue(Pattern.compile(".*COPY\\s+PARENT\\s+FIELDS.*"),
                                         "COPY PARENT FIELDS");
    /**
     * This block must follow both TagValue fields, since static initializers run in textual order
     * and an earlier block would add nulls. DATATYPE_NAME captures the text inside square
     * brackets, which may not itself contain brackets: "DATATYPE [Picture]" gives "Picture".
     * COPY_PARENT_FIELDS is a flag with no capture group.
     */
    static
    {
        ADD_ATTACHMENT_RECORD.addTagValues(Arrays.asList(
                new TagValue[] {DATATYPE_NAME, COPY_PARENT_FIELDS}));
    }
}
