/*
 * Defines two plate-mapping task keys for the aliquoting step: one applies a plate map template
 * and one strips template fields. Each key is a case-sensitive regular expression plus example
 * strings. The TagValue constants define option phrases, and the final static block attaches them
 * to the keys. Static initializers run in source order at class load, so that block sits after
 * every value it lists. The tag names a single plate-mapping plugin.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.platetemplate.ApplyPlateMappingTemplate;
import com.renlavex.sapio.commons.exemplar.tag.AbstractTag;
import com.renlavex.sapio.commons.exemplar.tag.TagValueImpl;
import com.renlavex.sapio.commons.exemplar.tag.TaskKeyImpl;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TagValue;
import com.renlavex.sapio.commons.exemplar.tag.interfaces.TaskKey;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;
import com.renlavex.sapio.commons.io.ResourceLoader;
import com.renlavex.sapio.commons.io.file.FileUtil;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class ApplyPlateMappingTemplateTag extends AbstractTag
{

    @Override
    public String getTagName()
    {
        return "Apply Plate Mapping Template";
    }

    @Override
    public String getWorkflowBuilderHelpText()
    {
        return "Apply the specified Plate Map Template to the aliquoting step.";
    }

    @Override
    public String getCategory()
    {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames()
    {
        return Arrays.asList(ApplyPlateMappingTemplate.class.getCanonicalName());
    }

    /**
     * Falls back to a placeholder string when the HTML resource cannot be read.
     */
    @Override
    public String getTagDocumentation()
    {
        try
        {
            return FileUtil.extractTextFromInputStream(ResourceLoader
                    .getResourceStream(getClass(), "com/renlavex/tags/aliquoting/doc/ApplyPlateMappingTemplateTag.html"));
        }
        catch (Exception e)
        {
            return "<b>NOT IMPLEMENTED</b>";
        }
    }

    @Override
    public List<TaskKey> getTaskOptions()
    {
        return Arrays.asList(APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY, REMOVE_PLATE_MAPPING_TEMPLATE_FIELDS);
    }

    /**
     * The \s* between words lets spacing vary or vanish, so "APPLYPLATEMAPPINGTEMPLATE" also
     * matches. "APPLY PLATE MAPPING TEMPLATE FOR REVIEW ONLY" yields group(1) "FOR REVIEW ONLY",
     * while the bare phrase leaves group(1) null.
     */
    public static final TaskKey APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY = new TaskKeyImpl(
            Pattern.compile("\\s*APPLY\\s*PLATE\\s*MAPPING\\s*TEMPLATE\\s*"
                    + "((?:FOR\\s*REVIEW\\s*ONLY\\s*)|(?:FOR\\s*SAMPLE\\s*DETAILS))?", Pattern.DOTALL),  //group(1) hold the wording to either selected the "FOR (REVIEW ONLY|SAMPLE DETAILS)" or nothing.
            new String[]
            { 
                    "APPLY PLATE MAPPING TEMPLATE",
                    "APPLY PLATE MAPPING TEMPLATE FOR REVIEW ONLY",
                    "APPLY PLATE MAPPING TEMPLATE FOR SAMPLE DETAILS"
            });
    static
    {
        APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY.addValidWfBldrTaskType(TaskSetType.ALIQUOT, EnumSet.of(TaskType.PLUGIN));
    }
    
    /**
     * Gets its REMOVE_FIELDS value in the static block below but no workflow-builder task type in
     * this class.
     */
    public static final TaskKey REMOVE_PLATE_MAPPING_TEMPLATE_FIELDS = new TaskKeyImpl(
            Pattern.compile("\\s*REMOVE\\s*PLATE\\s*MAPPING\\s*TEMPLATE\\s*FIELDS\\s*", Pattern.DOTALL),
            new String[]
            { 
                    "REMOVE PLATE MAPPING TEMPLATE FIELDS"
            });
    
    /**
     * Group 1 is greedy, so it extends to the last ']' in the text; "USE TEMPLATE
     * [Template1:Template2]" gives "Template1:Template2". DOTALL lets the surrounding .* span line
     * breaks.
     */
    public static final TagValue APPLY_PLATE_MAPPING_TEMPLATE_TAG_VALUE = new TagValueImpl(
            Pattern.compile(".*USE\\s*TEMPLATE\\s*\\[(.*)\\].*", Pattern.DOTALL),
            new String[]
            {
                    "USE TEMPLATE [Template1]",
                    "USE TEMPLATE [Template1:Template2]"
            });
    
    /**
     * Leading and trailing .* with DOTALL let this flag phrase sit anywhere in a multi-line value,
     * and nothing is captured.
     */
    public static final TagValue SAMPLE_SELECTION_ENABLED = new TagValueImpl(
            Pattern.compile(".*SAMPLE\\s*SELECTION\\s*ENABLED.*", Pattern.DOTALL),
            new String[]
            {
                    "SAMPLE SELECTION ENABLED"
            }); 
    
    /**
     * Unlike the other values, this pattern has no leading .*, so under a whole-string match the
     * text must begin with REMOVE. Group 1 takes the bracketed list, e.g. "TargetVol,
     * TargetConcentration".
     */
    public static final TagValue REMOVE_FIELDS = new TagValueImpl(
            Pattern.compile("REMOVE\\s*FIELDS\\s*\\[(.*)\\].*", Pattern.DOTALL),
            new String[]
            {
                    "REMOVE FIELDS [Field1, Field2, Field3]",
                    "REMOVE FIELDS [TargetVol, TargetConcentration]",
            });     
    
    /**
     * A literal word; DOTALL has no effect here since the pattern contains no '.'.
     */
    public static final TagValue COMPLETED_PLATE_MAPPING = new TagValueImpl(
            Pattern.compile("COMPLETED", Pattern.DOTALL),
            new String[]
            {
                    "COMPLETED"
            });   
    
    /**
     * Like SAMPLE_SELECTION_ENABLED, matches the phrase anywhere in the value and captures
     * nothing.
     */
    public static final TagValue APPLY_PLATE_MAPPING_TEMPLATE_PROMPT_USER_VALUE = new TagValueImpl(
            Pattern.compile(".*PROMPT\\s*USER\\s*FOR\\s*TEMPLATE\\s*TO\\s*USE.*",Pattern.DOTALL),
            new String[]
            {
                    "PROMPT USER FOR TEMPLATE TO USE"
            }); 
    
    static
    {
        // All four values attach to the apply key, and only REMOVE_FIELDS attaches to the remove
        // key. This block has to stay below their declarations, or the simple-name reads become
        // illegal forward references.
        APPLY_PLATE_MAPPING_TEMPLATE_TASK_KEY.addTagValues(Arrays.asList(
                APPLY_PLATE_MAPPING_TEMPLATE_TAG_VALUE,
                APPLY_PLATE_MAPPING_TEMPLATE_PROMPT_USER_VALUE, 
                COMPLETED_PLATE_MAPPING, 
                SAMPLE_SELECTION_ENABLED));
        
        REMOVE_PLATE_MAPPING_TEMPLATE_FIELDS.addTagValues(Arrays.asList(
                REMOVE_FIELDS));
    }
}
