/*
 * Declares the tag that maps the UPLOAD DOCUMENTS FOR task key to the
 * UploadDocumentForDataTypeToolbar plugin, with a name, category, help text and documentation. The
 * key has no separate tag values. The target data type is written into the key text itself and
 * captured by its pattern, and a static block registers the key for the ALL task set and ALL task
 * type.
 */
package com.renlavex.tags.attachmentrecords;

import com.renlavex.plugin.workflows.attachment.UploadDocumentForDataTypeToolbar;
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

public class UploadDocumentsforDataTypeTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "Upload Documents for DataType";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Displays a toolbar button the task allowing a user to upload documents for the specified data "
             + "type.";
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
                UploadDocumentForDataTypeToolbar.class.getCanonicalName()});
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(
                    getClass(), "com/renlavex/tags/attachmentrecords/doc/UploadDocumentsforDataTypeTag.html"));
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
                UPLOAD_DOCUMENTS_FOR_DATA_TYPE});
    }

    /**
     * DOTALL lets the surrounding .* span line breaks, and \\s* allows zero spaces, so
     * "UPLOADDOCUMENTSFORRequest" also matches. Group 1 takes the letters and digits after FOR:
     * "UPLOAD DOCUMENTS FOR Request" gives "Request", and "FOR Sample_2" gives "Sample" because
     * the underscore ends the group.
     */
    public static final TaskKey UPLOAD_DOCUMENTS_FOR_DATA_TYPE =
            new TaskKey(Pattern.compile(".*UPLOAD\\s*DOCUMENTS\\s*FOR\\s*([a-zA-Z0-9]+).*",
                        Pattern.DOTALL), new String[] {"UPLOAD DOCUMENTS FOR {Data Type}",
                                                       "UPLOAD DOCUMENTS FOR Request"});
    /**
     * This block must come after the field it configures, because static initializers run top to
     * bottom.
     */
    static
    {
        UPLOAD_DOCUMENTS_FOR_DATA_TYPE.addValidWfBldrTaskType(TaskSetType.ALL,
                          EnumSet.of(TaskType.ALL));
    }

}
