/*
 * Declares an aliquoting tag that links one task key, one tag value and one field marker to the
 * accession plate ID plugin. The static blocks run in source order, and the second block attaches
 * the data type value to the key built in the first, so the key's block has to stay above it. The
 * overridden getters hand these static objects and fixed strings to the AbstractTag framework.
 */
package com.renlavex.tags.aliquoting;

import com.renlavex.aliquot.AccessionPlateIdOnEntry;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.file.FileManager;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.FieldTag;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

public class AccessionPlateIDTag extends AbstractTag {

    public AccessionPlateIDTag() {
    }

    @Override
    public String getTagName() {
        return "Accession Plate ID";
    }

    @Override
    public String getWorkflowBuilderHelpText() {
        return "Auto generate a new Plate ID value and apply it to a properly tagged field";
    }

    @Override
    public String getCategory() {
        return "Aliquoting";
    }

    @Override
    public List<String> getPluginNames() {
        return Arrays.asList(AccessionPlateIdOnEntry.class.getCanonicalName());
    }

    @Override
    public String getTagDocumentation() {
        // Any exception while loading or reading the HTML resource is swallowed, so the
        // placeholder is what comes back in that case.
        String result = "<b>NOT IMPLEMENTED</b>";
        try{
            InputStream documentationStream = ResourceLoader.getResourceStream(this.getClass(), "com/renlavex/tags/aliquoting/doc/AccessionPlateIDTag.html");
            result = FileManager.extractTextFromInputStream(documentationStream);
        }
        catch(Exception ignore){}

        return result;
    }

    @Override
    public List<TaskKey> getTaskOptions() {
        return Arrays.asList(
                ACCESSION_PLATE_ID_ON_ENTRY);
    }

    @Override
    public List<FieldTag> getFieldTags() {
        return Arrays.asList(
                ACCESSION_PLATE_ID_FIELD);
    }

    public static final TaskKey ACCESSION_PLATE_ID_ON_ENTRY;
    static {
        // Needs ACCESSION, PLATE and ID separated by at least one whitespace character each, with
        // optional whitespace around them, so "ACCESSION  PLATE ID" fits too.
        ACCESSION_PLATE_ID_ON_ENTRY = new TaskKey(Pattern.compile("\\s*ACCESSION\\s+PLATE\\s+ID\\s*", Pattern.DOTALL), "ACCESSION PLATE ID");
        ACCESSION_PLATE_ID_ON_ENTRY.addValidWfBldrTaskType(TaskSetType.ALL, EnumSet.of(TaskType.ACTION, TaskType.DATA_COLLECTION));
    }
    
    public static final TagValue DATA_TYPE_NAME;
    static {
        // Group 1 captures the text inside the square brackets, which may not itself contain
        // brackets: "DATA TYPE [Sample, PlateWell]" gives "Sample, PlateWell". NAME and a trailing
        // S are optional, so "DATATYPES[Sample]" also fits, and the outer .* with DOTALL lets the
        // phrase sit inside multi-line text.
        DATA_TYPE_NAME = new TagValue(Pattern.compile(".*DATA\\s*TYPE\\s*(?:NAME)?(?:S)?\\s*\\[([^\\[\\]]+)\\].*", Pattern.DOTALL), "DATA TYPE [{Data Type Name}]", "DATA TYPE [Sample]", "DATA TYPE [Sample, PlateWell]");
        ACCESSION_PLATE_ID_ON_ENTRY.addTagValues(Arrays.asList(DATA_TYPE_NAME));
    }
    
    public static final FieldTag ACCESSION_PLATE_ID_FIELD;
    static {
        // Matches the HTML comment marker anywhere in a field's text, across line breaks because
        // of DOTALL, with any whitespace inside the comment delimiters.
        ACCESSION_PLATE_ID_FIELD = new FieldTag(Pattern.compile(".*<!--\\s*ACCESSION\\s+PLATE\\s+ID\\s*-->.*", Pattern.DOTALL), Arrays.asList((short) 6, (short) 10), "<!-- ACCESSION PLATE ID -->");
    }
}
