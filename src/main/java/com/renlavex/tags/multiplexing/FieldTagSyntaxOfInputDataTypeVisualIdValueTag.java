/*
 * Defines a Multiplexing tag that links the RetrieveData plugin to one field tag keyed on the
 * literal marker <!--ASSIGNEDITEMID-->. Its getters return constants, read HTML documentation from
 * the classpath with a placeholder fallback, or return the static field tag in a one-element list.
 * Nothing is stored per instance, so every call returns equivalent results.
 */
package com.renlavex.tags.multiplexing;

import com.renlavex.plugin.workflows.indexmaker.RetrieveData;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class FieldTagSyntaxOfInputDataTypeVisualIdValueTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "Field Tag Syntax Of Input Data Type Visual Id Value";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "This tag goes on a data field tag area (on the input data type) and is used to identify the input data type's visual identifier, if there is one. If this field is not found, the default numbered visual ID is used.";
    }

    @Override
    public String getCategory() {
        return "Multiplexing";
    }

    @Override
    public List<String> getPluginNames() {
        // A single-element, fixed-size list holding the canonical class name of RetrieveData;
        // getCanonicalName yields its dotted, fully qualified name.
        return Arrays.asList(
                RetrieveData.class.getCanonicalName()
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            // The resource path is resolved against this class; any thrown exception, whether
            // checked or runtime, is swallowed and replaced by the placeholder HTML.
            return FileManager.extractTextFromInputStream( ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/FieldTagSyntaxOfInputDataTypeVisualIdValueTag.html"));
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<FieldTag> getFieldTags() {
        // Each call wraps the one shared static constant, so the list cannot grow or shrink.
        return Arrays.asList(
                INPUT_DATA_TYPE_VISUAL_ID_VALUE_FIELD_TAG
        );
    }

    /**
     * Initialized once with the class. Because the marker has no regex metacharacters it is
     * matched literally, and the short values keep the written order.
     */
    public static final FieldTag INPUT_DATA_TYPE_VISUAL_ID_VALUE_FIELD_TAG =
            new FieldTag(Pattern.compile("<!--ASSIGNEDITEMID-->", Pattern.DOTALL),
                    Arrays.asList((short) 4, (short) 0,
                            (short) 5, (short) 1,
                            (short) 10, (short) 13,
                            (short) 6, (short) 3,
                            (short) 8, (short) 7,
                            (short) 9
                    ),
                    "<!--ASSIGNEDITEMID-->");
}
