/*
 * Declares a tag for high-throughput pooling built on the exemplar tag framework. Instead of task
 * keys, it supplies one protocol key, three step keys and two field tags through its getters, and
 * it names no plugins. Each key is a case-sensitive pattern plus example text. Unlike the task-key
 * tags in this package, none of these constants is given values or task types here.
 */
package com.renlavex.tags.aliquoting;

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

public class HTPoolingTag extends AbstractTag
{
    @Override
    public String getTagName()
    {
        return "HT Pooling";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Enables Initialization/Validation plugins for high throughput pooling.";
    }

    @Override
    public String getCategory() 
    {
        return "Aliquoting";
    }

    /**
     * Arrays.asList() with no arguments returns an empty, fixed-size list.
     */
    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList();
    }

    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileUtil.extractTextFromInputStream(ResourceLoader.getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/HTPoolingTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }
    
    /**
     * Returns the two HTML-comment field markers declared at the bottom of the class.
     */
    @Override
    public List<FieldTag> getFieldTags()
    {
        return Arrays.asList(HT_POOLING_PLATE_ID, HT_POOLING_TUBE_NUMBER);
    }

    @Override
    public List<ProtocolKey> getProtocolKeys()
    {
        return Arrays.asList(INITIALIZE_HT_POOLING_STEP_ON_EXPERIMENT_LAUNCH);
    }

    @Override
    public List<StepKey> getStepKeys()
    {
        return Arrays.asList(HIGH_THROUGHPUT_POOLING, 
                             DEFAULT_TARGET_VOLUME,
                             HIGH_THROUGHPUT_NORMALIZATION);
    }

    //Protocol Tags
    public static final ProtocolKey INITIALIZE_HT_POOLING_STEP_ON_EXPERIMENT_LAUNCH = new ProtocolKeyImpl(
            Pattern.compile("INITIALIZE\\s+HT\\s+POOLING\\s+STEP\\s+ON\\s+EXPERIMENT\\s+LAUNCH", Pattern.DOTALL),
            false, 
            new String[] 
            {
                "INITIALIZE HT POOLING STEP ON EXPERIMENT LAUNCH", 
            });

    /**
     * Step key patterns require at least one whitespace character between words (\s+), so
     * run-together text such as "HIGHTHROUGHPUTPOOLING" does not match, unlike the \s* keys of the
     * plate-mapping tag.
     */
    public static final StepKey HIGH_THROUGHPUT_POOLING = new StepKeyImpl(
            "Table",
            Pattern.compile("HIGH\\s+THROUGHPUT\\s+POOLING", Pattern.DOTALL),
            true,
            new String[]
            {
                "HIGH THROUGHPUT POOLING",
            });
    
    /**
     * The first argument lists both Form and Table, comma-separated, where the other two step keys
     * give one each.
     */
    public static final StepKey DEFAULT_TARGET_VOLUME = new StepKeyImpl(
            "Form,Table",
            Pattern.compile("DEFAULT\\s+TARGET\\s+VOLUME\\s+FOR\\s+HT\\s+POOLING", Pattern.DOTALL),
            false,
            new String[]
            {
                "DEFAULT TARGET VOLUME FOR HT POOLING",
            });
    
    public static final StepKey HIGH_THROUGHPUT_NORMALIZATION = new StepKeyImpl(
            "Form",
            Pattern.compile("HIGH\\s+THROUGHPUT\\s+NORMALIZATION", Pattern.DOTALL),
            true,
            new String[]
            {
                "HIGH THROUGHPUT NORMALIZATION",
            });
    
    /**
     * Matches the HTML comment marker anywhere in the text, across lines through DOTALL, and
     * requires whitespace after "<!--". The (short) cast makes the list hold a Short rather than
     * an Integer.
     */
    public static final FieldTag HT_POOLING_PLATE_ID = new FieldTagImpl(
            Pattern.compile(".*<!--\\s+HT\\s+Pooling\\s+Plate\\s+ID\\s+-->.*", Pattern.DOTALL),
            Arrays.asList((short) 6),
            new String[]
            {
                "<!-- HT Pooling Plate ID -->",
            }
    );
    
    /**
     * Unlike the plate ID tag, \s* allows no space after "<!--", so "<!--HT Pooling Tube Number
     * -->" also matches; the space before "-->" is still required.
     */
    public static final FieldTag HT_POOLING_TUBE_NUMBER = new FieldTagImpl(
            Pattern.compile(".*<!--\\s*HT\\s+Pooling\\s+Tube\\s+Number\\s+-->.*", Pattern.DOTALL),
            Arrays.asList((short) 3),
            new String[]
            {
                "<!-- HT Pooling Tube Number -->",
            }
    );
}
