/*
 * Defines the "HT Indexing" tag in the "Multiplexing" category. It exposes three field markers,
 * one protocol key and one step key, and lists no plugin class. Each marker is an HTML comment
 * pattern with flexible whitespace, and each key is a phrase pattern. The getter for each kind
 * returns its constants in a fixed order.
 */
package com.renlavex.tags.multiplexing;

import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.FieldTagImpl;
import com.renlavex.sapio.commons.exemplar.tag.ProtocolKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.StepKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.FieldTag;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.ProtocolKey;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.StepKey;
import com.renlavex.sapio.commons.io.ResourceLoader;
import com.renlavex.sapio.commons.io.file.FileUtil;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class HTIndexingTag extends AbstractTag {

    @Override
    public String getTagName() {
        return "HT Indexing";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Enables Initialization/Validation plugins for high throughput indexing.";
    }

    @Override
    public String getCategory() {
        return "Multiplexing";
    }


    @Override
    public List<String> getPluginNames() {
        // An empty list, so this tag names no plugin class.
        return Arrays.asList();
    }

    @Override
    public String getTagDocumentation() {
        // A missing or unreadable documentation resource yields a placeholder instead of an
        // exception.
        try {
            return FileUtil.extractTextFromInputStream(
                    ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/multiplexing/doc/HTIndexingTag.html")
            );
        } catch (Exception e) {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    /**
     * \s+ lets the marker vary in spacing, for example "<!--HT  Indexing Plate ID -->" fails for
     * lack of a space after "<!--" while "<!--  HT Indexing Plate ID -->" matches. DOTALL with .*
     * on both sides finds it anywhere in multi-line text.
     */
    public static final FieldTag HT_INDEXING_PLATE_ID = new FieldTagImpl(
            Pattern.compile(".*<!--\\s+HT\\s+Indexing\\s+Plate\\s+ID\\s+-->.*", Pattern.DOTALL),
            Arrays.asList((short) 6),
            "<!-- HT Indexing Plate ID -->"
    );

    public static final FieldTag HT_INDEXING_INDEX_TYPE = new FieldTagImpl(
            Pattern.compile(".*<!--\\s+HT\\s+Indexing\\s+Index\\s+Type\\s+-->.*", Pattern.DOTALL),
            Arrays.asList((short) 10),
            "<!-- HT Indexing Index Type -->"
    );

    public static final FieldTag HT_INDEXING_SET_NAME = new FieldTagImpl(
            Pattern.compile(".*<!--\\s+HT\\s+Indexing\\s+Set\\s+Name\\s+-->.*", Pattern.DOTALL),
            Arrays.asList((short) 10),
            "<!-- HT Indexing Set Name -->"
    );

    /**
     * The field tags are returned in the order plate ID, index type, set name.
     */
    @Override
    public List<FieldTag> getFieldTags() {
        return Arrays.asList(
                HT_INDEXING_PLATE_ID,
                HT_INDEXING_INDEX_TYPE,
                HT_INDEXING_SET_NAME
        );
    }

    /**
     * Unlike the field markers, this pattern has no .* around it, so no text may come before or
     * after the phrase.
     */
    public static final ProtocolKey INITIALIZE_HT_INDEXING_STEP_ON_EXPERIMENT_LAUNCH = new ProtocolKeyImpl(
            Pattern.compile("INITIALIZE\\s+HT\\s+INDEXING\\s+STEP\\s+ON\\s+EXPERIMENT\\s+LAUNCH", Pattern.DOTALL),
            false,
            "INITIALIZE HT INDEXING STEP ON EXPERIMENT LAUNCH"
    );

    @Override
    public List<ProtocolKey> getProtocolKeys() {
        return Arrays.asList(
                INITIALIZE_HT_INDEXING_STEP_ON_EXPERIMENT_LAUNCH
        );
    }

    /**
     * Words may be separated by any whitespace, so "INDEX HIGH  THROUGHPUT PLATES" with a double
     * space also fits the pattern.
     */
    public final static StepKey INDEX_HIGH_THROUGHPUT_PLATES = new StepKeyImpl(
        "Table",
            Pattern.compile("INDEX\\s+HIGH\\s+THROUGHPUT\\s+PLATES", Pattern.DOTALL),
            true,
            "INDEX HIGH THROUGHPUT PLATES"
    );

    @Override
    public List<StepKey> getStepKeys() {
        return Arrays.asList(INDEX_HIGH_THROUGHPUT_PLATES);
    }
}
