/*
 * Describes a field-setting tag by returning its name, help text, category and an HTML help page
 * from the classpath, and exposes one step key rather than task options.
 */
package com.renlavex.tags.fieldsetting;

import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.StepKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;
import com.renlavex.sapio.commons.io.ResourceLoader;
import com.renlavex.sapio.commons.io.file.FileUtil;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SetOutputSampleTypeTag extends AbstractTag {
    @Override
    public String getTagName() {
        return "Set Output Sample Type";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "When present, update the sample type of the aliquot samples";
    }

    @Override
    public String getCategory() {
        return "Field Setting";
    }

    @Override
    public List<String> getPluginNames() {
        // Arrays.asList with no arguments yields an empty list, so no plugin class is named.
        return Arrays.asList(
        );
    }

    @Override
    public String getTagDocumentation() {
        try {
            return FileUtil.extractTextFromInputStream(ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/fieldsetting/doc/SetOutputSampleTypeTag.html"));
        } catch (Exception ex) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<StepKey> getStepKeys() {
        return Arrays.asList(SET_OUTPUT_SAMPLE_TYPE);
    }

    /**
     * The pattern has no leading or trailing whitespace allowance, only any whitespace or none
     * between its words.
     */
    public static final StepKey SET_OUTPUT_SAMPLE_TYPE =  new StepKeyImpl("Table,Plugin", Pattern.compile("SET\\s*OUTPUT\\s*SAMPLE\\s*TYPE", Pattern.DOTALL), true,  "SET OUTPUT SAMPLE TYPE");
}
