/*
 * Defines a Multiplexing tag that links the RetrieveData and SaveData plugins to one field tag
 * matched on the literal marker <!--INPUTDATATYPERECORDID-->. Its getters return fixed strings,
 * the classpath HTML documentation, or the static field tag in a list.
 * FieldTagSyntaxOfInputDataTypeRecordIdTag builds a field tag with the same pattern, short values
 * and marker text.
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

public class InputDataTypeRecordIdTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Input Data Type Record Id";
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
        // The returned list is fixed-size, and its order follows the arguments: RetrieveData
        // first, then SaveData.
        return Arrays.asList(
                RetrieveData.class.getCanonicalName(),
                SaveData.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            // The resource path mirrors this package's folders; any exception, even a runtime one,
            // falls through to the placeholder.
            return FileManager.extractTextFromInputStream( ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/InputDataTypeRecordIdTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<FieldTag> getFieldTags() {
        // A fresh one-element list on each call, always wrapping the same static constant.
        return Arrays.asList(
                INPUT_DATA_TYPE_RECORD_ID
        );
    }

    /**
     * Built at class initialization. The marker has no regex metacharacters, so it matches only
     * its exact text, and the eleven short values are passed in the written order.
     */
    public static final FieldTag INPUT_DATA_TYPE_RECORD_ID =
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
