/*
 * Declares a field-setting tag bound to the SetCurrentTimeButton plugin. It exposes one FieldTag
 * whose pattern reads a time format and a target field name out of an HTML comment, plus the name,
 * category, help text and HTML documentation the builder shows.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.plugin.datarecord.time.SetCurrentTimeButton;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SetCurrentTimeTag extends AbstractTag
{
    /*
     * AppMain Methods
     */

    @Override
    public String getTagName()
    {
        return "Set Current Time";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "When action button is pressed sets the current time in the specified " +
                "format on the specified field";
    }

    @Override
    public String getCategory()
    {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames()
    {
        // Arrays.asList makes this a fixed-size, single-element list, so no further plugin can be
        // added to it later.
        List<String> plugins = Arrays.asList(
                SetCurrentTimeButton.class.getCanonicalName());

        return plugins;
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            // Any Exception while finding or reading this HTML resource yields the fallback string
            // below instead of propagating.
            InputStream stream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/SetCurrentTimeTag.html");
            return FileManager.extractTextFromInputStream(stream);
        }
        catch (Exception ex)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    /*
     * Setup Methods
     */

    @Override
    public List<FieldTag> getFieldTags()
    {
        // SET_CURRENT_TIME expects text such as "<!-- SET CURRENT TIME (yyyy-MM-dd HH:mm) ON
        // (StartTime) -->", where group 1 takes "yyyy-MM-dd HH:mm" and group 2 takes "StartTime".
        // DOTALL lets the greedy format group span line breaks, and group 2 accepts only word
        // characters, possibly none.
        List<FieldTag> fields = Arrays.asList(SET_CURRENT_TIME);
        return fields;
    }

    /*
     * Field Tags
     */

    public static final FieldTag SET_CURRENT_TIME
            = new FieldTag(Pattern.compile("\\s*" + "<!--" + "\\s*" + "SET" + "\\s+" + "CURRENT" + "\\s+" + "TIME" + "\\s*"
            + "\\((.*)\\)" + "\\s*" + "ON" + "\\s*" + "\\((\\w*)\\)"
            + "\\s*" + "-->" + "\\s*",
            Pattern.DOTALL), Arrays.asList((short) 9), "<!-- SET CURRENT TIME (format) ON (field) -->");

}
