/*
 * Declares a tag that works through a field tag instead of a task key: it overrides getFieldTags
 * and does not override getTaskOptions. Like the other task view tags, it reports constant
 * metadata, one plugin class, and classpath HTML documentation with a placeholder fallback. The
 * field tag is a static constant, and no task type restriction is applied to it.
 */
package com.renlavex.tags.taskview;

import com.renlavex.plugin.SelectionListOfDataTypeFields;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ShowFieldNamesFromDataTypeFieldTagTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Show Field Names From Data Type Field Tag";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag will populate the selection list with the field names of the specified data type. Field names that are system, hidden, or related record fields will not be shown. ";
    }

    @Override
    public String getCategory() {
        return "Task View";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(
                SelectionListOfDataTypeFields.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        final String resourcePath = "com/renlavex/tags/taskview/doc/ShowFieldNamesFromDataTypeFieldTagTag.html";
        String retVal;
        try {
            // If the HTML resource cannot be read, the exception is caught and placeholder markup
            // is returned.
            retVal = FileManager.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), resourcePath));
        } catch (Exception ex) {
            retVal = "<b>NOT IMPLEMENTED</b>";
        }
        return retVal;
    }

    @Override
    public List<FieldTag> getFieldTags() {
        // Returns the single static field tag; the same instance is shared by every caller.
        return Arrays.asList(SHOW_FIELD_NAMES_FROM_DATA_TYPE_FIELD_TAG);
    }

    /**
     * With DOTALL, the surrounding ".*" may span line breaks, so the comment marker can sit
     * anywhere in a multi-line value. The group captures word characters after the phrase: "<!--
     * SHOW FIELD NAMES FROM DATA TYPE Sample -->" yields "Sample". Because "\s*" allows zero
     * spaces, "TYPESample" is also captured as "Sample".
     */
    public static final FieldTag SHOW_FIELD_NAMES_FROM_DATA_TYPE_FIELD_TAG =
            new FieldTag(
                    Pattern.compile(".*<!-- SHOW FIELD NAMES FROM DATA TYPE\\s*(\\w+)\\s*-->.*", Pattern.DOTALL),
                    Arrays.asList(
                            (short) 10
                    ),
                    new String[]{
                            "<!-- SHOW FIELD NAMES FROM DATA TYPE Sample -->"
                    }
            );

}
