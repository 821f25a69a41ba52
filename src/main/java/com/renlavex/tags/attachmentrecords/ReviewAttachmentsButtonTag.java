/*
 * Declares the REVIEW ATTACHMENTS BUTTON tag, which maps one task key to the
 * ReviewAttachmentsViewerButton plugin and supplies its name, category, help text and
 * documentation. A static block attaches the single DataTypeName tag value to the key once both
 * constants exist.
 */
package com.renlavex.tags.attachmentrecords;

import com.renlavex.plugin.workflows.ReviewAttachmentsViewerButton;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ReviewAttachmentsButtonTag extends AbstractTag
{

    @Override
    public String getTagName()
    {
        return "Review Attachments Button";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "This adds a button to view the attachments of a specific type.";
    }

    @Override
    public String getCategory()
    {
        return "Task Attachments";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(new String[] {
                ReviewAttachmentsViewerButton.class.getCanonicalName()});
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            // If loading or reading the HTML throws any exception, the method returns the NOT
            // IMPLEMENTED placeholder instead of failing.
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(), "com/renlavex/tags/taskattachments/doc/ReviewAttachmentsButtonTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(new TaskKey[] {
                REVIEW_ATTACHMENTS_BUTTON_KEY});
    }

    /**
     * Leading and trailing whitespace is optional, but the three words need at least one
     * whitespace character between each pair.
     */
    public static final TaskKey REVIEW_ATTACHMENTS_BUTTON_KEY =
            new TaskKey(Pattern.compile("\\s*REVIEW\\s+ATTACHMENTS\\s+BUTTON\\s*"),
                                        "REVIEW ATTACHMENTS BUTTON");
    /**
     * The pattern is the literal text DataTypeName and has no capture group. It matches only those
     * exact characters, so an actual type name written in its place does not match.
     */
    public static final TagValue REVIEW_ATTACHMENTS_BUTTON_VALUE =
            new TagValue(Pattern.compile("DataTypeName"), "DataTypeName");

    static
    {
        REVIEW_ATTACHMENTS_BUTTON_KEY.addTagValues(Arrays.asList(
                new TagValue[] {REVIEW_ATTACHMENTS_BUTTON_VALUE}));
    }
}
