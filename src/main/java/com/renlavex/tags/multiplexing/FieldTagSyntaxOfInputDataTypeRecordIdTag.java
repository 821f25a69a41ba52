/*
 * Defines a Multiplexing tag that links the RetrieveData and SaveData plugins to one field tag
 * keyed on the literal marker <!--INPUTDATATYPERECORDID-->. Each getter returns a fixed value,
 * reads an HTML page from the classpath, or wraps the static field tag in a list. No instance
 * state is kept, so the calls can come in any order and can repeat.
 */
package com.renlavex.tags.multiplexing;

import com.renlavex.plugin.workflows.indexmaker.RetrieveData;
import com.renlavex.plugin.workflows.indexmaker.SaveData;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FieldTagSyntaxOfInputDataTypeRecordIdTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Field Tag Syntax Of Input Data Type Record Id";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag goes on a data field tag area (on the output data type) and is used to identify the input data type's record id for pooling changes.";
    }

    @Override
    public String getCategory() {
        return "Multiplexing";
    }

    @Override
    public List<String> getPluginNames() {
        // Arrays.asList gives a fixed-size list, so adding or removing plugin names on the result
        // throws UnsupportedOperationException.
        return Arrays.asList(
                RetrieveData.class.getCanonicalName(),
                SaveData.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            // Any exception while locating or reading the classpath HTML, including runtime ones,
            // lands in the catch and yields the bold placeholder instead of propagating.
            return FileManager.extractTextFromInputStream( ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/FieldTagSyntaxOfInputDataTypeRecordIdTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<FieldTag> getFieldTags() {
        return Arrays.asList(
                INPUT_DATA_TYPE_RECORD_ID_FIELD_TAG
        );
    }

    /**
     * Built once when the class initializes, with the same marker text as
     * InputDataTypeRecordIdTag. The regex has no metacharacters, so it matches exactly that text,
     * and the eleven short values reach FieldTag in the order written.
     */
    public static final FieldTag INPUT_DATA_TYPE_RECORD_ID_FIELD_TAG =
            new FieldTag(Pattern.compile("<!--INPUTDATATYPERECORDID-->", Pattern.DOTALL),
                    Arrays.asList((short) 4, (short) 0,
                            (short) 5, (short) 1,
                            (short) 10, (short) 13,
                            (short) 6, (short) 3,
                            (short) 8, (short) 7,
                            (short) 9
                    ),
                    "<!--INPUTDATATYPERECORDID-->");
}
